/*
 * Shows a flat list of apps, each row with its name, download count and size, icon, intro text and
 * an action button. The button's look and click action come from a numeric flag on the app.
 * commonButtonState sets that flag from two shared ManageService structures: installedMap, which
 * holds installed package names and their version codes, and manageAppList, which holds managed
 * entries with their own flags. setAppFlag then turns the flag into the button's background,
 * enabled state and click handler. Clicking anywhere on a row opens its game detail screen.
 */
package com.fenvelio.knowall.appstore.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.fenvelio.knowall.appstore.R;
import com.fenvelio.knowall.appstore.bean.SimpleAppInfo;
import com.fenvelio.knowall.appstore.dao.DownloadTaskDAO;
import com.fenvelio.knowall.appstore.down.DownloadTask;
import com.fenvelio.knowall.appstore.service.ManageService;
import com.fenvelio.knowall.appstore.ui.activity.GameDetailActivity;
import com.fenvelio.knowall.appstore.util.BitmapHelp;
import com.fenvelio.knowall.appstore.util.CommonUtility;

import java.util.ArrayList;
import java.util.List;

public class ListGameAdapter extends BaseAdapter {
	private Context context;
	/**
	 * addList appends to this list in place, so it must be a mutable list.
	 */
	public List<SimpleAppInfo> appList;

	public ListGameAdapter(Context context, List<SimpleAppInfo> appList) {
		this.context = context;
		this.appList = appList;
	}

	private void commonButtonState(ViewHolder holder, SimpleAppInfo appInfo,
			int position) {
		// An empty result means the package is not in installedMap, or the app or its package name
		// is null.
		String pkg = getLocalPkg(appInfo);
		if (TextUtils.isEmpty(pkg)) {
			// Not installed: the flag is copied from the first manageAppList entry with the same
			// package. With no match, the flag already on appInfo is kept.
			for (int k = 0; k < ManageService.manageAppList.size(); k++) {
				if (appInfo != null
						&& appInfo.getApk() != null
						&& appInfo.getApk().equals(
								ManageService.manageAppList.get(k)
										.getPackageName())) {
					appInfo.setFlag(ManageService.manageAppList.get(k)
							.getFlag());
					break;
				}
			}

			setAppFlag(appInfo, holder);
			return;
		}
		// getLocalPkg already checked that installedMap contains this key.
		int localVerCode = ManageService.installedMap.get(
				appInfo.getApk()).intValue();
		boolean found = false;
		// An older installed version needs an update. For example, local 3 against server 5 with
		// no managed entry gives flag 8, while local 5 against server 5 gives 4.
		if (localVerCode < appInfo.getVersioncode()) {
			for (int k = 0; k < ManageService.manageAppList.size(); k++) {
				if (appInfo != null
						&& appInfo.getApk() != null
						&& appInfo.getApk().equals(
								ManageService.manageAppList.get(k)
										.getPackageName())) {
					found = true;
					appInfo.setFlag(ManageService.manageAppList.get(k)
							.getFlag());
					break;
				}
			}

			if (!found) {
				appInfo.setFlag(8);
			}
		} else {
			appInfo.setFlag(4);
		}
		setAppFlag(appInfo, holder);
	}

