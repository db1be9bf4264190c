/*
 * A RecyclerView that sets itself up as a top-to-bottom vertical list and turns off change
 * animations, so updated rows are redrawn in place rather than cross-faded.
 */
package com.galsatro.callerid.ui.components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

public class VerticalRecyclerView extends RecyclerView {
    public VerticalRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        ((SimpleItemAnimator)getItemAnimator()).setSupportsChangeAnimations(false);
        setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
    }
}
