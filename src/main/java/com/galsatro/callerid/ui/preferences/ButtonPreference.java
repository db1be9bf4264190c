package com.galsatro.callerid.ui.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.Preference;

/**
 * A preference row that works as a button: a click runs clickListener, when one is set.
 */
public class ButtonPreference extends Preference {
    public View.OnClickListener clickListener;

    public ButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        if (clickListener != null)
            clickListener.onClick(null);
    }
}
