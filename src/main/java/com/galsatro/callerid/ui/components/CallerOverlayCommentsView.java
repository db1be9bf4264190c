package com.galsatro.callerid.ui.components;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

public class CallerOverlayCommentsView extends LinearLayout {
	public final Handler handler = new Handler();
	public static final int INITIAL_PAGE = 0;
	public int pageCount = 0;

	public ViewPager pager;
	public View header;
	public View previousButton;
	public View nextButton;

	public CallerOverlayCommentsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Drops all pending callbacks so none run after the view leaves the window.
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * position runs from 0 to pageCount - 1; the buttons at either end are dimmed and disabled,
	 * and with pageCount 1 both are.
	 */
	public final void updateButtons(int position) {
		previousButton.setAlpha(position == 0 ? .5f : 1.f);
		previousButton.setEnabled(position != 0);

		nextButton.setAlpha(position == pageCount - 1 ? .5f : 1.f);
		nextButton.setEnabled(position != pageCount - 1);
	}

}
