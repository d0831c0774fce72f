/*
 * Wraps the private shared_data preferences file as a singleton bound to the application context.
 * It offers typed accessors for the named settings and a generic put, get and remove for any key.
 * Every write uses apply, so readers see the value at once and it is saved to disk in the
 * background.
 */
package com.lanvezo.app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvezo.app.MainApplication;

/** The app's settings and small values, in one SharedPreferences file. */
public class SharedData {

    private static final String WIFI_ONLY = "WIFI_ONLY";
    private static final String NOTIFY_ENABLED = "NOTIFY_ENABLED";
    private static final String PUSH_ENABLED = "PUSH_ENABLED";
    private static final String COOKIES = "COOKIES";

    private static SharedData instance;
    private final Context context;
    private final SharedPreferences prefs;

    private SharedData(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("shared_data", Context.MODE_PRIVATE);
    }

    public static synchronized SharedData getInstance() {
        Context context = MainApplication.getAppContext();
        // A new instance is built whenever the application context differs from the one held, so
        // the preferences always come from the current context.
        if (instance == null || instance.context != context) {
            instance = new SharedData(context);
        }
        return instance;
    }

    /**
     * The generic setters share the file with the named settings, so a put with the key WIFI_ONLY
     * changes that setting.
     */
    public void put(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void put(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }

    /**
     * Defaults when a value was never set: wifi-only off, notify and push on, cookies empty.
     * getString returns null and getBoolean returns false.
     */
    public boolean isWifiOnly() {
        return prefs.getBoolean(WIFI_ONLY, false);
    }

    public void setWifiOnly(boolean wifiOnly) {
        put(WIFI_ONLY, wifiOnly);
    }

    /** Warn before playing on mobile data. */
    public boolean isNotifyEnabled() {
        return prefs.getBoolean(NOTIFY_ENABLED, true);
    }

    public void setNotifyEnabled(boolean enabled) {
        put(NOTIFY_ENABLED, enabled);
    }

    public boolean isPushEnabled() {
        return prefs.getBoolean(PUSH_ENABLED, true);
    }

    public void setPushEnabled(boolean enabled) {
        put(PUSH_ENABLED, enabled);
    }

    public String getCookies() {
        return prefs.getString(COOKIES, "");
    }

    public void setCookies(String cookies) {
        // null is stored as empty text, so getCookies returns empty text rather than null after
        // this call.
        put(COOKIES, cookies == null ? "" : cookies);
    }
}
