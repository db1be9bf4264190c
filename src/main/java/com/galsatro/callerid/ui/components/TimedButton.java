/*
 * An image button that draws a ring behind its icon, with both tinted one color. The constructor
 * reads android:color (default black) and android:thickness (default 1 px) from the view's
 * attributes, stacks an ArcDrawable under the XML image, and exposes the arc as ringDrawable.
 */
package com.galsatro.callerid.ui.components;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.tutorial2.ArcDrawable;

public class TimedButton extends AppCompatImageView {
    public ArcDrawable ringDrawable;

    public ValueAnimator timerAnimator;

    public TimedButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setClickable(true);
        setFocusable(true);

        // Index 0 is color and index 1 is thickness, following the array's order; the TypedArray
        // is recycled at the end.
        TypedArray a = getContext().obtainStyledAttributes(attrs, new int[] { android.R.attr.color,  android.R.attr.thickness });

        int color = a.getColor(0, Color.BLACK);
        int thickness = a.getDimensionPixelSize(1, 1);
        ArcDrawable arcDrawable = new ArcDrawable(thickness, Color.WHITE);

        Drawable imageDrawable = getDrawable();
        LayerDrawable drawable = new LayerDrawable(new Drawable[] { arcDrawable, imageDrawable });
        // SRC_IN over the whole layer stack recolors both the ring and the icon to color,
        // replacing the arc's own white.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        setImageDrawable(drawable);

        this.ringDrawable = arcDrawable;

        a.recycle();
    }
}
