/*
 * Draws total dots, each in a square slot made of the dot size plus a margin on both sides. The
 * current dot is white at full size; the others are half-transparent white at 70% of the radius.
 * Size and count setters trigger a new measure, while setCurrentPage only redraws.
 */
package com.fenvelio.knowall.appstore.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** A row of dots for the banner pages, the current one highlighted; sizes are in dp. */
public class PageIndicator extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int dotWidth = 8;
	private int margin = 4;
	private int total;
	private int current;

	public PageIndicator(Context context) {
		super(context);
	}

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private int px(int dp) {
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Takes dp, like setMargin; px converts to pixels at measure and draw time.
	 */
	public void setWidth(int width) {
		dotWidth = width;
		requestLayout();
	}

	public void setMargin(int margin) {
		this.margin = margin;
		requestLayout();
	}

	public void setTotalPageSize(int total) {
		this.total = total;
		requestLayout();
		invalidate();
	}

	public void setCurrentPage(int current) {
		this.current = current;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's specs: the width is total slots and the height one slot. With a dot
		// of 8 dp and a margin of 4 dp, each slot is 16 dp.
		setMeasuredDimension(total * px(dotWidth + 2 * margin), px(dotWidth + 2 * margin));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float r = px(dotWidth) / 2f;
		int step = px(dotWidth + 2 * margin);
		for (int i = 0; i < total; i++) {
			paint.setColor(i == current ? Color.WHITE : 0x80FFFFFF);
			// Slot i spans step * i to step * (i + 1), and its dot sits at the slot's centre.
			canvas.drawCircle(step * i + step / 2f, getHeight() / 2f, i == current ? r : r * 0.7f, paint);
		}
	}
}
