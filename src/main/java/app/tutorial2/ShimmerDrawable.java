/*
 * Animates a gradient sliding diagonally across the drawable, optionally cut to the shape of a
 * content drawable. draw sizes an offscreen buffer to the bounds and renders the gradient into it.
 * When content is given, the gradient is also masked by the content's pixels into a separate
 * bitmap, and draw blits whichever bitmap holds the result. A TimeAnimator advances the shared
 * time field and re-renders through updateFrame before invalidating, so frames only change while
 * that animator runs.
 */
package app.tutorial2;

import android.animation.TimeAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;

public class ShimmerDrawable extends Drawable {
    public final InvalidateCallback listener;
    public final int[] colors;
    public final Drawable content;
    public final TimeAnimator animator;
    public Bitmap buffer;
    public Bitmap contentBitmap;
    public Bitmap maskBitmap;
    public Matrix matrix;
    public Paint gradientPaint;
    public final Paint maskPaint;
    public final Paint drawPaint;
    public long time = 0;
    public float rotation = 0;
    public Canvas bufferCanvas;
    public final Xfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
    public Canvas maskCanvas;

    public ShimmerDrawable(int[] colors, Drawable content, InvalidateCallback listener) {
        super();

        matrix = new Matrix();

        this.maskPaint = new Paint(0);
        this.drawPaint = new Paint(0);

        this.content = content;
        this.listener = listener;
        animator = new TimeAnimator();
        animator.setTimeListener(new TimeAnimator.TimeListener() {
            public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
                // Throttles updates: a tick is skipped unless more than 50 ms have passed since
                // the last rendered one, which caps redraws near 20 per second.
                if (totalTime - time > 50) {
                    time = totalTime;
                    ShimmerDrawable.this.updateFrame();
                    invalidateSelf();
                }
            }
        });

        this.colors = colors;
    }

    // Shifts the gradient by the elapsed time and, if there is content, masks the gradient with it.
    public final void updateFrame() {
        // Nothing is rendered until draw has allocated the buffer, its canvas and the gradient
        // paint.
        if (buffer == null) return;

        // The shift grows linearly with time: at 1500 ms the offset is 0.5, moving the gradient by
        // half the buffer's width and height.
        float offset = ((float) time) / 3000;

        matrix.setTranslate(offset * bufferCanvas.getWidth(), offset * bufferCanvas.getHeight());
        // rotation is applied after the translation, turning the whole gradient pattern about the
        // origin.
        matrix.postRotate(rotation);
        gradientPaint.getShader().setLocalMatrix(matrix);

        bufferCanvas.drawRect(0, 0, buffer.getWidth(), buffer.getHeight(), gradientPaint);
        if (maskCanvas != null) {
            // DST_IN keeps the gradient copied into the mask only where the content bitmap is
            // opaque, scaled by the content's alpha.
            maskPaint.setXfermode(xfermode);
            maskCanvas.drawBitmap(buffer, 0, 0, null);
            maskCanvas.drawBitmap(contentBitmap, 0, 0, maskPaint);
            // Cleared so the paint carries no transfer mode outside this masking pass.
            maskPaint.setXfermode(null);
        }
    }


    public void draw(Canvas canvas) {
        Rect bounds = getBounds();

        int width = bounds.width();
        int height = bounds.height();

        if (width > 0 && height > 0) {

            // Buffers are recreated only when the bounds size changes; a zero or negative width or
            // height draws nothing at all.
            if (width != (buffer != null ? buffer.getWidth() : 0) || height != (buffer != null ? buffer.getHeight() : 0)) {
                buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bufferCanvas = new Canvas(buffer);
                // The gradient spans the buffer's diagonal, for example 500 px for a 300x400
                // buffer, and MIRROR tiling repeats it back and forth so the translation never
                // runs off its ends.
                Shader shader = new LinearGradient(0, 0, (int) Math.sqrt(buffer.getWidth() * buffer.getWidth() + buffer.getHeight() * buffer.getHeight()), 0, colors, null, Shader.TileMode.MIRROR);
                gradientPaint = new Paint(0);
                gradientPaint.setShader(shader);


                if (content != null) {
                    contentBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    content.setBounds(0, 0, width, height);
                    Canvas tmpCanvas = new Canvas(contentBitmap);
                    content.setBounds(0, 0, width, height);
                    // Content is rendered once per size change into contentBitmap, which then
                    // serves as the fixed mask for every frame.
                    content.draw(tmpCanvas);

                    maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    maskCanvas = new Canvas(maskBitmap);
                }

                // Renders the first frame at the new size right away so the bitmap drawn below is
                // not blank.
                updateFrame();
            }

            // Without content, maskBitmap stays null and the raw gradient buffer is drawn;
            // drawPaint carries the alpha and colour filter.
            canvas.drawBitmap(maskBitmap == null ? buffer : maskBitmap, bounds.left, bounds.top, drawPaint);
        }
    }

    public void setAlpha(int alpha) {
        drawPaint.setAlpha(alpha);
    }

    public void setColorFilter(ColorFilter colourFilter) {
        drawPaint.setColorFilter(colourFilter);
    }

    public int getOpacity() {
        // Masked by content, the shimmer is transparent outside the content's opaque areas.
        return content == null ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
    }

    public interface InvalidateCallback {
    }
}
