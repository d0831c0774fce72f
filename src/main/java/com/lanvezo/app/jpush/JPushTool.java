/*
 * Static wrappers that pass the application object from MainApplication.getInstance to the push
 * SDK's init, resume and stop calls, so callers need no Context of their own.
 */
package com.lanvezo.app.jpush;

import cn.jpush.android.api.JPushInterface;

import com.lanvezo.app.MainApplication;

/** Starts, resumes and stops the push service for the app. */
public class JPushTool {

    public static void initJPush() {
        JPushInterface.init(MainApplication.getInstance());
    }

    public static void resumeJPush() {
        JPushInterface.resumePush(MainApplication.getInstance());
    }

    public static void stopJPush() {
        JPushInterface.stopPush(MainApplication.getInstance());
    }
}
