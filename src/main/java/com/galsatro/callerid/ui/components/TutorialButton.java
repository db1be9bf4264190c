/*
 * A custom button that draws its upper-cased label over a tinted background and shimmers while
 * idle. The constructor reads text and two colors from XML, builds a LayerDrawable from the tinted
 * btn_tutorial shape and a TextLayoutDrawable, and installs a TutorialTouchListener.
 * setPressedState shows the plain layered background when pressed or disabled, and otherwise wraps
 * it in an animated ShimmerDrawable; detaching forces the plain state so the animator stops.
 * onMeasure sizes the width from the text layout plus padding and uses a fixed height.
 */
package com.galsatro.callerid.ui.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import app.tutorial2.ShimmerDrawable;
import app.tutorial2.TextLayoutDrawable;
import app.comments.TutorialTouchListener;

import com.galsatro.callerid.R;

public class TutorialButton extends View {

    public TextLayoutDrawable textDrawable;

    public int color1 = Color.WHITE;
    /**
     * Field initializers run after super(context, attrs), so getContext() is already available
     * here; this value is the default for the color2 attribute.
     */
    public int color2 = ContextCompat.getColor(getContext(), R.color.colorTutorialGradientStart);
    public Drawable background;

    public TutorialButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        CharSequence text = null;
        // attrs may be null for a button created in code; then both colors keep their defaults and
        // no text is set.
        if(attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, new int[]{android.R.attr.text,
                    R.attr.TutorialButton_color1,
                    R.attr.TutorialButton_color2});

            text = a.getText(0);
            color1 = a.getColor(1, color1);
            color2 = a.getColor(2, color2);

            a.recycle();
        }

        Drawable bg = ContextCompat.getDrawable(getContext(), R.drawable.btn_tutorial);
        // The background shape is tinted with color1, the same color the text uses.
        bg.setColorFilter(new PorterDuffColorFilter(color1, PorterDuff.Mode.SRC_IN));

        TextLayoutDrawable textDrawable = new TextLayoutDrawable(getContext());
        textDrawable.textColors = ColorStateList.valueOf(color1);
        textDrawable.applyState(textDrawable.getState());
        // COMPLEX_UNIT_PX returns the value unchanged, so textSize is just the dimension in
        // pixels; the layout is rebuilt only when the size actually differs.
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                getContext().getResources().getDimension(R.dimen.tutorial_button_text_size),
                textDrawable.resources.getDisplayMetrics());
        if(textSize != textDrawable.textPaint.getTextSize()) {
            textDrawable.textPaint.setTextSize(textSize);
            textDrawable.updateLayout();
        }
        Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;
        if(textDrawable.alignment != alignment) {
            textDrawable.alignment = alignment;
            textDrawable.updateLayout();
        }

        background = new LayerDrawable(new Drawable[] { bg, textDrawable });

        this.textDrawable = textDrawable;

        setClickable(true);
        setOnTouchListener(new TutorialTouchListener(this));

        // setText runs only after textDrawable is assigned, because it writes into it.
        if(text != null)
            setText(text.toString());

        // pressedState is still null here, so this first call is never skipped and builds the
        // shimmer if the view is enabled.
        setPressedState(false);
    }

    public static void updatePressedState(TutorialButton button, boolean pressed){
        button.setPressedState(pressed);
    }

    public ShimmerDrawable shimmerDrawable;
    public Boolean pressedState;

    private void setPressedState(boolean pressed){
        // The same state twice is a no-op, so a running shimmer is not restarted; a null
        // pressedState forces the update.
        if(pressedState != null && pressed == pressedState)
            return;

        // Pressing or being disabled cancels the running shimmer animator, drops the drawable and
        // shows the plain background.
        if(pressed || !isEnabled()){
            if(shimmerDrawable != null) {
                shimmerDrawable.animator.cancel();
                shimmerDrawable = null;
            }

            setBackground(background);
        }
        else{
            // The stop colors are color1 twice and then color2, drawn over the same layered
            // background, rotated -45 degrees at alpha 196 of 255.
            shimmerDrawable = new ShimmerDrawable(new int[] { color1, color1, color2 }, background, new ShimmerDrawable.InvalidateCallback() {});

            shimmerDrawable.rotation = -45.0F;
            shimmerDrawable.drawPaint.setAlpha(196);
            setBackground(shimmerDrawable);
            shimmerDrawable.animator.start();
        }

        pressedState = pressed;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Passing true takes the plain branch, which cancels and drops the shimmer animator once
        // the view leaves the window.
        setPressedState(true);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Rect textBounds = new Rect(0, 0, textDrawable.layout.getWidth(), textDrawable.layout.getHeight());

        Resources res = getContext().getResources();
        // Example: with 16 px padding and a text layout 100 px wide, the desired width is 132 px.
        // The padding is cast to int before it is doubled.
        int desiredWidth = (int)res.getDimension(R.dimen.tutorial_button_padding) * 2 + textBounds.width();
        int desiredHeight = (int)res.getDimension(R.dimen.tutorial_button_height);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width, height;

        //Measure Width
        if (widthMode == MeasureSpec.EXACTLY) {
            //Must be this size
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            width = Math.min(desiredWidth, widthSize);
        } else {
            //Be whatever you want
            width = desiredWidth;
        }

        //Measure Height
        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = Math.min(desiredHeight, heightSize);
        } else {
            //Be whatever you want
            height = desiredHeight;
        }

        //MUST CALL THIS
        setMeasuredDimension(width, height);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Clearing pressedState makes setPressedState rerun, so enabling starts a shimmer and
        // disabling removes it even though the pressed value is unchanged.
        pressedState = null;
        setPressedState(false);
    }

    public void setText(final String text){
        // The label is upper-cased with the default locale before the text layout is rebuilt and
        // the view redrawn.
        String upperText = text.toUpperCase();
        textDrawable.text = upperText == null ? "" : upperText;
        textDrawable.updateLayout();
        invalidate();
    }

    public void setText(@StringRes int resId){
        // The string resource is resolved and then goes through the same upper-casing path.
        setText(getContext().getString(resId));
    }
}
