/*
 * Reads the platform's status bar height once, when the helper is constructed, and hands it out
 * through Config.
 */
package com.lanvezo.app.util;

import android.app.Activity;
import android.content.res.Resources;

public class SystemBarHelper {

    private final Config config;

    public SystemBarHelper(Activity activity) {
        config = new Config(activity.getResources());
    }

    public Config getConfig() {
        return config;
    }

    public static class Config {

        private final int statusBarHeight;

        Config(Resources res) {
            int id = res.getIdentifier("status_bar_height", "dimen", "android");
            // getIdentifier returns 0 when the platform dimension is missing, and the height then
            // stays 0.
            statusBarHeight = id > 0 ? res.getDimensionPixelSize(id) : 0;
        }

        public int getStatusBarHeight() {
            return statusBarHeight;
        }
    }
}
