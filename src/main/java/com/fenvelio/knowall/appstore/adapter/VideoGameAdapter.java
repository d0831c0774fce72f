/*
 * Shows a list of video game entries and drives each row's action button from shared download and
 * install state. getView inflates or reuses a row, caches its child views in a ViewHolder stored
 * as the row's tag, then calls setItemData. setItemData fills the text and images, then calls
 * commonButtonState. commonButtonState works out an integer flag from ManageService's static
 * installedMap and manageAppList, and setAppFlag turns that flag into the button's enabled state,
 * background and click action. Every click handler first passes the clicked view to
 * MobileDispatcher.monitorListener and only then does its own work.
 */
package com.fenvelio.knowall.appstore.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.fenvelio.knowall.appstore.R;
import com.fenvelio.knowall.appstore.bean.SimpleAppInfo;
import com.fenvelio.knowall.appstore.bean.VideoInfo;
import com.fenvelio.knowall.appstore.dao.DownloadTaskDAO;
import com.fenvelio.knowall.appstore.down.DownloadTask;
import com.fenvelio.knowall.appstore.service.ManageService;
import com.fenvelio.knowall.appstore.ui.activity.GameDetailActivity;
import com.fenvelio.knowall.appstore.util.BitmapHelp;
import com.fenvelio.knowall.appstore.util.CommonUtility;

import java.util.ArrayList;
import java.util.List;

public class VideoGameAdapter extends BaseAdapter {

	/**
	 * Used to inflate rows, read string resources, show toasts, reach the package manager and
	 * start activities.
	 */
	private Context context;
	/**
	 * getView and the row click handler read this list by adapter position, and addList appends to
	 * it, so it must be non-null and accept add once rows are shown.
	 */
	public List<VideoInfo> appList = null;

	public VideoGameAdapter(Context context, List<VideoInfo> appList) {
		this.context = context;
		this.appList = appList;
	}

	private void commonButtonState(ViewHolder holder,
			SimpleAppInfo appInfo, int position) {
		// An empty result from getLocalPkg means the package is not in installedMap, so the flag
		// comes from the first managed entry with the same package name; if none matches, the item
		// keeps the flag it already had.
		if (TextUtils.isEmpty(getLocalPkg(appInfo))) {
			for (int i = 0; i < ManageService.manageAppList.size(); i++) {

				if (appInfo != null
						&& appInfo.getApk() != null
						&& appInfo.getApk().equals(
								ManageService.manageAppList.get(i)
										.getPackageName())) {
					appInfo.setFlag(ManageService.manageAppList
							.get(i).getFlag());
					break;
				}
			}
			setAppFlag(appInfo, holder);
		} else {
			// Installed: an older version takes the managed entry's state, else update; otherwise open
			if (ManageService.installedMap.get(appInfo.getApk()) < appInfo
					.getVersioncode()) {
				// Example: installedMap holds 3 for this package and the item's versioncode is 5,
				// so 3 < 5 gives flag 8; a managed entry for the package then overrides it, so a
				// running download shows its own state instead.
				appInfo.setFlag(8);
				for (int i = 0; i < ManageService.manageAppList.size(); i++) {
					if (appInfo.getApk().equals(ManageService.manageAppList.get(i).getPackageName())) {
						appInfo.setFlag(ManageService.manageAppList.get(i).getFlag());
						break;
					}
				}
			} else
				appInfo.setFlag(4);
			setAppFlag(appInfo, holder);

		}
	}

