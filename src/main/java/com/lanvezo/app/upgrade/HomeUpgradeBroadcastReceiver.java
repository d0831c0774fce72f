/*
 * Keeps at most one local receiver for the upgrade-checked broadcast. When it fires, it shows the
 * upgrade prompt for the last stored check, using the context given at registration.
 * UpgradeChecker sends the broadcast after storing the answer, so UpgradeManager.getUpgradeInfo
 * already holds it here.
 */
package com.lanvezo.app.upgrade;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/** Lets the home screen prompt for an upgrade when a check finishes while it is shown. */
public class HomeUpgradeBroadcastReceiver extends BroadcastReceiver {

    static final String ACTION = "com.lanvezo.app.UPGRADE_CHECKED";
    /**
     * The single live receiver; register unregisters the old one before replacing it, so repeated
     * registers never stack receivers.
     */
    private static HomeUpgradeBroadcastReceiver registered;

    private final Context context;

    private HomeUpgradeBroadcastReceiver(Context context) {
        this.context = context;
    }

    public static void register(Context context) {
        unregister(context);
        registered = new HomeUpgradeBroadcastReceiver(context);
        LocalBroadcastManager.getInstance(context).registerReceiver(registered, new IntentFilter(ACTION));
    }

    /** Does nothing when no receiver is registered. */
    public static void unregister(Context context) {
        if (registered != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(registered);
            registered = null;
        }
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        // Uses the registering context, not c; LocalBroadcastManager delivers on the main thread,
        // so the dialog is built there even though the broadcast came from a background thread.
        UpgradeManager.handleUpgrade(context, UpgradeManager.getUpgradeInfo());
    }
}
