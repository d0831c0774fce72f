/*
 * Owns the process-wide state the store shares: the task list and the installed map are static
 * thread-safe collections read by the receiver, the manager's worker thread and the screens.
 * createManager is synchronized and builds the manager at most once, setting downloadMgr only
 * after load has added the saved tasks. The service itself only triggers that setup and starts
 * RequestScanAppModel.
 */
package com.fenvelio.knowall.appstore.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.fenvelio.knowall.appstore.down.DownloadManager;
import com.fenvelio.knowall.appstore.down.DownloadTask;
import com.fenvelio.knowall.appstore.util.PreferenceUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The store's background service: it holds the download manager with its managed tasks, and the
 * installed packages with their version codes, which every screen reads.
 */
public class ManageService extends Service {
	/** The download manager's live tasks, one per managed package. */
	public static List<DownloadTask> manageAppList = new CopyOnWriteArrayList<DownloadTask>();
	/** Installed package → its versionCode. */
	public static Map<String, Integer> installedMap = new ConcurrentHashMap<String, Integer>();
	public static DownloadManager downloadMgr;

	/** Creates the download manager once, with the saved tasks. */
	public static synchronized DownloadManager createManager(Context context) {
		// Runs on every call, even when the manager already exists.
		PreferenceUtils.getInstance(context);
		if (downloadMgr == null) {
			DownloadManager mgr = new DownloadManager(context);
			mgr.load();
			downloadMgr = mgr;
		}
		return downloadMgr;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		createManager(this);
		RequestScanAppModel.getInstance().start(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service if it is killed; the intent is not
		// read.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// null refuses binding, so clients can only start the service.
		return null;
	}
}
