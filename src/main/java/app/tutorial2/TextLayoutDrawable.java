/*
 * Renders a block of text as a drawable, styled from the theme's textAppearance. The constructor
 * resolves size, typeface, style and colour from that appearance and applies them to one shared
 * TextPaint. Whenever the size or typeface changes, it rebuilds a StaticLayout. draw centres that
 * layout inside the bounds. Colour follows drawable state through textColors, and a state change
 * reports a repaint only when the resolved colour differs.
 */
package app.tutorial2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

public class TextLayoutDrawable extends Drawable {
    public static final int[] APPEARANCE_ATTRS = new int[]{android.R.attr.textAppearance};
    /**
     * Order matters: indices 0 to 3 of this array are the cases read in the constructor's switch.
     */
    public static final int[] TEXT_ATTRS = new int[]{android.R.attr.textSize, android.R.attr.typeface, android.R.attr.textStyle, android.R.attr.textColor};
    public Resources resources;
    public Layout.Alignment alignment;
    public TextPaint textPaint;
    public StaticLayout layout;
    public Rect textBounds;
    public CharSequence text;
    public ColorStateList textColors;

    public TextLayoutDrawable(Context ctx) {
        alignment = Layout.Alignment.ALIGN_NORMAL;
        text = "";
        resources = ctx.getResources();
        textBounds = new Rect();
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.density = resources.getDisplayMetrics().density;
        textPaint.setDither(true);
        TypedArray appearance = ctx.getTheme().obtainStyledAttributes(APPEARANCE_ATTRS);
        // -1 marks a theme with no textAppearance set, in which case no attributes are read and
        // the defaults below apply.
        int ap = appearance.getResourceId(0, -1);
        appearance.recycle();
        TypedArray a = null;
        if (ap != -1) {
            a = ctx.obtainStyledAttributes(ap, TEXT_ATTRS);
        }

        ColorStateList textColor = null;
        // Defaults used when the appearance omits an attribute: 15 px text, no typeface and no
        // style; colour falls back to black further down.
        int textSize = 15;
        int typefaceIndex = -1;
        int styleIndex = -1;
        if (a != null) {
            // getIndexCount covers only the attributes the appearance actually defines, so absent
            // ones keep their defaults.
            for (int i = 0; i < a.getIndexCount(); ++i) {
                int j = a.getIndex(i);
                switch (j) {
                    case 0:
                        textSize = a.getDimensionPixelSize(j, textSize);
                        continue;
                    case 1:
                        typefaceIndex = a.getInt(j, typefaceIndex);
                        continue;
                    case 2:
                        styleIndex = a.getInt(j, styleIndex);
                        continue;
                    case 3:
                        textColor = a.getColorStateList(j);
                        continue;
                    default:
                        continue;
                }
            }

            a.recycle();
        }

        textColors = textColor == null ? ColorStateList.valueOf(Color.BLACK) : textColor;
        // Resolves the paint colour for the current state before any layout is built.
        applyState(this.getState());
        float fTextSize = (float) textSize;
        // The layout is rebuilt only when the size differs from the paint's current size.
        if (fTextSize != textPaint.getTextSize()) {
            textPaint.setTextSize(fTextSize);
            updateLayout();
        }

        Typeface tf = null;
        // Values follow the android:typeface enum: 1 is sans serif, 2 serif and 3 monospace; 0 or
        // -1 leave tf null for the default face.
        switch (typefaceIndex) {
            case 1:
                tf = Typeface.SANS_SERIF;
                break;
            case 2:
                tf = Typeface.SERIF;
                break;
            case 3:
                tf = Typeface.MONOSPACE;
        }

        // A positive style picks a styled variant of the chosen face, or the default face in that
        // style when no face was chosen.
        if (styleIndex > 0) {
            if (tf == null) {
                tf = Typeface.defaultFromStyle(styleIndex);
            } else {
                tf = Typeface.create(tf, styleIndex);
            }

            if (textPaint.getTypeface() != tf) {
                textPaint.setTypeface(tf);
                updateLayout();
            }

            // Style bits the typeface cannot provide are faked on the paint
            int missingStyle = ~((tf != null) ? tf.getStyle() : 0) & styleIndex;
            textPaint.setFakeBoldText((missingStyle & Typeface.BOLD) != 0);
            // Missing italic is simulated with a -0.25 skew; for bold-italic style 3 on a face
            // that is only bold, the missing bits are 2, so only the skew is applied.
            textPaint.setTextSkewX((missingStyle & Typeface.ITALIC) != 0 ? -0.25F : 0.0F);
        } else {
            // With no style, any faked bold or skew left from earlier is cleared and the plain
            // face is used.
            textPaint.setFakeBoldText(false);
            textPaint.setTextSkewX(0.0F);
            if (textPaint.getTypeface() != tf) {
                textPaint.setTypeface(tf);
                updateLayout();
            }
        }

    }

    /**
     * Width is the text's desired width rounded up, so lines break only at explicit line breaks;
     * textBounds takes the layout's size, which then feeds the intrinsic width and height.
     */
    public final void updateLayout() {
        double desiredWidth = Math.ceil((double) Layout.getDesiredWidth(text, textPaint));
        // Line spacing is left at a multiplier of 1.0 with no extra spacing and no font padding.
        layout = new StaticLayout(text, textPaint, (int) desiredWidth, alignment, 1.0F, 0.0F, false);

        this.textBounds.set(0, 0, this.layout.getWidth(), this.layout.getHeight());
        this.invalidateSelf();
    }

    public final boolean applyState(int[] state) {
        // White is used when textColors has no entry for the state; returning true tells the
        // Drawable framework that a redraw is needed.
        int newColor = this.textColors.getColorForState(state, Color.WHITE);
        if (this.textPaint.getColor() != newColor) {
            this.textPaint.setColor(newColor);
            return true;
        } else {
            return false;
        }
    }

    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int saveCount = canvas.save();
        canvas.translate((float) bounds.left, (float) bounds.top);
        // Centres the layout: 200x100 bounds with an 80x20 layout shift it by (60, 40), and
        // integer division rounds odd gaps down.
        canvas.translate((float) ((bounds.right - bounds.left - this.layout.getWidth()) / 2), (float) ((bounds.bottom - bounds.top - this.layout.getHeight()) / 2));
        this.layout.draw(canvas);
        canvas.restoreToCount(saveCount);
    }


    public int getIntrinsicHeight() {
        // -1 reports no intrinsic size while textBounds is empty.
        return this.textBounds.isEmpty() ? -1 : this.textBounds.bottom - this.textBounds.top;
    }

    public int getIntrinsicWidth() {
        return this.textBounds.isEmpty() ? -1 : this.textBounds.right - this.textBounds.left;
    }

    public boolean isStateful() {
        return this.textColors.isStateful();
    }

    public void onBoundsChange(Rect bounds) {
        // After a bounds change, the intrinsic size reports the new bounds instead of the layout's
        // size.
        this.textBounds.set(bounds);
    }

    public boolean onStateChange(int[] state) {
        return this.applyState(state);
    }

    public void setAlpha(int a) {
        // Alpha and colour filter are passed to the paint only when they actually change.
        if (this.textPaint.getAlpha() != a) {
            this.textPaint.setAlpha(a);
        }

    }

    public void setColorFilter(ColorFilter cf) {
        if (this.textPaint.getColorFilter() != cf) {
            this.textPaint.setColorFilter(cf);
        }

    }

    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
