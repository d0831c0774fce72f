/*
 * Static helpers the store screens share: dp conversion, toasts, a loading dialog, the network
 * check, and the download path. addTask queues an apk with a DownloadManager, making one and
 * starting ManageService when none is passed. installApp later looks for the finished file in the
 * manager's apk folder and hands it to the system installer.
 */
package com.fenvelio.knowall.appstore.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.Toast;

import com.fenvelio.knowall.appstore.custom.LoadingDialog;
import com.fenvelio.knowall.appstore.down.DownloadManager;
import com.fenvelio.knowall.appstore.down.DownloadTask;
import com.fenvelio.knowall.appstore.service.ManageService;

import java.io.File;

public class CommonUtility {

	public static int dip2px(Context context, int dp) {
		// Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 +
		// 0.5 = 5.0, so 5 instead of 4.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** A short toast; nothing without a context. */
	public static void showToast(Context context, String msg) {
		if (context != null) {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Queues the download of an app's apk, as "<name>.apk", replacing an older task of the same
	 * package. Without a manager yet (the service not created), it makes one and starts the service.
	 */
	public static DownloadTask addTask(String downurl, String name, Context context, String iconUrl, int type,
			String apk, DownloadManager manager) {
		// A manager made here serves only this task; the caller gets back the task, not the
		// manager.
		if (manager == null) {
			manager = ManageService.createManager(context);
			context.startService(new Intent(context, ManageService.class));
		}
		DownloadTask task = new DownloadTask(downurl, name, iconUrl, type, apk);
		manager.addTask(task);
		return task;
	}

	/** Hands the downloaded apk to the system installer; false when the file is missing or that fails. */
	public static boolean installApp(Context context, String fileName) {
		try {
			File file = new File(DownloadManager.apkDir(context), fileName);
			// A directory of that name also gives false.
			if (!file.isFile()) {
				return false;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			// Required because the context may not be an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		if (context == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service and no active network both count as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static LoadingDialog showLoadingDialog(Context context, String msg, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		LoadingDialog dialog = new LoadingDialog(context, msg);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		dialog.show();
		return dialog;
	}
}
