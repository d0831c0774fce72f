/*
 * Overrides only the measuring pass, so the grid grows to fit all of its content.
 */
package com.fenvelio.knowall.appstore.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/** A GridView that takes the height of all its cells, so it can sit inside a list row. */
public class DisScrollGridView extends GridView {

	public DisScrollGridView(Context context) {
		super(context);
	}

	public DisScrollGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An AT_MOST spec with a very large size lets the grid measure every row. The shift by 2
		// keeps that size clear of the two mode bits that MeasureSpec packs into the top of the
		// int.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
