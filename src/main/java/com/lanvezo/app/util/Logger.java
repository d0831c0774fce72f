/*
 * Thin wrappers over Android Log, where the one-argument debug uses the fixed tag.
 */
package com.lanvezo.app.util;

import android.util.Log;

public class Logger {

    private static final String TAG = "lanvezo";

    public static void debug(String tag, String msg) {
        // String.valueOf turns a null message into the text null instead of passing null to Log.
        Log.d(tag, String.valueOf(msg));
    }

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }
}
