/*
 * Keeps app-wide state in statics: the application instance set in onCreate, a list of live
 * screens that activities register and unregister, and flags such as orientation and subscriber
 * status. exit() finishes every registered screen, onVideoAlertCancel routes the data alert's
 * button, and getHttpHeaders builds the fixed request headers. getInstance and getAppContext
 * return null until onCreate has run.
 */
package com.lanvezo.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.lanvezo.app.activity.LoginActivity;
import com.lanvezo.app.activity.MainActivity;
import com.lanvezo.app.activity.XinJiangActivity;
import com.lanvezo.app.bean.ProgramDetail;
import com.lanvezo.app.upgrade.UpgradeManager;
import com.lanvezo.app.user.UserSession;
import com.lanvezo.app.util.NetworkUtil;
import com.lanvezo.app.util.SharedData;
import com.lanvezo.app.util.StringUtil;

import org.wlf.filedownloader.FileDownloader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainApplication extends Application {

    private static MainApplication instance;

    /** The synced user is a subscriber: plays open without the data alert. */
    public static boolean isVip = false;
    /** Every live registered screen, in start order. */
    public static List<Activity> activityList = new ArrayList<Activity>();
    public static boolean isPortrait = true;
    public static int tabContentBottomMargin;
    private static boolean appVisible;
    private static boolean homeCreated;

    private ProgramDetail programDetail;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Initialises the downloader once per process, before any activity starts.
        FileDownloader.init(this);
    }

    public static MainApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        // Guards the window before onCreate, when instance is still null.
        return instance == null ? null : instance.getApplicationContext();
    }

    public void register(Activity activity) {
        // Registering the same screen twice keeps one entry, so getScreenCount counts each screen
        // once.
        if (!activityList.contains(activity)) {
            activityList.add(activity);
        }
    }

    public void unregister(Activity activity) {
        activityList.remove(activity);
    }

    public void exit() {
        // Iterates over a copy so the loop is not broken if activityList changes while screens
        // finish. exit itself removes nothing, and it skips screens that are already finishing.
        for (Activity activity : new ArrayList<Activity>(activityList)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    public static void setAppVisible(boolean visible) {
        appVisible = visible;
    }

    public static void setHomeCreated(boolean created) {
        homeCreated = created;
    }

    public static void setPortrait(boolean portrait) {
        isPortrait = portrait;
    }

    /**
     * A play alert ended in onCancel. Only the data alert's subscribe button gets here with a
     * usable connection: it opens the subscription screen, or the login when nobody is logged in.
     */
    public static void onVideoAlertCancel(Activity activity) {
        // Quits when there is no connection, or when wifi-only is set and the device is off wifi;
        // in those cases the click does nothing.
        if (activity == null || !NetworkUtil.isNetworkAvailable(activity)
                || (SharedData.getInstance().isWifiOnly() && !NetworkUtil.isWifiConnected(activity))) {
            return;
        }
        // An empty user id means nobody is logged in, so the user goes to login first; otherwise
        // XinJiangActivity opens.
        Class<?> target = StringUtil.isEmpty(UserSession.getUserId()) ? LoginActivity.class : XinJiangActivity.class;
        activity.startActivity(new Intent(activity, target));
    }

    public static void exitApp(Activity activity) {
        if (activity != null) {
            activity.finish();
        }
    }

    public ProgramDetail getProgramDetail() {
        return programDetail;
    }

    public void setProgramDetail(ProgramDetail programDetail) {
        this.programDetail = programDetail;
    }

    public int getScreenCount() {
        return activityList.size();
    }

    /** Leaving a push page that was the only screen lands in the app. */
    public void onPushPageExit() {
        Intent intent = new Intent(this, MainActivity.class);
        // Starting an activity from the application context, outside any task, requires
        // FLAG_ACTIVITY_NEW_TASK on Android.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /** The fixed headers every app request carries, for WebView.loadUrl(url, headers). */
    public Map<String, String> getHttpHeaders() {
        // Builds a new map on each call, so a caller may add its own headers without affecting
        // anyone else's.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("version", UpgradeManager.getVersion());
        headers.put("app", "android");
        headers.put("channel", "standard");
        headers.put("release", "1");
        return headers;
    }
}
