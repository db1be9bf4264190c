/*
 * A LinearLayout that only passes its XML constructor through and declares an empty ReportListener
 * interface for callers.
 */
package com.galsatro.callerid.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CallerOverlayReportView extends LinearLayout {
	public CallerOverlayReportView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public interface ReportListener {
	}

}
