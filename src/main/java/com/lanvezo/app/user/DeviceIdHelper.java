/*
 * Returns one stable id per install: the first generate stores ANDROID_ID, or a 32-character hex
 * UUID when that is empty, and every later call reads the stored id back.
 */
package com.lanvezo.app.user;

import android.content.Context;
import android.provider.Settings;

import com.lanvezo.app.util.SharedData;
import com.lanvezo.app.util.StringUtil;

import java.util.UUID;

/** The install's device id: kept once made, from ANDROID_ID or else a random UUID. */
public class DeviceIdHelper {

    private static final String KEY = "DEVICE_ID";

    private final Context context;

    public DeviceIdHelper(Context context) {
        this.context = context;
    }

    public String generate() {
        String id = getDeviceId();
        if (StringUtil.isEmpty(id)) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (StringUtil.isEmpty(id)) {
                // Dashes are removed, so a random UUID gives 32 hex characters.
                id = UUID.randomUUID().toString().replace("-", "");
            }
            // Only a newly made id is written; an id already stored is returned without writing.
            SharedData.getInstance().put(KEY, id);
        }
        return id;
    }

    /** The stored id, or null before generate. */
    public static String getDeviceId() {
        return SharedData.getInstance().getString(KEY);
    }
}
