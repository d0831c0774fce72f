/*
 * Error-level logging; a null message is logged as the text "null".
 */
package com.fenvelio.knowall.appstore.util;

import android.util.Log;

public class BDebug {
	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
