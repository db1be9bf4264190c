package com.galsatro.callerid.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Avatar in one of two modes: text mode draws a circle of colorBg with the text centred on it,
 * image mode draws the drawable like a plain ImageView.
 */
public class AvatarImageView extends ImageView {
	public static final int TYPE_TEXT = 1;

	private int type;
	private String text;
	private int colorBg;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AvatarImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Redraws only when not already in text mode with the same text (null-safe) and colour.
	 */
	public void setTextAndColor(String text, int colorBg) {
		if (type == TYPE_TEXT && (text == null ? this.text == null : text.equals(this.text))
				&& colorBg == this.colorBg)
			return;
		this.text = text;
		this.colorBg = colorBg;
		this.type = TYPE_TEXT;
		invalidate();
	}

	public void setDrawable(Drawable drawable) {
		setImageDrawable(drawable);
	}

	/**
	 * A null drawable (a load's placeholder) keeps the current mode, so the initials stay until
	 * an image arrives.
	 */
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (drawable != null) {
			type = 0;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (type != TYPE_TEXT) {
			super.onDraw(canvas);
			return;
		}
		float w = getWidth() - getPaddingLeft() - getPaddingRight();
		float h = getHeight() - getPaddingTop() - getPaddingBottom();
		float cx = getPaddingLeft() + w / 2, cy = getPaddingTop() + h / 2;
		float diameter = Math.min(w, h);

		paint.setColor(colorBg);
		canvas.drawCircle(cx, cy, diameter / 2, paint);

		if (text != null) {
			paint.setColor(Color.WHITE);
			paint.setTextSize(diameter * 0.4f);
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(text, cx, cy - (paint.descent() + paint.ascent()) / 2, paint);
		}
	}
}
