/*
 * pause, resume and delete change a task's flag under the task's own lock, and the running
 * download re-checks that flag through advance before each new state, so user actions win over the
 * worker. Flags pair with events: 1 waiting, 6 connecting, 2 processing, 3 success, 5 pause, 7
 * failed, 0 delete. The record is saved on add, pause, success and failure, while the bytes on
 * disk are the real progress that load and resume read back.
 */
package com.fenvelio.knowall.appstore.down;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fenvelio.knowall.appstore.dao.DownloadTaskDAO;
import com.fenvelio.knowall.appstore.http.HttpBuilder;
import com.fenvelio.knowall.appstore.http.HttpUtils;
import com.fenvelio.knowall.appstore.service.ManageService;
import com.fenvelio.knowall.appstore.task.DownSuccessDataCollectTask;
import com.fenvelio.knowall.appstore.util.AsyncUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads the store's apks one at a time on a worker thread into apkDir as "<name>.apk". Its live
 * list of tasks is ManageService.manageAppList; each state change sets the task's flag, then goes
 * out as a broadcast (ACTION, sent to this package) that DownChangeReceiver hands to the screens.
 */
public class DownloadManager {
	public static final String ACTION = "com.fenvelio.knowall.appstore.DOWNLOAD_STATE";
	public static final String EXTRA_EVENT = "event";
	public static final String EXTRA_PKG = "pkg";
	public static final String EXTRA_URL = "url";
	public static final String EXTRA_FINISHED = "finished";
	public static final String EXTRA_TOTAL = "total";
	public static final String EXTRA_SPEED = "speed";

	/**
	 * Values of EXTRA_EVENT; DownChangeReceiver maps each one to a single listener method, and
	 * unknown values reach no method.
	 */
	public static final String START = "start", CREATE = "create", WAITING = "waiting", CONNECTING = "connecting",
			PROCESSING = "processing", PAUSE = "pause", SUCCESS = "success", FAILED = "failed", DELETE = "delete";

	/**
	 * Least gap between progress broadcasts, about three per second, and the window over which
	 * speed is measured.
	 */
	private static final long PROGRESS_EVERY_MS = 300;