	private void setAppFlag(final SimpleAppInfo appDetail,
			final ViewHolder viewHolder) {
		// Flag 0 offers a download, 3 an install, 4 an open and 8 an update, each with a click
		// handler; flag 1 and flags 2, 5, 6 and 7 only disable the button with a wait or
		// downloading background. Any other value leaves the button exactly as the recycled row
		// had it.
		switch (appDetail.getFlag()) {
		case 0:
			viewHolder.open_btn.setEnabled(true);
			viewHolder.open_btn
					.setBackgroundResource(R.drawable.down_game_down_selector);
			viewHolder.open_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					List<Object> list = new ArrayList<>();
					list.add(v);
					MobileDispatcher.monitorListener(list,
							"com/fenvelio/knowall/appstore/adapter/VideoGameAdapter$3",
							"onClick", "onClick(Landroid/view/View;)V");

					// A download task is queued only when the package name is present, because
					// addTask is keyed by it; otherwise a toast explains the failure.
					if (!TextUtils.isEmpty(appDetail.getApk()))
						CommonUtility.addTask(appDetail.getDownurl(),
								appDetail.getName(), context,
								appDetail.getSlogourl(), 0, appDetail.getApk(),
								ManageService.downloadMgr);

					else

						CommonUtility.showToast(context,
								context.getString(R.string.down_pkg_null));
				}
			});
			break;
		case 1:
			viewHolder.open_btn.setEnabled(false);
			viewHolder.open_btn
					.setBackgroundResource(R.drawable.down_game_wait);
			break;

		case 2:
			viewHolder.open_btn.setEnabled(false);
			viewHolder.open_btn
					.setBackgroundResource(R.drawable.down_game_downing_selector);
			break;

		case 3:
			viewHolder.open_btn.setEnabled(true);
			viewHolder.open_btn
					.setBackgroundResource(R.drawable.down_game_install_selector);
			viewHolder.open_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					List<Object> list = new ArrayList<>();
					list.add(v);
					MobileDispatcher.monitorListener(list,
							"com/fenvelio/knowall/appstore/adapter/VideoGameAdapter$4",
							"onClick", "onClick(Landroid/view/View;)V");

					// The APK file name is built from the display name, so the install looks for
					// name + ".apk".
					if (!CommonUtility.installApp(context, appDetail.getName()
							+ ".apk")) {
						// On a failed install, every managed entry for the package goes back to
						// flag 0, the button is rebound as a download button, and any stored
						// download tasks for the package are deleted, so the next tap starts a
						// fresh download.
						for (int i = 0; i < ManageService.manageAppList.size(); i++) {

							if (ManageService.manageAppList.get(i)
									.getPackageName()
									.equals(appDetail.getApk()))
								ManageService.manageAppList.get(i).setFlag(0);
						}
						appDetail.setFlag(0);
						setAppFlag(appDetail, viewHolder);
						CommonUtility.showToast(
								context,
								context.getString(R.string.game_install_fail));
						if (ManageService.downloadMgr != null) {
							ArrayList<DownloadTask> resourceList = ManageService.downloadMgr
									.getResourceList();
							int size = resourceList.size();
							for (int i = 0; i < size; i++) {
								DownloadTask task = resourceList.get(i);
								if (appDetail.getApk().equals(
										task.getPackageName()))
									DownloadTaskDAO.getInstance()
											.deleteDownloadTask(task);
							}
						}
					}
				}
			});
			break;

		case 4:
			viewHolder.open_btn.setEnabled(true);
			viewHolder.open_btn
					.setBackgroundResource(R.drawable.down_game_open_selector);
			viewHolder.open_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					List<Object> list = new ArrayList<>();
					list.add(v);
					MobileDispatcher.monitorListener(list,
							"com/fenvelio/knowall/appstore/adapter/VideoGameAdapter$5",
							"onClick", "onClick(Landroid/view/View;)V");
					Intent intent;
					try {
						// Any exception while resolving the launch intent or starting it turns the
						// button back into a download button (flag 0) and shows a toast.
						intent = context.getPackageManager()
								.getLaunchIntentForPackage(
										getLocalPkg(appDetail));
						context.startActivity(intent);

					} catch (Exception e) {
						appDetail.setFlag(0);
						setAppFlag(appDetail, viewHolder);
						CommonUtility.showToast(context,
								context.getString(R.string.game_apen_fail));
					}
				}
			});
			break;

		case 5:
			viewHolder.open_btn.setEnabled(false);
			viewHolder.open_btn
					.setBackgroundResource(R.drawable.down_game_downing_selector);
			break;

		case 6:
			viewHolder.open_btn.setEnabled(false);
			viewHolder.open_btn
					.setBackgroundResource(R.drawable.down_game_downing_selector);
			break;

		case 7:
			viewHolder.open_btn.setEnabled(false);
			viewHolder.open_btn
					.setBackgroundResource(R.drawable.down_game_downing_selector);
			break;

		case 8:
			viewHolder.open_btn.setEnabled(true);

			viewHolder.open_btn
					.setBackgroundResource(R.drawable.down_game_update_selector);

			viewHolder.open_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					List<Object> list = new ArrayList<>();
					list.add(v);
					MobileDispatcher.monitorListener(list,
							"com/fenvelio/knowall/appstore/adapter/VideoGameAdapter$6",
							"onClick", "onClick(Landroid/view/View;)V");
					// Same action as flag 0: the update is queued as a new download task under the
					// same package name.
					if (!TextUtils.isEmpty(appDetail.getApk()))
						CommonUtility.addTask(appDetail.getDownurl(),
								appDetail.getName(), context,
								appDetail.getSlogourl(), 0, appDetail.getApk(),
								ManageService.downloadMgr);
					else
						CommonUtility.showToast(context,
								context.getString(R.string.down_pkg_null));
				}
			});
			break;

		default:
			break;
		}
	}

	private void setItemData(ViewHolder holder, VideoInfo vi, int position,
			ViewGroup parent) {

		// Example: download count "120" and size "35M" show as "120", then the down_num string,
		// then "35M"; an empty size adds nothing after the label.
		holder.app_size.setText(vi.getDownnum()
				+ context.getString(R.string.down_num)
				+ (TextUtils.isEmpty(vi.getSize()) ? "" : vi.getSize()));
		holder.nameTextView.setText(vi.getName());

		BitmapHelp.getBitmapUtils(context, R.drawable.default_icon_bg).display(
				holder.appLogo, vi.getSlogourl());
		
		BitmapHelp.getBitmapUtils(context, R.drawable.big_long_pic_default).display(
				holder.video_iv, vi.getCoverimg());
		
		holder.app_desc.setText(vi.getIntroduction());
		// The button state is recomputed on every bind because recycled rows keep the previous
		// item's flag, background and listener.
		commonButtonState(holder, vi, position);

	}

	/**
	 * A null argument changes nothing and sends no change notification; otherwise each item is
	 * appended in order and the list view is refreshed once.
	 */
	public void addList(List<VideoInfo> appInfos) {
		if (appInfos != null) {
			for (VideoInfo vi : appInfos) {
				appList.add(vi);
			}
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		// A null or empty list both give 0 rows.
		return (appList != null && appList.size() > 0) ? appList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return appList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids are not stable across list changes.
		return position;
	}

	/**
	 * Returns the package name if the app is installed on the device, otherwise an empty string.
	 */
	public String getLocalPkg(SimpleAppInfo appInfo) {

		// installedMap is keyed by package name; commonButtonState reads its value as the
		// installed version code.
		return ((appInfo != null)
				&& (appInfo.getApk() != null) && ManageService.installedMap
				.containsKey(appInfo.getApk())) ? appInfo
				.getApk() : "";
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;

		// The first bind inflates video_item and caches each child view in a ViewHolder set as the
		// row's tag; later binds read the holder back from the tag and skip findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.video_item, null);
			holder.nameTextView = (TextView) convertView
					.findViewById(R.id.app_name);
			holder.app_size = (TextView) convertView.findViewById(R.id.app_size);
			holder.appLogo = (ImageView) convertView
					.findViewById(R.id.app_logo_im);

			holder.open_btn = (TextView) convertView
					.findViewById(R.id.open_btn);
			holder.app_desc = (TextView) convertView
					.findViewById(R.id.app_desc);
			holder.game_item_rl = (RelativeLayout)  convertView
					.findViewById(R.id.game_item_rl);
			holder.video_rl = (RelativeLayout)  convertView
					.findViewById(R.id.video_rl);
			holder.video_iv = (ImageView)  convertView
					.findViewById(R.id.video_iv);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.game_item_rl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<>();
				list.add(v);
				MobileDispatcher.monitorListener(list,
						"com/fenvelio/knowall/appstore/adapter/VideoGameAdapter$1",
						"onClick", "onClick(Landroid/view/View;)V");
				// TODO 视频播放
				
			}
		});
		
		holder.game_item_rl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<>();
				list.add(v);
				MobileDispatcher.monitorListener(list,
						"com/fenvelio/knowall/appstore/adapter/VideoGameAdapter$2",
						"onClick", "onClick(Landroid/view/View;)V");
				// The detail screen receives the item's id, package name and name, looked up by
				// the position captured when this row was bound. Any exception while building or
				// starting the intent is printed and ignored.
				try {
					Intent intent = new Intent();
					intent.setClass(context, GameDetailActivity.class);
					intent.putExtra("gid", appList.get(position).getId());
					intent.putExtra("pkg", appList.get(position).getApk());
					intent.putExtra("appName", appList.get(position).getName());
					context.startActivity(intent);

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		// Listeners are attached before the data is bound, because commonButtonState may replace
		// the action button's listener for this item.
		setItemData(holder, appList.get(position), position, parent);

		return convertView;

	}

	/**
	 * Holds the row's child views so a recycled row can be rebound without looking them up again.
	 */
	class ViewHolder {
		public TextView nameTextView;
		public TextView app_size;
		public ImageView appLogo;
		public TextView open_btn;
		public TextView app_desc;
		public RelativeLayout game_item_rl;
		public RelativeLayout video_rl;
		public ImageView video_iv;
	}

}