	private void setAppFlag(final SimpleAppInfo appDetail,
			final ViewHolder viewHolder) {
		// Flags not handled below leave the button as it was from its previous binding.
		switch (appDetail.getFlag()) {
		case 0://下载
			viewHolder.open_btn.setEnabled(true);
			viewHolder.open_btn
					.setBackgroundResource(R.drawable.down_game_down_selector);
			viewHolder.open_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					List<Object> monitorArgs = new ArrayList<Object>();
					monitorArgs.add(v);
					MobileDispatcher.monitorListener(monitorArgs,
							"com/fenvelio/knowall/appstore/adapter/ListGameAdapter$2",
							"onClick", "onClick(Landroid/view/View;)V");
					// Flags 0 and 8 both queue a download of the app's file through the shared
					// download manager. An app without a package name only gets a toast.
					if (!TextUtils.isEmpty(appDetail.getApk())) {
						CommonUtility.addTask(appDetail.getDownurl(),
								appDetail.getName(), context,
								appDetail.getSlogourl(), 0, appDetail.getApk(),
								ManageService.downloadMgr);
					} else {
						CommonUtility.showToast(context,
								context.getString(R.string.down_pkg_null));
					}
				}
			});
			break;
		case 3://安装
			viewHolder.open_btn.setEnabled(true);
			viewHolder.open_btn
					.setBackgroundResource(R.drawable.down_game_install_selector);
			viewHolder.open_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					List<Object> monitorArgs = new ArrayList<Object>();
					monitorArgs.add(v);
					MobileDispatcher.monitorListener(monitorArgs,
							"com/fenvelio/knowall/appstore/adapter/ListGameAdapter$3",
							"onClick", "onClick(Landroid/view/View;)V");
					// Installs from a file named after the app, not after its package.
					boolean installed = CommonUtility.installApp(context,
							appDetail.getName() + ".apk");
					if (!installed) {

						// On failure the flag goes back to 0 in the shared list and on this app,
						// and the button is rebound at once so it offers a download again.
						for (int i = 0; i < ManageService.manageAppList.size(); i++) {
							if (ManageService.manageAppList.get(i).getPackageName()
									.equals(appDetail.getApk())) {
								ManageService.manageAppList.get(i).setFlag(0);
							}

						}
						appDetail.setFlag(0);
						setAppFlag(appDetail, viewHolder);
						CommonUtility.showToast(context,
								context.getString(R.string.game_install_fail));

						// Also removes stored download tasks for this package.
						if (ManageService.downloadMgr != null) {
							ArrayList<DownloadTask> taskList = ManageService.downloadMgr
									.getResourceList();
							int length = taskList.size();
							int i = 0;
							while (i < length) {
								DownloadTask task = taskList.get(i);
								if (appDetail.getApk().equals(task.getPackageName())) {
									DownloadTaskDAO.getInstance().deleteDownloadTask(
											task);
								}
								i = i + 1;
							}
						}
					}
				}
			});

			break;
		case 4://打开
			viewHolder.open_btn.setEnabled(true);
			viewHolder.open_btn
					.setBackgroundResource(R.drawable.down_game_open_selector);
			viewHolder.open_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					List<Object> monitorArgs = new ArrayList<Object>();
					monitorArgs.add(v);
					MobileDispatcher.monitorListener(monitorArgs,
							"com/fenvelio/knowall/appstore/adapter/ListGameAdapter$4",
							"onClick", "onClick(Landroid/view/View;)V");
					try {
						Intent intent = context
								.getPackageManager()
								.getLaunchIntentForPackage(
										getLocalPkg(appDetail));
						context.startActivity(intent);
					} catch (Exception e) {
						// If launching throws, the button falls back to offering a download.
						appDetail.setFlag(0);
						setAppFlag(appDetail, viewHolder);
						CommonUtility.showToast(context,
								context.getString(R.string.game_apen_fail));
					}
				}
			});
			break;
		case 8://更新
			viewHolder.open_btn.setEnabled(true);
			viewHolder.open_btn
					.setBackgroundResource(R.drawable.down_game_update_selector);
			viewHolder.open_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					List<Object> monitorArgs = new ArrayList<Object>();
					monitorArgs.add(v);
					MobileDispatcher.monitorListener(monitorArgs,
							"com/fenvelio/knowall/appstore/adapter/ListGameAdapter$5",
							"onClick", "onClick(Landroid/view/View;)V");
					if (!TextUtils.isEmpty(appDetail.getApk())) {
						CommonUtility.addTask(appDetail.getDownurl(),
								appDetail.getName(), context,
								appDetail.getSlogourl(), 0, appDetail.getApk(),
								ManageService.downloadMgr);
					} else {
						CommonUtility.showToast(context,
								context.getString(R.string.down_pkg_null));
					}
				}
			});
			break;
		// Flags 1, 2, 5, 6 and 7 only disable the button and set its background, with no new click
		// handler.
		case 2:
			viewHolder.open_btn.setEnabled(false);
			viewHolder.open_btn
					.setBackgroundResource(R.drawable.down_game_downing_selector);
			break;
		case 1://等待
			viewHolder.open_btn.setEnabled(false);
			viewHolder.open_btn
					.setBackgroundResource(R.drawable.down_game_wait);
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
		}
	}

	private void setItemData(ViewHolder holder, SimpleAppInfo appInfo,
			int position, ViewGroup viewGroup) {
		// Joins the download count, the down_num string and the size, leaving the size out when it
		// is empty.
		holder.app_size
				.setText(appInfo.getDownnum()
						+ context.getString(R.string.down_num)
						+ (TextUtils.isEmpty(appInfo.getSize()) ? "" : appInfo
								.getSize()));

		holder.nameTextView.setText(appInfo.getName());

		BitmapHelp.getBitmapUtils(context, R.drawable.default_icon_bg)
				.display(holder.appLogo, appInfo.getSlogourl());
		holder.app_desc.setText(appInfo.getIntroduction());
		// Runs last because it reads the shared install and download state each time the row is
		// bound.
		commonButtonState(holder, appInfo, position);

	}

	/**
	 * Appends to the current list instead of replacing it. A null list is ignored.
	 */
	public void addList(List<SimpleAppInfo> list) {
		if (list != null) {
			for (SimpleAppInfo app : list) {
				appList.add(app);
			}
			notifyDataSetChanged();
		}
	}

	public int getCount() {
		// Reports zero rows for a null or empty list.
		return (appList != null && appList.size() > 0) ? appList.size() : 0;
	}

	public Object getItem(int position) {
		return appList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns the package name only when installedMap has it, otherwise an empty string. It never
	 * returns null.
	 */
	public String getLocalPkg(SimpleAppInfo appInfo) {
		return appInfo != null
				&& appInfo.getApk() != null
				&& ManageService.installedMap.containsKey(appInfo
						.getApk()) ? appInfo.getApk() : "";
	}

	public View getView(final int position, View convertView,
			ViewGroup viewGroup) {
		ViewHolder holder = null;

		// Inflates and looks up the child views only for a fresh row. A recycled row reuses the
		// holder stored in its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.game_item, null);
			holder.nameTextView = (TextView) convertView
					.findViewById(R.id.app_name);
			holder.app_size = (TextView) convertView
					.findViewById(R.id.app_size);
			holder.appLogo = (ImageView) convertView
					.findViewById(R.id.app_logo_im);
			holder.open_btn = (TextView) convertView
					.findViewById(R.id.open_btn);
			holder.app_desc = (TextView) convertView
					.findViewById(R.id.app_desc);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Rebound on every bind so the captured position matches this row. Any exception while
		// starting the detail screen is only printed.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> monitorArgs = new ArrayList<Object>();
				monitorArgs.add(v);
				MobileDispatcher.monitorListener(monitorArgs,
						"com/fenvelio/knowall/appstore/adapter/ListGameAdapter$1",
						"onClick", "onClick(Landroid/view/View;)V");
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
		setItemData(holder, appList.get(position), position, viewGroup);
		return convertView;
	}

	/**
	 * Caches the row's child views so getView looks them up only once per inflated view.
	 */
	class ViewHolder {
		public TextView app_desc;
		public TextView app_size;
		public ImageView appLogo;
		public TextView nameTextView;
		public TextView open_btn;
	}
}
