/*
 * Gates and launches the VR player. setFullScreen switches the window's fullscreen and no-limits
 * flags on or off together. launchVrPlayer starts the given intent only after three checks pass in
 * order: the context is an Activity, isScreenSupported accepts the screen, and the network is
 * available. The screen check shows its own toast when it fails, and a missing network shows a
 * toast in launchVrPlayer.
 */
package com.lanvezo.app.panorama.vr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.lanvezo.app.util.NetworkUtil;
import com.lanvezo.app.util.ToastUtil;

public class VrScreenHelper {
    public static void setFullScreen(Activity activity, boolean enable) {
        if (enable) {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            // FULLSCREEN is changed on the attributes object, which must be written back with
            // setAttributes to take effect. NO_LIMITS is added through the window directly.
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            activity.getWindow().setAttributes(lp);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            WindowManager.LayoutParams attr = activity.getWindow().getAttributes();
            // The bitwise complement removes only the fullscreen bit and leaves every other window
            // flag as it was.
            attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().setAttributes(attr);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    public static void launchVrPlayer(Intent intent, Context context) {
        if (context == null || !(context instanceof Activity)) {
            ToastUtil.show(context, "无法打开VR播发器");
            return;
        }
        if (isScreenSupported(context)) {
            if (NetworkUtil.isNetworkAvailable(context)) {
                context.startActivity(intent);
            } else {
                ToastUtil.show(context, "无网络条件下，无法观看VR节目");
            }
        }
    }

    public static boolean isScreenSupported(Context context) {
        boolean ret = false;
        DisplayMetrics dm;
        // Below API 17 no metrics are read, so the result stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            dm = context.getResources().getDisplayMetrics();
            // Both pixel dimensions must be at least 1080 and both axis densities at least 360
            // dpi. For example, 1080x1920 at 320 xdpi fails on density.
            if((dm.heightPixels >= 1080 && dm.widthPixels >= 1080) &&
                    !(dm.xdpi < 360 || dm.ydpi < 360)) {
                ret = true;
            } else {
                ToastUtil.show(context, "您的手机分辨率过低, 无法观看VR节目");
            }
        } else {
            ToastUtil.show(context, "您的SDK版本过低, 无法观看VR节目");
        }
        return ret;
    }
}
