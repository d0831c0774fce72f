/*
 * Reads device facts through the application context: the Wi-Fi MAC address from WifiManager, the
 * Android id from secure settings, and a hex MD5 digest of any text. Every method is static and
 * keeps no state, and failures become fallback values rather than exceptions.
 */
package com.lanvezo.app.device;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.lanvezo.app.MainApplication;

import java.security.MessageDigest;

/** Facts about this device: its Wi-Fi MAC, a stable id, and a one-way encoding of a device tag. */
public class DeviceInfo {

    /** The Wi-Fi MAC address, or null when it can't be read. */
    public static String getMacAddress() {
        try {
            WifiManager wifi = (WifiManager) MainApplication.getAppContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
            return info == null ? null : info.getMacAddress();
        } catch (Exception e) {
            return null;
        }
    }

    /** The device's Android id, "0" when there is none. */
    public static String getIdentifier() {
        String id = Settings.Secure.getString(MainApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "0" : id;
    }

    /** MD5 of the text as lower-case hex. */
    public static String encode(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                // %02x prints a byte's unsigned value in two digits (-1 gives ff, 10 gives 0a), so
                // a 16-byte digest gives 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // If the digest can't be made, the text itself is returned unhashed.
            return text;
        }
    }
}
