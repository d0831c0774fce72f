/*
 * Stand-in for ShareSDK's entry point (sign-in and share, a plain stand-in): one
 * Platform per name; init and stop are bookkeeping only.
 */
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ShareSDK {

    private static final Map<String, Platform> platforms = new HashMap<String, Platform>();
    private static int started;

    public static synchronized void initSDK(Context context) {
        started++;
    }

    public static synchronized void stopSDK(Context context) {
        started = Math.max(0, started - 1);
    }

    public static synchronized Platform getPlatform(String name) {
        Platform platform = platforms.get(name);
        if (platform == null) {
            platform = new Platform(name);
            platforms.put(name, platform);
        }
        return platform;
    }
}
