/*
 * Records app launches in SharedData, split on whether the "ACTIVATION" key is empty. On the first
 * call it builds a JSON object of the time in milliseconds, device id, version and the "init" node
 * from initJson, and stores it under that key. Every later call raises the string counter
 * LAUNCH_COUNT by one and writes LAST_LAUNCH. All exceptions are caught and logged.
 */
package com.lanvezo.app.analytics;

import android.app.Activity;

import com.lanvezo.app.upgrade.UpgradeManager;
import com.lanvezo.app.user.DeviceIdHelper;
import com.lanvezo.app.util.Logger;
import com.lanvezo.app.util.SharedData;
import com.lanvezo.app.util.StringUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Activation record: the first call after install stores the time, device id, version and the init
 * node; later calls count the launches. Never throws into the start-up.
 */
public class ActivationRecord {

    private static final String TAG = "ActivationRecord";

    public static void init(String initJson, Activity activity) {
        try {
            SharedData data = SharedData.getInstance();
            long now = System.currentTimeMillis();
            // The activation branch does not touch LAUNCH_COUNT. So after install the first call
            // writes ACTIVATION, the second stores "1" and the third stores "2".
            if (StringUtil.isEmpty(data.getString("ACTIVATION"))) {
                ObjectMapper mapper = new ObjectMapper();
                ObjectNode record = mapper.createObjectNode();
                record.put("time", now);
                record.put("deviceId", DeviceIdHelper.getDeviceId());
                record.put("version", UpgradeManager.getVersion());
                // findValue returns the first field named "init" found anywhere in the tree, and a
                // missing one is stored as JSON null. A null or invalid initJson makes readTree
                // throw before anything is stored, so the next call tries activation again.
                record.set("init", mapper.readTree(initJson).findValue("init"));
                data.put("ACTIVATION", record.toString());
                Logger.debug(TAG, "activation " + record);
            } else {
                String count = data.getString("LAUNCH_COUNT");
                // A stored count that is not an integer makes parseInt throw. The catch then logs
                // it, and both LAUNCH_COUNT and LAST_LAUNCH stay as they were.
                count = String.valueOf(StringUtil.isEmpty(count) ? 1 : Integer.parseInt(count) + 1);
                data.put("LAUNCH_COUNT", count);
                data.put("LAST_LAUNCH", String.valueOf(now));
                Logger.debug(TAG, "launch " + count + " at " + now);
            }
        } catch (Exception e) {
            Logger.error(TAG, "activation record failed: " + e);
        }
    }
}