	private final Context context;
	/**
	 * The same list object as ManageService.manageAppList, so the receiver and the screens see
	 * every add and remove made here.
	 */
	private final List<DownloadTask> tasks = ManageService.manageAppList;
	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * A single thread, so queued downloads run strictly one after another in submit order.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "appstore-download");
		t.setDaemon(true);
		return t;
	});

	public DownloadManager(Context context) {
		// The application context, because ManageService keeps this manager in a static field.
		this.context = context.getApplicationContext();
	}

	public static File apkDir(Context context) {
		// getExternalFilesDir returns null when external storage is unavailable; the internal
		// files directory is used instead.
		File dir = context.getExternalFilesDir("apk");
		if (dir == null) {
			dir = new File(context.getFilesDir(), "apk");
		}
		dir.mkdirs();
		return dir;
	}

	/** Takes in the saved tasks: a complete file is done (3), any other is paused (5). */
	public void load() {
		for (DownloadTask task : DownloadTaskDAO.getInstance().getAllDownloadTasks()) {
			// Skips uuids already listed, so a second load adds no duplicates.
			if (findTaskByUuid(task.getUuid()) != null) {
				continue;
			}
			File file = new File(task.getFilePath());
			// Progress comes from the file, not the record, because bytes are appended between
			// saves; e.g. total 1000 with a 1000-byte file gives flag 3, a 400-byte file gives 5
			// with finished 400, and a total of 0 or -1 always gives 5.
			task.setFinished(file.length());
			task.setFlag(task.getTotal() > 0 && file.length() == task.getTotal() ? 3 : 5);
			tasks.add(task);
		}
	}

	/** A copy: callers may delete while they walk it. */
	public ArrayList<DownloadTask> getResourceList() {
		return new ArrayList<DownloadTask>(tasks);
	}

	public DownloadTask findTaskByUuid(String uuid) {
		for (DownloadTask task : tasks) {
			if (task.getUuid().equals(uuid)) {
				return task;
			}
		}
		return null;
	}

	/** Replaces any task of the same package, saves the new one and queues it. */
	public void addTask(DownloadTask task) {
		// Deletes every earlier task of the same package, file and record included, so at most one
		// task per package remains.
		for (DownloadTask old : getResourceList()) {
			if (old.getPackageName().equals(task.getPackageName())) {
				delete(old);
			}
		}
		task.setFilePath(new File(apkDir(context), task.getName() + ".apk").getPath());
		// Any file already at that path is removed so this download starts at byte 0 rather than
		// resuming it.
		new File(task.getFilePath()).delete();
		tasks.add(task);
		DownloadTaskDAO.getInstance().saveDownloadTask(task);
		// CREATE sets flag 2 and queue sets 1 straight after, so listeners see create and then
		// waiting.
		report(task, CREATE, 2);
		queue(task);
	}

	private void queue(final DownloadTask task) {
		report(task, WAITING, 1);
		worker.execute(new Runnable() {
			@Override
			public void run() {
				download(task);
			}
		});
	}

	/** Pauses a waiting, connecting or running download. */
	public void pause(DownloadTask task) {
		synchronized (task) {
			int flag = task.getFlag();
			// Setting 5 is enough to stop a running download at its next flag check; the partial
			// file stays for resume.
			if (flag == 1 || flag == 2 || flag == 6) {
				report(task, PAUSE, 5);
				DownloadTaskDAO.getInstance().saveDownloadTask(task);
			}
		}
	}

	/** Queues a paused or failed download again; it goes on from the bytes it has. */
	public void resume(DownloadTask task) {
		synchronized (task) {
			// download sends a Range header from the file's length, so the bytes already on disk
			// are kept.
			if (task.getFlag() == 5 || task.getFlag() == 7) {
				queue(task);
			}
		}
	}

	/** Stops the task, removes it and its file and record. */
	public void delete(DownloadTask task) {
		synchronized (task) {
			// Removed first: advance and download test tasks.contains, so a running download stops
			// reporting after this.
			tasks.remove(task);
			new File(task.getFilePath()).delete();
			DownloadTaskDAO.getInstance().deleteDownloadTask(task);
			report(task, DELETE, 0);
		}
	}

	/** Moves a running task to the next state, unless it was paused, re-queued or deleted meanwhile. */
	private boolean advance(DownloadTask task, String event, int flag) {
		synchronized (task) {
			int now = task.getFlag();
			// Only connecting (6) or processing (2) may move on; a pause (5), a new queue (1) or
			// removal makes this false and the caller stops.
			if (!tasks.contains(task) || (now != 2 && now != 6)) {
				return false;
			}
			report(task, event, flag);
			return true;
		}
	}

	private void download(DownloadTask task) {
		synchronized (task) {
			// A task paused or deleted while it waited in the executor is dropped here, since only
			// flag 1 may start.
			if (!tasks.contains(task) || task.getFlag() != 1) {
				return;
			}
			report(task, CONNECTING, 6);
		}
		File file = new File(task.getFilePath());
		// A missing file has length 0, so no Range header is sent.
		long have = file.length();
		HttpURLConnection conn = null;
		try {
			// START carries the URL and no package, so listeners get onDownStart(url).
			post(task, START, null);
			conn = HttpBuilder.openAndConfigConnection(new URL(HttpUtils.serverUrl(task.getUrl())));
			conn.setDoOutput(false);
			if (have > 0) {
				conn.setRequestProperty("Range", "bytes=" + have + "-");
			}
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
				throw new IOException("HTTP " + code);
			}
			// 200 means the server ignored the Range and sends the whole file, so counting
			// restarts at 0 and the file is opened without append; e.g. 400 bytes on disk and a
			// 206 of length 600 give total 1000.
			if (code == HttpURLConnection.HTTP_OK) {
				have = 0;
			}
			long length = conn.getContentLengthLong();
			task.setTotal(length < 0 ? -1 : have + length);
			task.setFinished(have);
			if (!advance(task, PROCESSING, 2)) {
				return;
			}
			long last = System.currentTimeMillis();
			long lastBytes = have;
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file, have > 0)) {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0; ) {
					// Checked on every read, so a pause or re-queue stops the stream within one 8
					// KB buffer, and that buffer is not written.
					if (task.getFlag() != 2) {
						return;
					}
					out.write(buf, 0, n);
					have += n;
					task.setFinished(have);
					long now = System.currentTimeMillis();
					if (now - last >= PROGRESS_EVERY_MS) {
						// Bytes per second over the window, e.g. 96000 bytes in 320 ms give 96000
						// * 1000 / 320 = 300000.
						task.setSpeed((have - lastBytes) * 1000 / (now - last));
						last = now;
						lastBytes = have;
						if (!advance(task, PROCESSING, 2)) {
							return;
						}
					}
				}
			}
			// A stream that ends short of a known total goes to FAILED; the bytes written stay, so
			// resume continues from them.
			if (task.getTotal() > 0 && have < task.getTotal()) {
				throw new IOException("download ended at " + have + " of " + task.getTotal());
			}
			// For an unknown length this records the real size, so load later sees the file as
			// complete.
			task.setTotal(have);
			// A last PROCESSING shows the full count before SUCCESS (3); the && skips success if
			// the task was paused or deleted in between.
			if (advance(task, PROCESSING, 2) && advance(task, SUCCESS, 3)) {
				DownloadTaskDAO.getInstance().saveDownloadTask(task);
				collect(task, "1");
			}
		} catch (Exception e) {
			// Any exception, from a bad URL, an HTTP status or I/O, becomes FAILED (7) unless a
			// pause or delete already moved the task.
			if (advance(task, FAILED, 7)) {
				DownloadTaskDAO.getInstance().saveDownloadTask(task);
				collect(task, "0");
			}
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** Tells the store the download's result, when its URL carries the app's query. */
	private void collect(final DownloadTask task, final String result) {
		if (task.getUrl() == null || !task.getUrl().contains("?")) {
			return;
		}
		// collect is reached on the worker thread; the task is started from the main thread.
		main.post(new Runnable() {
			@Override
			public void run() {
				AsyncUtils.execute(new DownSuccessDataCollectTask(context, null, false, task.getUrl(), result));
			}
		});
	}

	private void report(DownloadTask task, String event, int flag) {
		// The flag is set before the broadcast is built, so a receiver that reads the task sees
		// the new state.
		task.setFlag(flag);
		post(task, event, task.getPackageName());
	}

	private void post(DownloadTask task, String event, String pkg) {
		// Extras are copied now, on the calling thread, so later progress does not change an
		// intent already posted.
		final Intent intent = new Intent(ACTION);
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_EVENT, event);
		intent.putExtra(EXTRA_PKG, pkg);
		intent.putExtra(EXTRA_URL, task.getUrl());
		intent.putExtra(EXTRA_FINISHED, task.getFinished());
		intent.putExtra(EXTRA_TOTAL, task.getTotal());
		intent.putExtra(EXTRA_SPEED, task.getSpeed());
		// Sent from the main thread in posting order, so listeners get events in the order they
		// were reported.
		main.post(new Runnable() {
			@Override
			public void run() {
				context.sendBroadcast(intent);
			}
		});
	}
}
