/*
 * Stand-in for the JPush SDK behind the app's JPushTool (push, a plain stand-in):
 * no push arrives; it keeps only whether push is started or stopped (stopped until init).
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

    private static volatile boolean stopped = true;

    public static void init(Context context) {
        stopped = false;
    }

    public static void resumePush(Context context) {
        stopped = false;
    }

    public static void stopPush(Context context) {
        stopped = true;
    }

    public static boolean isPushStopped(Context context) {
        return stopped;
    }
}
