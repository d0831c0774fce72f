/*
 * Resolves string resources through the application context, so no activity is needed.
 */
package com.lanvezo.app.util;

import com.lanvezo.app.MainApplication;

public class ResourceUtil {

    public static String getString(int resId) {
        return MainApplication.getAppContext().getString(resId);
    }
}
