package com.galsatro.callerid.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import app.calllog.list.NumberCallLogAdapter;

/**
 * Container for a call log list; adapter stays null until assigned from outside.
 */
public class CallsView extends FrameLayout {

    public NumberCallLogAdapter adapter;

    public CallsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
