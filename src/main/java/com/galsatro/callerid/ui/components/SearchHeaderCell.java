/*
 * A FrameLayout for a search header row; it adds no behaviour of its own beyond a DEFAULT_STATE
 * constant of 0.
 */
package com.galsatro.callerid.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SearchHeaderCell extends FrameLayout {

    public static final int DEFAULT_STATE = 0;

    public SearchHeaderCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
