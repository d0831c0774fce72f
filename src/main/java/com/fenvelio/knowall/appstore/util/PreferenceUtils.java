/*
 * Gives static access to the store's SharedPreferences through a context stored by getInstance.
 * Every static method reads that context, so getInstance must run once first; before that, writes
 * are dropped and reads return the default.
 */
package com.fenvelio.knowall.appstore.util;

import android.content.Context;
import android.content.SharedPreferences;

/** The store's settings (the session id among them), kept in its own SharedPreferences file. */
public class PreferenceUtils {
	public static final String SESSION_I = "session_i";
	private static final String FILE = "appstore_prefs";

	private static PreferenceUtils instance;
	/**
	 * Static and shared by all callers; only getInstance sets it.
	 */
	private static Context context;

	private PreferenceUtils() {
	}

	/** Keeps the application context of the given one (a null context keeps the last). */
	public static synchronized PreferenceUtils getInstance(Context ctx) {
		if (ctx != null) {
			context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		}
		if (instance == null) {
			instance = new PreferenceUtils();
		}
		return instance;
	}

	/** The context kept by getInstance, or null before the first call. */
	public static Context getContext() {
		return context;
	}

	public static SharedPreferences prefs(String name) {
		Context ctx = context;
		// Null before getInstance has run, so callers of prefs must check.
		return ctx == null ? null : ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static void setStringValue(String key, String value) {
		SharedPreferences sp = prefs(FILE);
		if (sp != null) {
			// A null value is stored as "", so reading it back gives "", not the default.
			sp.edit().putString(key, value == null ? "" : value).commit();
		}
	}

	public static String getStringValue(String key, String def) {
		SharedPreferences sp = prefs(FILE);
		return sp == null ? def : sp.getString(key, def);
	}
}
