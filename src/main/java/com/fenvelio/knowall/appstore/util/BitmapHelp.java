/*
 * Pairs a context with a default image, so list code can show a picture with one display call that
 * goes to the shared ImageUtils loader.
 */
package com.fenvelio.knowall.appstore.util;

import android.content.Context;
import android.widget.ImageView;

/** Shows list pictures with a placeholder of its own; the loading is ImageUtils'. */
public class BitmapHelp {
	private final Context context;
	private final int defRes;

	private BitmapHelp(Context context, int defRes) {
		this.context = context;
		this.defRes = defRes;
	}

	/**
	 * Makes a new helper on every call; nothing is kept between calls.
	 */
	public static BitmapHelp getBitmapUtils(Context context, int defRes) {
		return new BitmapHelp(context, defRes);
	}

	public void display(ImageView view, String url) {
		ImageUtils.with(context).load(url, view, defRes);
	}
}
