/*
 * Keeps reply text in one SharedPreferences file, keyed by the cache id and URL joined with a bar.
 * A null id means no caching: reads return null and writes do nothing.
 */
package com.fenvelio.knowall.appstore.dao;

import android.content.SharedPreferences;

import com.fenvelio.knowall.appstore.util.PreferenceUtils;

/** The last reply text of each request, kept by (cache id, URL) for offline use. */
public class LocalCacheDao {
	private static final String FILE = "appstore_cache";
	private static final LocalCacheDao instance = new LocalCacheDao();

	public static LocalCacheDao getInstance() {
		return instance;
	}

	private static String key(String id, String url) {
		// For id home and URL u, the key is home|u.
		return id + "|" + url;
	}

	public String queryCache(String id, String url) {
		SharedPreferences sp = PreferenceUtils.prefs(FILE);
		if (id == null || sp == null) {
			return null;
		}
		return sp.getString(key(id, url), null);
	}

	public void insertCacheList(String id, String url, String json) {
		// Insert and update are the same write, since putString replaces any earlier value stored
		// under the key.
		updateCacheList(id, url, json);
	}

	public void updateCacheList(String id, String url, String json) {
		SharedPreferences sp = PreferenceUtils.prefs(FILE);
		if (id != null && sp != null) {
			sp.edit().putString(key(id, url), json).commit();
		}
	}
}
