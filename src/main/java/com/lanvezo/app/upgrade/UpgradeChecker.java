/*
 * Runs the upgrade request on a new thread for each check, stores the parsed answer in
 * UpgradeManager, then sends the local broadcast that HomeUpgradeBroadcastReceiver listens for.
 */
package com.lanvezo.app.upgrade;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvezo.app.bean.TaskResult;
import com.lanvezo.app.request.UpgradeRequest;
import com.lanvezo.app.task.TaskExecutor;
import com.lanvezo.app.util.Logger;

/** Checks for an upgrade in the background; a finished check is kept and announced. */
public class UpgradeChecker {

    private static final String TAG = "UpgradeChecker";
    private final Context context;

    public UpgradeChecker(Context context) {
        // Keeps the application context so that the background thread never holds a screen.
        this.context = context.getApplicationContext();
    }

    public void check() {
        new Thread() {
            @Override
            public void run() {
                TaskResult result = new TaskResult();
                String text = TaskExecutor.execute(context, new UpgradeRequest(context), result);
                // A failed or non-zero answer leaves the previously stored info in place and sends
                // no broadcast.
                if (result.getErrorCode() != 0) {
                    Logger.debug(TAG, "upgrade check failed: " + result.getErrorMsg());
                    return;
                }
                try {
                    // Stores the whole envelope, not just data, because handleUpgrade maps the
                    // root; it is set before the broadcast so the receiver reads the new value.
                    UpgradeManager.setUpgradeInfo(new ObjectMapper().readTree(text));
                } catch (Exception e) {
                    return;
                }
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(HomeUpgradeBroadcastReceiver.ACTION));
            }
        }.start();
    }
}
