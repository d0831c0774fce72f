/*
 * Stores the login in the private "user_session" preferences, read afresh on each call through the
 * application context. Setters turn null into "", so the getters return "" rather than null when
 * logged out.
 */
package com.lanvezo.app.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvezo.app.MainApplication;

/** The login: token and user id, kept across restarts; "" when absent. */
public class UserSession {

    private static final String TOKEN = "token";
    private static final String USER_ID = "userId";

    private static SharedPreferences prefs() {
        return MainApplication.getAppContext().getSharedPreferences("user_session", Context.MODE_PRIVATE);
    }

    public static String getToken() {
        return prefs().getString(TOKEN, "");
    }

    public static String getUserId() {
        return prefs().getString(USER_ID, "");
    }

    public static void setToken(String token) {
        // apply writes to disk in the background, but the new value can be read at once.
        prefs().edit().putString(TOKEN, token == null ? "" : token).apply();
    }

    public static void setUserId(String userId) {
        prefs().edit().putString(USER_ID, userId == null ? "" : userId).apply();
    }

    /** Logs out: empties token and user id; the user is no subscriber any more. */
    public static void clearLogin() {
        // One edit clears both keys together, so no reader sees a token without its user id.
        prefs().edit().putString(TOKEN, "").putString(USER_ID, "").apply();
        MainApplication.isVip = false;
    }
}
