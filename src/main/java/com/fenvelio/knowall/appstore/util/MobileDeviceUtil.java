/*
 * Collects device and app facts for the store session: screen size, a stored random device id,
 * telephony and Wi-Fi identifiers, model, app version, network type and CPU name. Instance methods
 * use the application context held by the singleton; the static ones take their own context or
 * need none. A lookup that can fail returns null, 0, "" or a fallback value instead of throwing.
 */
package com.fenvelio.knowall.appstore.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.UUID;

/** Facts about the device and this app, sent with the store session. */
public class MobileDeviceUtil {
	private static MobileDeviceUtil instance;
	private Context context;

	private MobileDeviceUtil(Context context) {
		this.context = context;
	}

	public static synchronized MobileDeviceUtil getInstance(Context ctx) {
		Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		// The application context is kept so the singleton does not hold an Activity; the instance
		// is rebuilt only when a different context object arrives, compared by reference.
		if (instance == null || instance.context != app) {
			instance = new MobileDeviceUtil(app);
		}
		return instance;
	}

	public int getScreenWidth() {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public int getScreenHeight() {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/** A random id made once and kept, so it stays the same on this device. */
	public String getCustomDeviceId(Context ctx) {
		// Uses the context passed in, not the one held; within one app both name the same file and
		// key.
		SharedPreferences sp = ctx.getSharedPreferences("appstore_device", Context.MODE_PRIVATE);
		String id = sp.getString("device_id", null);
		if (id == null) {
			// A UUID is 36 characters with four dashes, so the id is 32 hex characters.
			id = UUID.randomUUID().toString().replace("-", "");
			// commit writes synchronously, so the id is stored before it is returned.
			sp.edit().putString("device_id", id).commit();
		}
		return id;
	}

	private TelephonyManager phone() {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * Null when telephony is unavailable or the call throws, for example a SecurityException when
	 * the permission is missing.
	 */
	public String getImei() {
		try {
			return phone().getDeviceId();
		} catch (Exception e) {
			return null;
		}
	}

	public String getMobileImsi() {
		try {
			return phone().getSubscriberId();
		} catch (Exception e) {
			return null;
		}
	}

	public String getPhoneNum() {
		try {
			return phone().getLine1Number();
		} catch (Exception e) {
			return null;
		}
	}

	public String getMacAddress() {
		try {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			// Null on any failure, including a missing Wi-Fi service.
			return wifi.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			return null;
		}
	}

	public String getMobileModel() {
		return Build.MODEL;
	}

	private PackageInfo info() {
		try {
			// Flags 0 asks for basic fields only; on failure the version getters fall back to 0
			// and "".
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			return null;
		}
	}

	public int getVersionCode() {
		PackageInfo info = info();
		return info == null ? 0 : info.versionCode;
	}

	public String getVersionName() {
		PackageInfo info = info();
		return info == null ? "" : info.versionName;
	}

	/** "wifi", "mobile" or "none". */
	public static String getNetType(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "none";
		}
		// Any connected type other than Wi-Fi, Ethernet included, is reported as "mobile".
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
	}

	/** The processor's name from /proc/cpuinfo, else the hardware name. */
	public static String getCpuName() {
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
			for (String line; (line = reader.readLine()) != null; ) {
				// The first line that starts with either key wins; "model name : X" gives "X".
				if (line.startsWith("Hardware") || line.startsWith("model name")) {
					return line.substring(line.indexOf(':') + 1).trim();
				}
			}
		} catch (Exception e) {
			// fall back below
		}
		// Reached when no line matches or the file cannot be read.
		return Build.HARDWARE;
	}
}
