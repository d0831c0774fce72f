/*
 * Stand-in for MobTools' message helper (used with ShareSDK sign-in, a plain stand-in), under the obfuscated
 * names the app calls: hands a message to a Handler.Callback on the main looper.
 */
package com.mob.tools.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class k {

    public static void a(int what, Handler.Callback callback) {
        Message msg = Message.obtain();
        msg.what = what;
        a(msg, callback);
    }

    public static void a(final Message msg, final Handler.Callback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.handleMessage(msg);
            }
        });
    }
}
