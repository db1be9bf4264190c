/*
 * Draws a stroked arc inside its bounds; draw reads the public startAngle and sweepAngle fields on
 * every pass, so changing them and invalidating moves the arc.
 */
package app.tutorial2;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class ArcDrawable extends Drawable {
    public Paint paint;
    public float startAngle;
    public float sweepAngle;
    public Path path = new Path();
    public Rect lastBounds;
    public RectF arcBounds;
    public int strokeWidth;

    /**
     * Starts at -90 degrees, the top of the oval, with a zero sweep, so nothing shows until
     * sweepAngle is raised.
     */
    public ArcDrawable(int strokeWidth, int color) {
        this.strokeWidth = strokeWidth;
        startAngle = -90.0F;
        sweepAngle = 0.0F;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((float) strokeWidth);
        paint.setColor(color);
    }

    public void draw(Canvas canvas) {
        Rect currentBounds = getBounds();
        // arcBounds is cached and rebuilt only when the bounds differ from those seen on the last
        // draw.
        if (lastBounds == null || !lastBounds.equals(currentBounds)) {
            // getBounds() returns the drawable's own mutable Rect, so keep a copy
            lastBounds = new Rect(currentBounds);
            arcBounds = null;
        }

        path.reset();
        if (arcBounds == null) {
            // Inset by half the stroke so the stroke stays inside the bounds; strokeWidth 5 insets
            // by 2 (integer division), so 100x100 bounds give (2, 2, 98, 98), relative to the
            // bounds' corner.
            arcBounds = new RectF((float) (strokeWidth / 2), (float) (strokeWidth / 2), lastBounds.right - lastBounds.left - (float) (strokeWidth / 2), lastBounds.bottom - lastBounds.top - (float) (strokeWidth / 2));
        }

        path.addArc(arcBounds, startAngle, sweepAngle);
        // The path is built at the origin and then shifted to the bounds' top-left corner.
        path.offset(currentBounds.left, currentBounds.top);
        canvas.drawPath(path, paint);
    }

    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    public void setColorFilter(ColorFilter colourFilter) {
        paint.setColorFilter(colourFilter);
    }

    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
