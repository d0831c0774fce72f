/*
 * Gathers the app's upgrade state and actions in static methods. The volatile upgradeInfo is
 * written on UpgradeChecker's background thread and read on the main thread by the receiver, which
 * hands it to handleUpgrade for the prompt. startDownload enqueues the apk with the system
 * DownloadManager, and recordShowTime and isHintDue share one stored millisecond timestamp to
 * space out prompts.
 */
package com.lanvezo.app.upgrade;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.format.DateUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvezo.app.MainApplication;
import com.lanvezo.app.bean.Upgrade;
import com.lanvezo.app.dialog.UpdateDialog;
import com.lanvezo.app.util.FileNameUtil;
import com.lanvezo.app.util.HttpUtil;
import com.lanvezo.app.util.Logger;
import com.lanvezo.app.util.SharedData;
import com.lanvezo.app.util.StringUtil;

/** The installed version, the last upgrade check's answer, the prompt and the apk download. */
public class UpgradeManager {

    private static final String TAG = "UpgradeManager";
    private static final String SHOW_TIME = "UPGRADE_SHOW_TIME";
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static volatile JsonNode upgradeInfo;

    /** The app's versionName; "" when it can't be read. */
    public static String getVersion() {
        Context context = MainApplication.getAppContext();
        try {
            // Uses the application context, so it works from any thread; TaskExecutor sends the
            // result as the version header.
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    /** The root of the last finished check's answer, or null. */
    public static JsonNode getUpgradeInfo() {
        return upgradeInfo;
    }

    static void setUpgradeInfo(JsonNode root) {
        upgradeInfo = root;
    }

    public static void handleUpgrade(Context context, JsonNode root) {
        Upgrade upgrade = null;
        if (root != null) {
            try {
                // Maps the entire answer root onto Upgrade; on failure upgrade stays null and the
                // dialog is still shown.
                upgrade = MAPPER.treeToValue(root, Upgrade.class);
            } catch (Exception e) {
                Logger.debug(TAG, "upgrade answer not understood: " + e);
            }
        }
        new UpdateDialog(context, upgrade, null).show();
    }

    public static boolean isValidApkUrl(String url) {
        if (StringUtil.isEmpty(url)) {
            return false;
        }
        String lower = url.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** Downloads the apk into the public downloads folder; the download's id, or -1. */
    public static long startDownload(Context context, String url) {
        try {
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // The download goes to HttpUtil.serverUrl(url), while the saved file name and the log
            // use the url as given.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(HttpUtil.serverUrl(url)));
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, FileNameUtil.getFileName(url));
            request.setMimeType("application/vnd.android.package-archive");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // enqueue returns the download's id; any exception while building or enqueuing the
            // request gives -1 instead.
            return manager.enqueue(request);
        } catch (Exception e) {
            Logger.debug(TAG, "download of " + url + " not started: " + e);
            return -1;
        }
    }

    public static void recordShowTime() {
        // Stored as decimal millisecond text, the form isHintDue parses back.
        SharedData.getInstance().put(SHOW_TIME, String.valueOf(System.currentTimeMillis()));
    }

    /** True when no prompt was recorded or hintPeriod hours have passed since the last one. */
    public static boolean isHintDue(int hintPeriod) {
        String last = SharedData.getInstance().getString(SHOW_TIME);
        if (last == null) {
            return true;
        }
        try {
            // The period is in hours and the product is a long: hintPeriod 24 makes the prompt due
            // once 86,400,000 ms have passed, and 0 makes it due right away. An unparseable stored
            // value counts as due.
            return System.currentTimeMillis() - Long.parseLong(last) >= hintPeriod * DateUtils.HOUR_IN_MILLIS;
        } catch (NumberFormatException e) {
            return true;
        }
    }
}
