/*
 * Each of the three static slots holds at most one listener and is read afresh on every event, so
 * setting a slot to null stops its deliveries. A package install records the version code in
 * ManageService.installedMap, marks every managed task of that package with flag 4 and tells the
 * listeners. A removal only drops the map entry, and a download broadcast is decoded by its event
 * name and forwarded unchanged.
 */
package com.fenvelio.knowall.appstore.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenvelio.knowall.appstore.down.DownChangeListener;
import com.fenvelio.knowall.appstore.down.DownloadManager;
import com.fenvelio.knowall.appstore.down.DownloadTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the download manager's events and the system's package installs and removals to the
 * store's screens, through three listener slots.
 */
public class DownChangeReceiver extends BroadcastReceiver {
	public static DownChangeListener listDownListener;
	public static DownChangeListener downListener;
	public static DownChangeListener searchlistDownListener;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			// The data URI of a package broadcast has the form package:<name>, so the
			// scheme-specific part is the package name.
			String pkg = intent.getData().getSchemeSpecificPart();
			try {
				ManageService.installedMap.put(pkg, context.getPackageManager().getPackageInfo(pkg, 0).versionCode);
			} catch (Exception e) {
				// not readable: the screens keep their own idea of the version
			}
			for (DownloadTask task : ManageService.manageAppList) {
				if (pkg.equals(task.getPackageName())) {
					// Only the in-memory flag changes; the task stays in the list, its record is
					// not saved here, and no download event is sent.
					task.setFlag(4);
				}
			}
			for (DownChangeListener l : listeners()) {
				l.onInstallSuccess(pkg);
			}
		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			// Listeners are not told of removals; screens see them the next time they read
			// installedMap.
			ManageService.installedMap.remove(intent.getData().getSchemeSpecificPart());
		} else if (DownloadManager.ACTION.equals(action)) {
			String event = intent.getStringExtra(DownloadManager.EXTRA_EVENT);
			String pkg = intent.getStringExtra(DownloadManager.EXTRA_PKG);
			// Every listener gets every event and has to pick out its own package.
			for (DownChangeListener l : listeners()) {
				dispatch(l, event, pkg, intent);
			}
		}
	}

	private static List<DownChangeListener> listeners() {
		List<DownChangeListener> list = new ArrayList<DownChangeListener>();
		// Builds a fresh list per event from the slots' current values, skipping nulls.
		for (DownChangeListener l : new DownChangeListener[] {listDownListener, downListener, searchlistDownListener}) {
			if (l != null) {
				list.add(l);
			}
		}
		return list;
	}

	private static void dispatch(DownChangeListener l, String event, String pkg, Intent intent) {
		if (DownloadManager.START.equals(event)) {
			// START is posted with no package, so the URL extra is what identifies the download.
			l.onDownStart(intent.getStringExtra(DownloadManager.EXTRA_URL));
		} else if (DownloadManager.CREATE.equals(event)) {
			l.onDownCreate(pkg);
		} else if (DownloadManager.WAITING.equals(event)) {
			l.onDownWaiting(pkg);
		} else if (DownloadManager.CONNECTING.equals(event)) {
			l.onDownConnecting(pkg);
		} else if (DownloadManager.PROCESSING.equals(event)) {
			// Missing extras read as 0.
			l.onDownProcessing(pkg, intent.getLongExtra(DownloadManager.EXTRA_FINISHED, 0),
					intent.getLongExtra(DownloadManager.EXTRA_TOTAL, 0), intent.getLongExtra(DownloadManager.EXTRA_SPEED, 0));
		} else if (DownloadManager.PAUSE.equals(event)) {
			l.onDownPause(pkg);
		} else if (DownloadManager.SUCCESS.equals(event)) {
			l.onDownSuccess(pkg);
		} else if (DownloadManager.FAILED.equals(event)) {
			l.onDownFailed(pkg);
		} else if (DownloadManager.DELETE.equals(event)) {
			l.onDownDelete(pkg);
		}
	}
}
