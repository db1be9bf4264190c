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
	public int commentCount = 0;

	public ViewPager pager;
	public View header;
	public View prevButton;
	public View nextButton;
	public View buttonsBlock;

	public CallerOverlayCommentsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * setCurrentItem on the page already shown fires no onPageSelected, so the buttons are
	 * updated here as well.
	 */
	public final void selectComment(int position) {
		pager.setCurrentItem(position);
		updateButtons(position);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Drops all pending callbacks so none run after the view leaves the window.
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * position runs from 0 to commentCount - 1; the buttons at either end are dimmed and disabled,
	 * and with commentCount 1 both are.
	 */
	public final void updateButtons(int position) {
		prevButton.setAlpha(position == 0 ? .5f : 1.f);
		prevButton.setEnabled(position != 0);

		nextButton.setAlpha(position == commentCount - 1 ? .5f : 1.f);
		nextButton.setEnabled(position != commentCount - 1);
	}

}
