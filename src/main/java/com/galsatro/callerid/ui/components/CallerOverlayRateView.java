/*
 * A LinearLayout that only passes its XML constructor through and declares an empty RateListener
 * interface.
 */
package com.galsatro.callerid.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CallerOverlayRateView extends LinearLayout {
	public CallerOverlayRateView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public interface RateListener {
	}
}
