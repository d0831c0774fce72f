/*
 * Shows app upgrade information and, on confirmation, starts an APK download through
 * UpgradeManager. show() first decides whether the dialog appears at all, from the force flag, the
 * hint settings and whether it was opened from AboutActivity. onCreate then binds the views, and
 * populateContent lays them out for a forced upgrade, an optional upgrade or no upgrade data. A
 * forced upgrade keeps the dialog open and polls DownloadManager each second for the progress bar;
 * onDetachedFromWindow shuts that scheduler down.
 */
package com.lanvezo.app.dialog;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanvezo.app.R;
import com.lanvezo.app.activity.AboutActivity;
import com.lanvezo.app.bean.Upgrade;
import com.lanvezo.app.bean.UpgradeData;
import com.lanvezo.app.upgrade.UpgradeManager;
import com.lanvezo.app.util.ActivityRouter;
import com.lanvezo.app.util.StringUtil;
import com.lanvezo.app.util.ToastUtil;
import com.lanvezo.app.view.CustomProgressBar;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class UpdateDialog extends Dialog implements View.OnClickListener {		

	private TextView titleView; 	//升级、最新版本
	private TextView versionNameView; 	//最新版本名称
	private ScrollView contentScrollView;	//更新内容
	private LinearLayout contentLayout;	
	private RelativeLayout progressLayout; //进度条 
	private CustomProgressBar progressBar;
	private LinearLayout buttonsLayout;	//button
	private LinearLayout okLayout;	
	private LinearLayout cancelLayout;
	private Button cancelButton;	//取消
	private Button okButton;	//确定
	
	/**
	 * This is set in the constructor when the context is an AboutActivity. show() then displays
	 * the dialog regardless of the hint settings, including when there is no upgrade data.
	 */
	private boolean fromAboutActivity = false;
	
	private UpdateListener listener;	//回调事件

	private Upgrade upgrade;	//版本升级信息
	private Context context;
	private ScheduledExecutorService progressService;	// polls the forced upgrade's download

	/**
	 * onConfirm runs for the OK path and also when a forced download cannot start; onCancelled
	 * runs only from the cancel button.
	 */
	public interface UpdateListener {
		public void onConfirm();
		public void onCancelled();
	}

	public UpdateDialog(Context context, Upgrade upgrade, UpdateListener listener) {
		super(context, R.style.USER_TRANSDIALOG);
		this.listener = listener;
		this.upgrade = upgrade;
		this.context = context;
		
		if (this.context instanceof AboutActivity) {
			fromAboutActivity = true;
		}
	}

	private void bindViews() {
		titleView = (TextView) this.findViewById(R.id.textview_update_title);
		versionNameView = (TextView) this.findViewById(R.id.textview_latest_version_name);
		contentScrollView = (ScrollView) this.findViewById(R.id.scrollview_update_content);
		contentLayout = (LinearLayout) this.findViewById(R.id.layout_update_content);
		progressLayout = (RelativeLayout) this.findViewById(R.id.layout_progress_bar);
		progressBar = (CustomProgressBar) this.findViewById(R.id.progress_bar);
        buttonsLayout = (LinearLayout) this.findViewById(R.id.layout_btns);
        okLayout = (LinearLayout) this.findViewById(R.id.layout_ok);
        cancelLayout = (LinearLayout) this.findViewById(R.id.layout_cancel);
		cancelButton = (Button) this.findViewById(R.id.btn_cancel);	
		okButton = (Button) this.findViewById(R.id.btn_ok);
	}
	
	/**
	 * Reads one download's byte counts from DownloadManager into the progress bar. It is called
	 * once per second by the scheduler that the forced-upgrade OK button starts, which it stops
	 * once the download has succeeded or failed.
	 */
	private void updateProgress(long downloadId) {
		DownloadManager manager = (DownloadManager) this.context
				.getSystemService(Context.DOWNLOAD_SERVICE);
		if (manager != null) {
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(downloadId);
			Cursor cur = manager.query(query);

			String currentString = "0";
			String totalString = "0";
			// If the cursor has no row, both strings stay "0" and the bar gets max 0 and progress
			// 0. With 512 of 2048 bytes done, the bar gets max 2048 and progress 512.
			if (cur.moveToNext()) {
				int currentIndex = cur
						.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
				currentString = cur.getString(currentIndex);
				int totalIndex = cur
						.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
				totalString = cur.getString(totalIndex);
				int status = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_STATUS));
				if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
					// shutdown stops only the later runs; this call still finishes and writes the
					// latest byte counts to the bar.
					progressService.shutdown();
				}
			}
			cur.close();

			progressBar.setMax(Integer.valueOf(totalString));
			progressBar.setProgress(Integer.valueOf(currentString));
		}
	}

	//更新弹窗内容
	private void populateContent() {
		// Starts from the no-data layout: content and progress are hidden, only OK is visible, and
		// both buttons go to onClick. The branches below change only what they need.
		contentScrollView.setVisibility(View.GONE);
		progressLayout.setVisibility(View.GONE);
		this.buttonsLayout.setVisibility(View.VISIBLE);
        this.cancelLayout.setVisibility(View.GONE);
		this.okLayout.setVisibility(View.VISIBLE);

		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		//如果有版本升级更新信息
		if (this.upgrade != null && this.upgrade.getData() != null) {
			contentScrollView.setVisibility(View.VISIBLE);
			// size is 0 when getInfo() is null, so no rows are added; otherwise one inflated cell
			// is added per info string.
			int size = this.upgrade.getData().getInfo() == null ? 0 :
					this.upgrade.getData().getInfo().length;
			
			//动态添加布局
			for (int i = 0; this.upgrade.getData().getInfo() != null
					&& i < size; i++) {
				View view = LayoutInflater.from(this.context).inflate(
						R.layout.cell_update_content, null);
				TextView contentView = (TextView) view.findViewById(R.id.textContent);
				contentView.setText(this.upgrade.getData().getInfo()[i]);
				contentLayout.addView(view);
			}
			
			//设置更新布局高度
			if (size > 3) {									
				int height = ActivityRouter.dip2px(this.context, 200);
		        ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(
		        		LinearLayout.LayoutParams.MATCH_PARENT, height);	       
		        contentScrollView.setLayoutParams(lp);
			}
			
			//最新版本名
			String versionName = this.context.getResources().getString(
					R.string.update_latest_version_name, this.upgrade.getData()
							.getLastestVersion());
			versionNameView.setText(versionName);
			
			
			final String src = this.upgrade.getData().getSrc();
			//是否强制更新
			if (this.upgrade.getData().getForceUpgrade() == 1) {
                this.cancelLayout.setVisibility(View.GONE);
                // Replaces onClick for OK. On an invalid URL, or when startDownload returns -1,
                // the dialog closes and onConfirm is called; otherwise the buttons are swapped for
                // the progress bar and the dialog stays open while the download runs.
                okButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						List<Object> list = new ArrayList<>();
						list.add(v);
						MobileDispatcher.monitorListener(list, "com/lanvezo/app/dialog/UpdateDialog$1", "onClick",
								"onClick(Landroid/view/View;)V");
						if(!UpgradeManager.isValidApkUrl(src)) {
							ToastUtil.show(context, "apk下载路径不合法");
							UpdateDialog.this.dismiss();
							if (listener != null) {
				                listener.onConfirm();
				            }
						} else {
							//开始下载
							final long downloadId = UpgradeManager.startDownload(
									context, src);
							if (downloadId == -1) {
								UpdateDialog.this.dismiss();
								if (listener != null) {
					                listener.onConfirm();
					            }
							} else {
								progressLayout.setVisibility(View.VISIBLE);
								buttonsLayout.setVisibility(View.GONE);

								// Each successful tap creates a new single-thread scheduler,
								// stored in progressService so that updateProgress and
								// onDetachedFromWindow can shut it down. The first poll runs with
								// no delay, then once every second.
								progressService = Executors.
										newSingleThreadScheduledExecutor();
								progressService.scheduleAtFixedRate(new Runnable() {
									public void run() {
										UpdateDialog.this.updateProgress(downloadId);
									}
								}, 0, 1, TimeUnit.SECONDS);
							}
						}
					}
                	
                });
            } else {
                this.cancelLayout.setVisibility(View.VISIBLE);
                // For an optional upgrade, the dialog closes and onConfirm runs before the URL is
                // checked, so the callback fires whether the download starts or is refused with a
                // toast. No progress is shown for this download.
                okButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						List<Object> list = new ArrayList<>();
						list.add(v);
						MobileDispatcher.monitorListener(list, "com/lanvezo/app/dialog/UpdateDialog$2", "onClick",
								"onClick(Landroid/view/View;)V");
						UpdateDialog.this.dismiss();
						if (listener != null) {
			                listener.onConfirm();
			            }
						
						if (!UpgradeManager.isValidApkUrl(src)) {
							ToastUtil.show(context, "apk下载路径不合法");
						} else {
							UpgradeManager.startDownload(context, src);
						}
					}						
                });
            }
		//已是最新版本
		} else {
			// With no upgrade data, the version line shows the installed version from
			// UpgradeManager.getVersion. The title shows the upgrade's error text if it has one,
			// or else the latest-version string.
			versionNameView.setVisibility(View.VISIBLE);
			versionNameView.setText(String.format(
					this.context.getResources().getString(
							R.string.update_latest_version_name),
					UpgradeManager.getVersion()));
			
			String title = this.context.getResources().getString(
					R.string.update_latest_version);
			if (this.upgrade != null && !StringUtil.isEmpty(this.upgrade.getError())) {
				title = this.upgrade.getError();
			}
			titleView.setText(title);

			okButton.setText(this.context.getResources().getString(
					R.string.update_ok2));
		}
	}

	@Override
	public void onClick(View v) {
		List<Object> list = new ArrayList<>();
		list.add(v);
		MobileDispatcher.monitorListener(list, "com/lanvezo/app/dialog/UpdateDialog", "onClick",
				"onClick(Landroid/view/View;)V");
		// Both branches dismiss before the callback, so a listener that opens another dialog does
		// so after this one has started closing.
		if (v == cancelButton) {
            UpdateDialog.this.dismiss();
            if (listener != null) {
                listener.onCancelled();
            }
        } else if (v == okButton) {
            UpdateDialog.this.dismiss();
            if (listener != null) {
                listener.onConfirm();
            }
        }
	}
	
	@Override
	public void onDetachedFromWindow() {
		// The dialog is closed or its screen gone: the progress has nowhere to show.
		if (progressService != null) {
			progressService.shutdown();
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must precede setContentView, and bindViews must precede
		// populateContent, which uses every bound view.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.update_dialog);
        
        this.bindViews();
        this.populateContent();
	}	

	@Override
	public void show() {
		// A forced upgrade is always shown and cannot be cancelled. An optional upgrade is shown
		// from AboutActivity, or elsewhere only when getHint() is 1 and UpgradeManager.isHintDue
		// accepts the hint period; otherwise show() returns without displaying anything. Every
		// display of upgrade data calls recordShowTime first.
		if (this.upgrade != null && this.upgrade.getData() != null) {
			final UpgradeData data = this.upgrade.getData();
			
			//强制更新
			if (data.getForceUpgrade() == 1) {
                setCancelable(false);
                UpgradeManager.recordShowTime();
                super.show();
                
            //推荐更新
            } else {
            	if (this.fromAboutActivity) {
            		setCancelable(true);
                    UpgradeManager.recordShowTime();
                    super.show();
            	} else if (data.getHint() == 1
                        && UpgradeManager.isHintDue(data.getHintPeriod())) {
                    setCancelable(true);
                    UpgradeManager.recordShowTime();
                    super.show();
                }
            }
         //无版本升级信息
		} else {
			// Without upgrade data nothing is recorded, and the dialog appears only when opened
			// from AboutActivity.
			if (this.fromAboutActivity) {
				//从AboutActivity打开时显示当前版本信息
				super.show();
			}
		}
	}
}
