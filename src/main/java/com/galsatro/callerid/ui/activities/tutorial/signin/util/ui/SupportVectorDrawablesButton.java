/*
 * Reads start, end, top and bottom drawable attributes from the button's XML and shows them around
 * the text on the layout's relative sides. From API 21 TypedArray.getDrawable loads them directly;
 * below 21 each resource id goes through AppCompatResources, which can inflate vector drawables.
 */
package com.galsatro.callerid.ui.activities.tutorial.signin.util.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatButton;

import com.galsatro.callerid.R;

/**
 * Allows vector drawables to work on API < 21.
 */
public class SupportVectorDrawablesButton extends AppCompatButton {
    public SupportVectorDrawablesButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // With no attributes nothing is read or set, and the button keeps whatever drawables the
        // superclass applied.
        if (attrs != null) {
            // The TypedArray has to be recycled after use, which happens only after the drawables
            // have been applied below.
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SupportVectorDrawablesButton);
            Drawable drawableLeft = null;
            Drawable drawableRight = null;
            Drawable drawableTop = null;
            Drawable drawableBottom = null;

            // From API 21 getDrawable inflates vector drawables itself; below that each resource
            // id is resolved through AppCompatResources.getDrawable instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawableLeft = a.getDrawable(R.styleable.SupportVectorDrawablesButton_drawableStartCompat);
                drawableRight = a.getDrawable(R.styleable.SupportVectorDrawablesButton_drawableEndCompat);
                drawableTop = a.getDrawable(R.styleable.SupportVectorDrawablesButton_drawableTopCompat);
                drawableBottom = a.getDrawable(R.styleable.SupportVectorDrawablesButton_drawableBottomCompat);
            } else {
                // -1 is the fallback when an attribute is absent, so that side stays null and no
                // missing id is resolved.
                int left = a.getResourceId(R.styleable.SupportVectorDrawablesButton_drawableStartCompat, -1);
                int right = a.getResourceId(R.styleable.SupportVectorDrawablesButton_drawableEndCompat, -1);
                int top = a.getResourceId(R.styleable.SupportVectorDrawablesButton_drawableTopCompat, -1);
                int bottom = a.getResourceId(R.styleable.SupportVectorDrawablesButton_drawableBottomCompat, -1);

                if (left != -1)
                    drawableLeft = AppCompatResources.getDrawable(getContext(), left);

                if (right != -1)
                    drawableRight = AppCompatResources.getDrawable(getContext(), right);

                if (top != -1)
                    drawableTop = AppCompatResources.getDrawable(getContext(), top);

                if (bottom != -1)
                    drawableBottom = AppCompatResources.getDrawable(getContext(), bottom);
            }

            // The relative setter takes start, top, end, bottom in that order, so start sits on
            // the left in LTR and on the right in RTL; a null side shows nothing.
            setCompoundDrawablesRelativeWithIntrinsicBounds(drawableLeft, drawableTop, drawableRight, drawableBottom);
            a.recycle();
        }
    }
}
