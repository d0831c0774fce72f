/*
 * Stores each DownloadTask as a JSON string in one SharedPreferences file keyed by its uuid, so
 * saving a task again overwrites its record. All methods synchronize on the single instance. If
 * the preferences file is unavailable, saves and deletes do nothing and the list comes back empty.
 */
package com.fenvelio.knowall.appstore.dao;

import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.fenvelio.knowall.appstore.down.DownloadTask;
import com.fenvelio.knowall.appstore.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/** The download manager's tasks, one record per task uuid, kept across starts. */
public class DownloadTaskDAO {
	private static final String FILE = "appstore_downloads";
	private static final DownloadTaskDAO instance = new DownloadTaskDAO();

	public static DownloadTaskDAO getInstance() {
		return instance;
	}

	public synchronized void saveDownloadTask(DownloadTask task) {
		SharedPreferences sp = PreferenceUtils.prefs(FILE);
		if (sp != null) {
			// commit writes synchronously, so the record is on disk when this call returns.
			sp.edit().putString(task.getUuid(), JSON.toJSONString(task)).commit();
		}
	}

	public synchronized void deleteDownloadTask(DownloadTask task) {
		SharedPreferences sp = PreferenceUtils.prefs(FILE);
		if (sp != null) {
			sp.edit().remove(task.getUuid()).commit();
		}
	}

	public synchronized List<DownloadTask> getAllDownloadTasks() {
		List<DownloadTask> list = new ArrayList<DownloadTask>();
		SharedPreferences sp = PreferenceUtils.prefs(FILE);
		if (sp != null) {
			for (Map.Entry<String, ?> e : sp.getAll().entrySet()) {
				// Every value in the file is treated as a task. String.valueOf turns each stored
				// value back into text before fastjson parses it.
				list.add(JSON.parseObject(String.valueOf(e.getValue()), DownloadTask.class));
			}
			// The preferences map has no order, so tasks are sorted oldest first by created.
			Collections.sort(list, new Comparator<DownloadTask>() {
				@Override
				public int compare(DownloadTask a, DownloadTask b) {
					return Long.compare(a.getCreated(), b.getCreated());
				}
			});
		}
		return list;
	}
}
