/*
 * Collects static helpers for screens: opening links in the app's web screen or an outside
 * browser, per-version first-run checks, the exit confirmation, unit and number conversions, and
 * creating, sizing, formatting and deleting cache folders. The cache helpers work under the
 * application context's cache dir and return null when there is none. The methods stand alone;
 * only webContext keeps state between calls.
 */
package com.lanvezo.app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.lanvezo.app.MainApplication;
import com.lanvezo.app.R;
import com.lanvezo.app.activity.WebViewActivity;
import com.lanvezo.app.dialog.CustomDialogHelper;
import com.lanvezo.app.upgrade.UpgradeManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ActivityRouter {

    /**
     * A weak reference, so recording a screen here doesn't keep it alive after it is destroyed.
     */
    private static WeakReference<Context> webContext;

    /** An ad click-through inside the app. */
    public static void openUrl(Activity activity, String url) {
        if (activity == null || StringUtil.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }

    public static void openInBrowser(Activity activity, String url) {
        if (activity == null || StringUtil.isEmpty(url)) {
            return;
        }
        try {
            // Any app that handles ACTION_VIEW for the URI may open it; when none is installed,
            // the exception becomes a toast.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            ToastUtil.show(activity, "没有可以打开链接的浏览器");
        }
    }

    public static boolean shouldShowWhatsnew() {
        // True on first run and after every version change, because a missing stored value never
        // equals the versionName; storing the current version under FIRST_INSTALL_HINT turns it
        // off until the version changes.
        return !UpgradeManager.getVersion().equals(SharedData.getInstance().getString("FIRST_INSTALL_HINT"));
    }

    public static boolean shouldShowHint() {
        // Same rule as shouldShowWhatsnew but with its own key, FIRST_MOVIE_HINT, so the two hints
        // are dismissed separately.
        return !UpgradeManager.getVersion().equals(SharedData.getInstance().getString("FIRST_MOVIE_HINT"));
    }

    public static void confirmExit(Activity activity) {
        CustomDialogHelper.showDialog(activity, activity.getString(R.string.exit_confirm), null, R.string.ok,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<Object> list = new ArrayList<Object>();
                        list.add(v);
                        MobileDispatcher.monitorListener(list, "com/lanvezo/app/util/ActivityRouter$1", "onClick",
                                "onClick(Landroid/view/View;)V");
                        CustomDialogHelper.dismissDialog();
                        MainApplication.getInstance().exit();
                    }
                }, R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<Object> list = new ArrayList<Object>();
                        list.add(v);
                        MobileDispatcher.monitorListener(list, "com/lanvezo/app/util/ActivityRouter$2", "onClick",
                                "onClick(Landroid/view/View;)V");
                        CustomDialogHelper.dismissDialog();
                    }
                }, true);
    }

    public static int dip2px(Context context, float dp) {
        // Rounds to the nearest pixel: 10 dp at density 1.5 gives 15, and 3 dp at 1.5 gives 5 (4.5
        // rounded up).
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** A Number or numeric String as int; anything else 0. */
    public static int toInt(Object value) {
        // A Number is truncated by intValue, so 4.9 gives 4; a String is trimmed and then parsed,
        // so " 42 " gives 42 and "4.2" gives 0.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /** Deletes the folder and everything in it; true when it is gone. */
    public static boolean deleteDirectory(File dir) {
        if (dir == null) {
            return false;
        }
        // listFiles is null for a plain file or an unreadable folder, so a file passed in is
        // simply deleted.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDirectory(child);
                } else {
                    // Single failed deletions are not reported here; the final exists check tells
                    // whether the folder itself went.
                    child.delete();
                }
            }
        }
        dir.delete();
        return !dir.exists();
    }

    private static File cacheSubDir(String name) {
        Context context = MainApplication.getAppContext();
        if (context == null || context.getCacheDir() == null) {
            return null;
        }
        File dir = new File(context.getCacheDir(), name);
        // mkdirs does nothing when the folder already exists; the folder is returned either way.
        dir.mkdirs();
        return dir;
    }

    /** The folder the image loaders cache into. */
    public static File getImageCacheDir() {
        return cacheSubDir("images");
    }

    public static File getWebViewCacheDir() {
        return cacheSubDir("webview");
    }

    /** The app's own cache folder (pre-roll videos). */
    public static File getAppCacheDir() {
        return cacheSubDir("app");
    }

    public static long getDirSize(File dir) {
        if (dir == null || !dir.exists()) {
            return 0;
        }
        // A plain file counts its own length, which lets the recursion below sum files and folders
        // alike.
        if (dir.isFile()) {
            return dir.length();
        }
        long size = 0;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getDirSize(child);
            }
        }
        return size;
    }

    /** e.g. "12.3M", "850K". */
    public static String formatSize(long bytes) {
        // Uses powers of 1024; G and M keep one decimal while K truncates: 1,572,864 gives 1.5M,
        // 1,536 gives 1K and 1,023 gives 1023B.
        if (bytes >= 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.1fG", bytes / (1024.0 * 1024 * 1024));
        }
        if (bytes >= 1024L * 1024) {
            return String.format(Locale.US, "%.1fM", bytes / (1024.0 * 1024));
        }
        if (bytes >= 1024) {
            return (bytes / 1024) + "K";
        }
        return bytes + "B";
    }

    /** Records the context as the current web screen. */
    public static void register(Context context) {
        // Each call replaces the previously recorded screen.
        webContext = new WeakReference<Context>(context);
    }
}
