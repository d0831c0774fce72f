/*
 * Lists every managed task taken from DownloadManager.getResourceList and rebuilds the list on
 * every download broadcast while the screen is resumed, so the rows follow the worker's progress.
 * One click handler serves the title and each row's action and delete buttons, and the row buttons
 * carry their task as the view tag. The action button's meaning comes from the flag: 3 installs
 * the downloaded file, 5 or 7 resumes, and any other flag pauses.
 */
package com.fenvelio.knowall.appstore.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvelio.knowall.appstore.R;
import com.fenvelio.knowall.appstore.down.DownloadManager;
import com.fenvelio.knowall.appstore.down.DownloadTask;
import com.fenvelio.knowall.appstore.service.ManageService;
import com.fenvelio.knowall.appstore.util.CommonUtility;
import com.fenvelio.knowall.appstore.util.ImageUtils;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Every download task with its state and progress: pause, resume, install or delete it. */
public class DownloadManagerActivity extends Activity implements View.OnClickListener {
	private final TaskAdapter adapter = new TaskAdapter();

	/**
	 * Any download broadcast rebuilds the list; the intent's extras are not read.
	 */
	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MobileDispatcher.enterActivityLifeCycleMethod(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_download_manager);
		TextView title = (TextView) findViewById(R.id.title_left_tv);
		title.setText(R.string.download_manager_title);
		title.setOnClickListener(this);
		ListView list = (ListView) findViewById(R.id.download_list_lv);
		list.setEmptyView(findViewById(R.id.net_null_rl));
		list.setAdapter(adapter);
		refresh();
		MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onCreate");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while resumed; the refresh that follows makes up for events missed in
		// the background.
		registerReceiver(stateReceiver, new IntentFilter(DownloadManager.ACTION));
		refresh();
	}

	@Override
	protected void onPause() {
		unregisterReceiver(stateReceiver);
		super.onPause();
	}

	private void refresh() {
		// downloadMgr stays null until ManageService.createManager runs, and the list is empty
		// until then.
		adapter.tasks = ManageService.downloadMgr == null ? new ArrayList<DownloadTask>()
				: ManageService.downloadMgr.getResourceList();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		MobileDispatcher.monitorListener(Arrays.<Object>asList(v), "com/fenvelio/knowall/appstore/ui/activity/DownloadManagerActivity", "onClick", "onClick(Landroid/view/View;)V");
		if (v.getId() == R.id.title_left_tv) {
			finish();
			return;
		}
		DownloadTask task = (DownloadTask) v.getTag();
		// Used without a null check: row buttons exist only when refresh found a manager.
		DownloadManager mgr = ManageService.downloadMgr;
		if (v.getId() == R.id.download_delete_bt) {
			mgr.delete(task);
		} else if (task.getFlag() == 3) {
			// The file name is rebuilt from the task name the same way addTask named it.
			if (!CommonUtility.installApp(this, task.getName() + ".apk")) {
				CommonUtility.showToast(this, getString(R.string.game_install_fail));
			}
		} else if (task.getFlag() == 5 || task.getFlag() == 7) {
			mgr.resume(task);
		} else {
			mgr.pause(task);
		}
		// Redraws at once, since the manager's broadcast is posted to the main thread and arrives
		// only after this handler returns.
		refresh();
	}

	private class TaskAdapter extends BaseAdapter {
		List<DownloadTask> tasks = new ArrayList<DownloadTask>();

		@Override
		public int getCount() {
			return tasks.size();
		}

		@Override
		public Object getItem(int position) {
			return tasks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(DownloadManagerActivity.this, R.layout.store_download_item, null);
			}
			DownloadTask task = tasks.get(position);
			int flag = task.getFlag();
			((TextView) convertView.findViewById(R.id.download_name_tv)).setText(task.getName());
			// The flag indexes R.array.download_states directly, so the array needs an entry for
			// each flag 0 to 7.
			String state = getResources().getStringArray(R.array.download_states)[flag];
			if (task.getTotal() > 0 && flag != 3 && flag != 4) {
				// Shown in whole KB, e.g. 1536000 of 3072000 bytes reads 1500K/3000K; left out
				// when the size is unknown or the task is done or installed.
				state += "  " + task.getFinished() / 1024 + "K/" + task.getTotal() / 1024 + "K";
			}
			((TextView) convertView.findViewById(R.id.download_state_tv)).setText(state);
			ProgressBar progress = (ProgressBar) convertView.findViewById(R.id.download_progress_pb);
			progress.setMax(100);
			// Integer percent: 1536000 * 100 / 3072000 = 50; a total of 0 or -1 shows 0.
			progress.setProgress(task.getTotal() > 0 ? (int) (task.getFinished() * 100 / task.getTotal()) : 0);
			ImageUtils.with(DownloadManagerActivity.this).loadImage(task.getIconUrl(),
					(ImageView) convertView.findViewById(R.id.download_icon_iv), R.drawable.default_icon_bg);
			Button action = (Button) convertView.findViewById(R.id.download_action_bt);
			// Hidden for installed (4) and deleted (0).
			action.setVisibility(flag == 4 || flag == 0 ? View.INVISIBLE : View.VISIBLE);
			action.setText(flag == 3 ? R.string.download_install : flag == 5 || flag == 7 ? R.string.download_resume
					: R.string.download_pause);
			// Tags and listeners are set on every bind because convertView is reused across rows.
			action.setTag(task);
			action.setOnClickListener(DownloadManagerActivity.this);
			View delete = convertView.findViewById(R.id.download_delete_bt);
			delete.setTag(task);
			delete.setOnClickListener(DownloadManagerActivity.this);
			return convertView;
		}
	}
}
