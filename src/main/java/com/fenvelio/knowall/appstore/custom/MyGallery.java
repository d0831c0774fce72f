/*
 * Adds a stored count, set through setMaxSize, on top of Gallery's own scrolling and layout.
 */
package com.fenvelio.knowall.appstore.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/** The full-screen screenshot gallery; it keeps the number of real pictures behind its endless positions. */
@SuppressWarnings("deprecation")
public class MyGallery extends Gallery {
	/**
	 * 0 until setMaxSize is called.
	 */
	private int maxSize;

	public MyGallery(Context context) {
		super(context);
	}

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}
}
