/*
 * Only an activity can be judged finishing or destroyed; any other non-null context, such as the
 * application, always counts as valid.
 */
package com.lanvezo.app.dialog;

import android.app.Activity;
import android.content.Context;

/**
 * Tells whether a dialog may still be shown on or dismissed from a context.
 */
public class ContextChecker {

	public static boolean isValid(Context context) {
		if (context == null) {
			return false;
		}
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			return !activity.isFinishing() && !activity.isDestroyed();
		}
		return true;
	}
}
