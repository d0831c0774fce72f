/*
 * Shows a short toast from any thread. It uses the given context, or else the application context,
 * and does nothing when neither exists. Off the main thread the toast is posted to the main
 * looper, since toasts are made and shown there.
 */
package com.lanvezo.app.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.lanvezo.app.MainApplication;

/** Toasts from any thread; a null context falls back to the application. */
public class ToastUtil {

    public static void show(Context context, final String text) {
        final Context ctx = context != null ? context : MainApplication.getAppContext();
        if (ctx == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * The string is resolved here, on the calling thread, with the same fallback context. The text
     * overload then handles the threading.
     */
    public static void show(Context context, int resId) {
        Context ctx = context != null ? context : MainApplication.getAppContext();
        if (ctx != null) {
            show(ctx, ctx.getString(resId));
        }
    }
}
