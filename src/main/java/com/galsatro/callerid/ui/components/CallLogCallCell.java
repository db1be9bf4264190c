/*
 * Holds a call-log row's icon, title, number, time and duration views; the constructor assigns
 * none of them, so all five are null until set.
 */
package com.galsatro.callerid.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

public class CallLogCallCell extends ConstraintLayout {

	public static final int DEFAULT_STATE = 0;

	public ImageView icon;
	public TextView title;
	public TextView numberView;
	public TextView time;
	public TextView duration;

	public CallLogCallCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
