/*
 * Drives a live TV channel screen: it reads a program id from the launching intent, requests the
 * channel detail in the background, starts the live stream and fills a three-day schedule pager
 * whose entries can be tapped to return to live or play a replay. onCreate builds the views, then
 * the player listeners, then the pages, and only then calls loadProgram, which issues the detail
 * request either directly or after a push confirmation alert. taskWorking and taskComplete
 * dispatch on myTaskParams[0] by comparing it with the same URL strings passed to getContent, and
 * a detail response flows into handleDetailData, which sets source, starts the player and loads
 * the visible day. The playback methods share source, firstLoad, isFirstLoad, pendingState (the
 * retry counter), currentPage and detailLoadFailed.
 */
package com.lanvezo.app.activity;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;

import com.lanvezo.app.R;
import com.lanvezo.app.adapter.ScheduleAdapter;
import com.lanvezo.app.bean.TaskResult;
import com.lanvezo.app.dialog.LoadingDialogHelper;
import com.lanvezo.app.dialog.OkCancelListener;
import com.lanvezo.app.dialog.VideoAlertHelper;
import com.lanvezo.app.task.TaskExecutor;
import com.lanvezo.app.stats.ProgramStats;
import com.lanvezo.app.request.FeedbackOptionsTask;
import com.lanvezo.app.request.FeedbackTask;
import com.lanvezo.app.task.ProgramDetailTask;
import com.lanvezo.app.upgrade.UpgradeManager;
import com.lanvezo.app.user.UserSession;
import com.lanvezo.app.util.Logger;
import com.lanvezo.app.util.SharedData;
import com.lanvezo.app.util.StringUtil;
import com.lanvezo.app.util.TaskListener;
import com.lanvezo.app.util.ToastUtil;
import com.lanvezo.app.view.CustomListView;
import com.lanvezo.app.view.CustomListViewListener;
import com.lanvezo.dlna.controller.DlnaController;
import com.lanvezo.player.BasePlayerActivity;
import com.lanvezo.player.PlayerEventListener;
import com.lanvezo.player.PlayerStreamMode;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.fasterxml.jackson.databind.JsonNode;

import io.vov.vitamio.widget.VideoView;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class ZhiboDetailActivity extends BasePlayerActivity implements ScheduleAdapter.OnCellSelectedListener, TaskListener, CustomListViewListener{

	@SuppressWarnings("unused")
	private final String TAG = "ZhiboDetailActivity";

	/**
	 * Root of the activity layout; the base class binds its player controls under it in
	 * startProgressTimer.
	 */
	private View rootLayout;

	private View contentView;
	/**
	 * Holds the three day tabs; stays hidden until handleDetailData receives at least three days.
	 */
	private View tabView;
	
	private Button tabButton1;
	private Button tabButton2;
	private Button tabButton3;

	private ViewPager viewPager;
	/**
	 * Three inflated schedule pages; index i matches tab button i+1 and entry i of tvDays, and
	 * index 2 is today.
	 */
	private List<View> pageViews;
	/**
	 * Index of the visible page, also used to pick the tvDays entry that is loaded into
	 * pageAdapter.
	 */
	private int currentPage = 0;

	/**
	 * One adapter shared by all three pages: it is re-attached to the visible page's list on each
	 * page change, so it only ever holds one day's list plus the selected cell.
	 */
	private ScheduleAdapter pageAdapter;

	/**
	 * List of the visible page; replaced whenever the pager moves to another page.
	 */
	private CustomListView listView;

	private int programId;
	/**
	 * Set when a detail request returns no data node; the play buttons then re-request the detail
	 * instead of playing.
	 */
	private boolean detailLoadFailed = false;

	/**
	 * Chooses videoView.init over videoView.next in handleDetailData; loadProgram sets it and the
	 * first successful start or a return-to-live tap clears it.
	 */
	private boolean firstLoad = true;

	/**
	 * The "tvs" array from the detail response; entry i supplies page i's "day" label and "list".
	 */
	private JsonNode tvDays;
	private String programName;
	// 登录及新疆页面的请求码
	private final int REQUEST_LOGIN = 1, REQUEST_XINJIANG = 2;
	/**
	 * Registered in loadProgram and unregistered in onDestroy only if it was created.
	 */
	private FinishReceiver finishReceiver;
	
	/**
	 * Created only when the intent carries a non-zero id, so every use checks it for null.
	 */
	private DlnaController dlnaManager;

	/**
	 * Stores the id read by taskWorking and registers this activity as the async listener before
	 * toggleOrientation issues the detail request, then registers the finish receiver.
	 */
	private void loadProgram(int pid) {
		programId = pid;
		firstLoad = true; // 重置
		setAsyncListener(this);
		ProgramStats.trackProgram(context, String.valueOf(programId));
		toggleOrientation();
		super.setNotPermitVisible(false);
		registerFinishReceiver();
	}

	/**
	 * Works in three stages: check the response, start playback from "playurl", then fill the tabs
	 * and the current page from "tvs". Jackson's findValue searches nested nodes too, and a
	 * missing "code" makes asInt throw, leaving code at -1 and taking the failure branch. A
	 * missing "error" also throws, but only after code is set, so {"code":0,"data":{...}} with no
	 * "error" still counts as success.
	 */
	private void handleDetailData(JsonNode jnode) {
		JsonNode data = null;
		int code = -1;
		String msg;
		try {
			data = jnode.findValue("data");
			code = jnode.findValue("code").asInt();
			msg = jnode.findValue("error").asText("接口错误");
		} catch (Exception e) {
			msg = "接口错误,解析异常";
		}
		/** 正确返回code=0，data不为空，错误有时会返回code！=0,有时code=0,但data=null **/
		if (code == 0 && data != null) {
			super.showVipTip(false, code);
		} else {
			// On failure the tabs read N/A, the schedule is cleared, the VIP tip shows the code
			// and message, and the method returns before touching the player or the schedule.
			tabButton1.setText("N/A");
			tabButton2.setText("N/A");
			tabButton3.setText("N/A");
			pageAdapter.setData(null, 0, null);
			showVipTip(true, code, msg);
			ProgramStats.trackError(code);
			return;
		}

		try {
			// A parse error here sets source to null, so the finally block below shows the
			// not-permitted view rather than playing.
			source = data.findValue("playurl") == null ? null : data.findValue("playurl").asText();
			programName = data.findValue("name") == null ? "" : data.findValue("name").asText();
			progNameText.setText(programName);
		} catch (Exception e) {
			e.printStackTrace();
			source = null;
		} finally {
			// Runs even after an exception, so the play decision depends only on source: non-empty
			// starts LIVE mode, empty shows the not-permitted view.
			if (!StringUtil.isEmpty(source)) {
				super.setNotPermitVisible(false);
				setStreamMode(PlayerStreamMode.LIVE);
				// The first response initialises the player and later ones switch its stream with
				// next. Resetting pendingState to 0 gives onError a fresh budget of three retries,
				// and clearing isFirstLoad stops retryPlayback from restarting the stream again.
				if (firstLoad) {
					pendingState = 0;
					isFirstLoad = false;
					videoView.init(this, source, null, null, null, null, true);
					firstLoad = false;
				} else {
					pendingState = 0;
					isFirstLoad = false;
					videoView.next(source, null, null, null, null, true);
				}
				bigPlayView.setVisibility(View.GONE);
				progressView.setVisibility(View.VISIBLE);
			} else {
				super.setNotPermitVisible(true);
			}
		}

		try {
			tvDays = data.findValue("tvs");

			// Needs at least three entries; fewer leaves the tabs hidden and the adapter
			// unchanged. Only the currentPage entry is loaded, and a missing "day" field throws
			// into the catch with the tabs partly set.
			if (tvDays != null && tvDays.isArray() && tvDays.size() >= 3) {
				tabButton1.setText(tvDays.get(0).get("day").asText());
				tabButton2.setText(tvDays.get(1).get("day").asText());
				tabButton3.setText(tvDays.get(2).get("day").asText());
				tabView.setVisibility(View.VISIBLE);
				JsonNode textNode = tvDays.get(currentPage);
				pageAdapter.setData(textNode.findValue("list"), currentPage, pageViews.get(currentPage));
				// Scrolls the freshly loaded list to the tapped or currently airing entry.
				registerNetReceiver();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置VIP按钮，并请求频道详情
	 */
	private void toggleOrientation() {
		// Sends users without a user id to login and others to XinJiangActivity; onActivityResult
		// reloads the detail when either one returns RESULT_OK.
		vipButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<Object>();
				list.add(v);
				// Reports the click to MobileDispatcher with a listener class and method signature
				// before handling it; every click listener below does the same.
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/ZhiboDetailActivity$3", "onClick",
						"onClick(Landroid/view/View;)V");
				if (StringUtil.isEmpty(UserSession.getUserId())) {
					Intent intent = new Intent(ZhiboDetailActivity.this, LoginActivity.class);
					startActivityForResult(intent, REQUEST_LOGIN);
				} else {
					Intent intent = new Intent(ZhiboDetailActivity.this, XinJiangActivity.class);
					startActivityForResult(intent, REQUEST_XINJIANG);
				}
			}
		});
		LoadingDialogHelper.showLoading(context, false);
		// Issues the detail request behind a loading dialog; taskComplete dismisses the dialog.
		getContent("https://api.example/video/tv_detail?app=android");
	}
	
	/**
	 * Clears all three tabs, then highlights one; a value outside 0 to 2 leaves none highlighted.
	 */
	private void updateTabSelection(int selected) {
		tabButton1.setSelected(false);
		tabButton2.setSelected(false);
		tabButton3.setSelected(false);
		switch (selected) {
		case 0:
			tabButton1.setSelected(true);
			break;
		case 1:
			tabButton2.setSelected(true);
			break;
		case 2:
			tabButton3.setSelected(true);
			break;
		}
	}
	
	/*
	 * 初始化界面控件和日期标签
	 */
	private void startProgressTimer() {
		// Finds the layout views and wires the tabs. onCreate calls this before
		// unregisterNetReceiver and stopProgressTimer, which use viewPager and the player views.
		rootLayout = findViewById(R.id.zhibo_detail_root_layout);
		contentView = rootLayout.findViewById(R.id.content_v);
		tabView = contentView.findViewById(R.id.tabview);
		viewPager = (ViewPager) contentView.findViewById(R.id.viewPager);

		tabButton1 = (Button) tabView.findViewById(R.id.tabbtn1);
		tabButton2 = (Button) tabView.findViewById(R.id.tabbtn2);
		tabButton3 = (Button) tabView.findViewById(R.id.tabbtn3);
		tabView.setVisibility(View.GONE);
		
		tabButton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<Object>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/ZhiboDetailActivity$4", "onClick",
						"onClick(Landroid/view/View;)V");
				// Tabs only move the pager; MyOnPageChangeListener loads the day, and the guard
				// skips a move to the page already shown.
				if (currentPage != 0)
					viewPager.setCurrentItem(0, true);
			}
		});
		tabButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<Object>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/ZhiboDetailActivity$5", "onClick",
						"onClick(Landroid/view/View;)V");
				if (currentPage != 1)
					viewPager.setCurrentItem(1, true);
			}
		});
		tabButton3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<Object>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/ZhiboDetailActivity$6", "onClick",
						"onClick(Landroid/view/View;)V");
				if (currentPage != 2)
					viewPager.setCurrentItem(2, true);
			}
		});

		bindViews(rootLayout);// 父类

		// This replaces the layout set in onCreate. The error button is looked up afterwards, so
		// it must sit inside contentView.
		setContentView(contentView);
		// 报错按钮，获取反馈选项
		Button errorBtn = (Button) findViewById(R.id.btn_error);
		// Requests the feedback options; taskComplete shows them in a dialog.
		errorBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				List<Object> list = new ArrayList<Object>();
				list.add(view);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/ZhiboDetailActivity$7", "onClick",
						"onClick(Landroid/view/View;)V");
				getContent("https://api.example/feedback/options");
			}
		});
	}

	// 创建三天的节目单页面，默认显示今天
	private void stopProgressTimer() {
		// Inflates three identical schedule pages, shows today's, and binds the shared adapter to
		// that page's list.
		pageViews = new ArrayList<View>();
		LayoutInflater inflater = getLayoutInflater();
		pageViews.add(inflater.inflate(R.layout.zb_detail_page, null));
		pageViews.add(inflater.inflate(R.layout.zb_detail_page, null));
		pageViews.add(inflater.inflate(R.layout.zb_detail_page, null));

		viewPager.setAdapter(new MyPagerAdapter(pageViews));
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());

		currentPage = 2; // 初始化，显示今天的直播节目
		// currentPage is set before this call, so if the already attached page listener reports
		// the selection it finds no change and does not rebind a list before pageAdapter exists.
		viewPager.setCurrentItem(currentPage);

		listView = (CustomListView) pageViews.get(currentPage).findViewById(R.id.listview);
		listView.setListener(this);
		pageAdapter = new ScheduleAdapter(this);
		pageAdapter.setSelectionListener(this);

		listView.setAdapter(pageAdapter);

		updateTabSelection(currentPage);
	}

	/**
	 * 滑动到当前播放或者上一次播放周期的节目
	 */
	private void registerNetReceiver() {
		// selection[0][0] is the cell and selection[0][1] is the page, matching the (cellPos,
		// indexPos) pair in onCellSelected. Both values at 0 or above mean something was tapped.
		int[][] selection = pageAdapter.getSelection();

		// 滑动到点击时播放的item
		if (selection[0][0] >= 0 && selection[0][1] >= 0) {
			// A tapped cell is scrolled to only when its page is the one now shown; on other pages
			// the list keeps its position.
			if (selection[0][1] == currentPage) {
				listView.setSelection(selection[0][0]);
			}

		}
		else {
			pageAdapter.getLiveIndex();
			JsonNode list = pageAdapter.getData();
			// Without a tapped cell, only today's page (index 2) scrolls to the first entry whose
			// isNow is 1; for isNow values 0,0,1,0 the list moves to position 2.
			if (currentPage == 2 && list != null) {
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).get("isNow").asInt() == 1) {
						listView.setSelection(i);
						break;
					}
				}
			}
		}
	}

	// 设置播放器事件和播放按钮
	private void unregisterNetReceiver() {
		// Sets up the base controls, the player event listener and the play buttons, then syncs
		// the play button's state.
		super.setupControls();
		videoView.setPlayerEventListner(new PlayerEventListener() {

			@Override
			public void onCompletion(VideoView mp) {
				// On completion the big play overlay returns, the seek bar resets to 0 and full
				// screen is left.
				bigPlayView.setVisibility(View.VISIBLE);
				progressView.setVisibility(View.GONE);
				seekBar.setProgress(0);
				exitFullScreen();
			}

			@Override
			public void onBufferingStart(VideoView mp) {
				progressView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPrepared(VideoView mp) {
			}

			@Override
			public void onBufferingEnd(VideoView mp) {
				progressView.setVisibility(View.GONE);
			}

			@Override
			public void onTap(VideoView mp) {
				// A tap first dismisses the first-play gesture hint and stores the current version
				// under FIRST_MOVIE_HINT, then shows the unlock control when locked, and otherwise
				// shows the control bar only when lastTouchTime is 0.
				if (hintShown) {
					// 第一次播放视频时显示的手势操作提示
					hintLayout.setVisibility(View.GONE);
					hintShown = false;
					SharedData.getInstance().put("FIRST_MOVIE_HINT", UpgradeManager.getVersion());
				} else if (isLocked) {
					setUnlockVisible(true);
				} else {
					if (lastTouchTime == 0) {
						setControlBarVisible(true);
					} else {
						setControlBarVisible(false);
					}
				}
			}

			@Override
			public boolean onInfo(int what, int extra) {
					 // Every info event shows extra as the buffering speed, whatever the value of
					 // what.
					 progressText.setText("缓冲:" + extra + "kB/s");

				return false;
			}

			@Override
			public boolean onError(VideoView view, int what, int extra) {
				// pendingState counts retries of the same source: errors at 0, 1 and 2 each wait
				// 100 ms and reopen it, and the fourth error (pendingState 3) shows the toast.
				// Setting isFirstLoad there lets the next play tap restart the stream through
				// retryPlayback.
				if (pendingState < 3 && !StringUtil.isEmpty(source)) { // 最多重试三次
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (videoView != null) {
						videoView.next(source, null, null, null, null, true);
						bigPlayView.setVisibility(View.GONE);
						progressView.setVisibility(View.VISIBLE);
					}
					pendingState++;
				}
				else {
					ToastUtil.show(context, "网络异常，播放视频失败");
					isFirstLoad = true;
					bigPlayView.setVisibility(View.VISIBLE);
					progressView.setVisibility(View.GONE);
					exitFullScreen();
				}
				return false;
			}
		});

		playPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				List<Object> list = new ArrayList<Object>();
				list.add(view);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/ZhiboDetailActivity$12", "onClick",
						"onClick(Landroid/view/View;)V");
				// Acts only when the detail failed or a source exists. retryPlayback runs first,
				// then a paused, completed or stopped player resumes and sends 60002 to the DLNA
				// handler, while a playing one pauses and sends 60001.
				if (isLocked) {
					setUnlockVisible(true);
				} else {
					if (videoView != null && (detailLoadFailed || !StringUtil.isEmpty(source))) {
						retryPlayback();
						if (videoView.IsPlayerPaused() || videoView.IsPlayerComplete()
								|| videoView.IsPlayerStop()) {
							if (videoView.IsPlayerComplete() || videoView.IsPlayerStop()) {
								progressView.setVisibility(View.VISIBLE);
							}
							resumePlayback();
							if (dlnaManager != null && dlnaManager.getHandler() != null) {
								dlnaManager.getHandler().sendEmptyMessage(60002);
							}
						}
						else {
							videoView.pause();
							if (dlnaManager != null && dlnaManager.getHandler() != null) {
								dlnaManager.getHandler().sendEmptyMessage(60001);
							}
							bigPlayView.setVisibility(View.VISIBLE);
							progressView.setVisibility(View.GONE);
						}
						updatePlayButton();
					}
				}
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				List<Object> list = new ArrayList<Object>();
				list.add(view);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/ZhiboDetailActivity$13", "onClick",
						"onClick(Landroid/view/View;)V");
			}
		});

		bigPlayView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				List<Object> list = new ArrayList<Object>();
				list.add(view);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/ZhiboDetailActivity$14", "onClick",
						"onClick(Landroid/view/View;)V");
				// Same checks as the play/pause button, but it only resumes and never pauses.
				if (isLocked) {
					setUnlockVisible(true);
				} else {
					if (videoView != null && (detailLoadFailed || !StringUtil.isEmpty(source))) {
						retryPlayback();
						if (videoView.IsPlayerPaused() || videoView.IsPlayerComplete()
								|| videoView.IsPlayerStop()) {
							resumePlayback();
						}
						updatePlayButton();
					}
				}
			}
		});

		updatePlayButton();
	}
	
	/**
	 * 详情加载失败时重新请求，播放出错后重新播放
	 */
	private void retryPlayback() {
		// A failed detail is requested again. Otherwise, when isFirstLoad is set (after retries
		// run out), the source restarts with a fresh retry budget or an empty source shows a
		// toast, and when isFirstLoad is clear nothing happens, so the caller's resume or pause
		// takes effect.
		if (detailLoadFailed) {
			bigPlayView.setVisibility(View.GONE);
			progressView.setVisibility(View.VISIBLE);
			getContent("https://api.example/video/tv_detail?app=android");
		} else {
			if (isFirstLoad) {
				if (!StringUtil.isEmpty(source)) {
					bigPlayView.setVisibility(View.GONE);
					progressView.setVisibility(View.VISIBLE);
					pendingState = 0;
					isFirstLoad = false;
					videoView.next(source, null, null, null, null, true);
				} else {
					ToastUtil.show(context, "视频播放地址为空");
				}
			}

		}
	}

	/*
	 * 注册关闭当前界面的广播
	 */
	private void registerFinishReceiver() {
		// Any broadcast with this action string closes the screen.
		finishReceiver = new FinishReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("PushZhiboDetailBroadcastAction");
		registerReceiver(finishReceiver, intentFilter);
	}

	/*
	 * 定义内部广播接收器
	 */
	class FinishReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			ZhiboDetailActivity.this.finish();
		}
	}

	/**
	 * 点击节目单条目：回到直播或播放回看
	 */
	@Override
	public void onCellSelected(int cellPos, int indexPos) {
		// Handles three cases. The cell already selected only shows a toast. Today's live cell
		// marks the selection, clears firstLoad and re-requests the detail so the live URL is
		// switched in with next. Any other cell plays its own "playurl" in REPLAY mode; without
		// one the not-permitted view shows and the selection stays unchanged.
		if (videoView != null) {
			Logger.debug("ZhiboDetailActivity", "cellClick cellpos:" + cellPos + " indexPos:" + indexPos);
			int[][] selection = pageAdapter.getSelection();
			if (selection != null && selection[0][0] == cellPos && selection[0][1] == indexPos) {
				ToastUtil.show(context, "正在播放当前节目");
			} else if (indexPos == 2 && cellPos == pageAdapter.getLiveIndex()) {
				firstLoad = false;
				pageAdapter.setSelection(cellPos, indexPos);
				getContent("https://api.example/video/tv_detail?app=android");
			} else {
				setStreamMode(PlayerStreamMode.REPLAY);
				JsonNode node = pageAdapter.getNode(cellPos);
				String playurl = node.findValue("playurl") == null ? null : node.findValue("playurl").asText();
				if (!StringUtil.isEmpty(playurl)) {
					super.setNotPermitVisible(false);
					source = playurl;
					progressView.setVisibility(View.VISIBLE);
					pageAdapter.setSelection(cellPos, indexPos);
					// Stops the current stream and resets the retry budget before opening the
					// replay URL.
					videoView.stop();
					pendingState = 0;
					isFirstLoad = false;
					videoView.next(source, null, null, null, null, true);
				} else {
					super.setNotPermitVisible(true);
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// The receiver exists only if loadProgram ran; a zero id or a cancelled push alert never
		// registers it.
		if (finishReceiver != null) {
			unregisterReceiver(finishReceiver);
		}
		if (dlnaManager != null) {
			dlnaManager.stopPlayback();
		}
		super.onDestroy();
	}

	/**
	 * Outcome of the latest request: taskWorking creates and fills it through
	 * TaskExecutor.execute, and taskComplete passes it to handleResult.
	 */
	private TaskResult taskResult = null;

	@Override
	public String taskWorking(String[] myTaskParams) {
		String error = null;
		if (myTaskParams[0].equals("https://api.example/video/tv_detail?app=android")) {
			ProgramDetailTask dtask = new ProgramDetailTask(context);
			dtask.setProgramId(String.valueOf(programId));
			taskResult = new TaskResult();
			error = TaskExecutor.execute(context, dtask, taskResult);
		} else if (myTaskParams[0].equals("https://api.example/feedback/options")) {
			FeedbackOptionsTask fotask = new FeedbackOptionsTask(context);
			taskResult = new TaskResult();
			error = TaskExecutor.execute(context, fotask, taskResult);
		} else if (myTaskParams[0].equals("https://api.example/feedback")) {
			FeedbackTask ftask = new FeedbackTask(context);
			ftask.setParams((String) null, myTaskParams[1]);
			ftask.setParams(String.valueOf(programId), "直播", source);
			taskResult = new TaskResult();
			error = TaskExecutor.execute(context, ftask, taskResult);
		}
		return error;
	}

	@Override
	public void taskComplete(String response, String[] myTaskParams) {
		if (myTaskParams[0].equals("https://api.example/video/tv_detail?app=android")) {
			LoadingDialogHelper.dismissLoading();
			// The flag is cleared before the result is handled and set again below if there is no
			// data; doneRefresh ends any pull-to-refresh in progress.
			detailLoadFailed = false;
			listView.doneRefresh();
			TaskExecutor.handleResult(context, response, taskResult, new TaskExecutor.ResultCallback() {

				@Override
				public void dealDataAfterTaskFinished(JsonNode resultNode, JsonNode dataNode) {
					// Without data the big play overlay returns and detailLoadFailed is set, so
					// the next play tap re-requests the detail.
					if (dataNode == null) {
						progressView.setVisibility(View.GONE);
						bigPlayView.setVisibility(View.VISIBLE);
						detailLoadFailed = true;// 网络错误显示重试按钮
						return;
					}

					handleDetailData(dataNode);
				}
			});

		} else if (myTaskParams[0].equals("https://api.example/feedback/options")) {
			LoadingDialogHelper.dismissLoading();
			TaskExecutor.handleResult(context, response, taskResult, new TaskExecutor.ResultCallback() {

				@Override
				public void dealDataAfterTaskFinished(JsonNode resultNode, JsonNode dataNode) {
					if (resultNode == null) {
						return;
					}
					// The options dialog is built from resultNode, not dataNode, with this
					// activity passed to it.
					showOptionsDialog(resultNode, ZhiboDetailActivity.this);
				}
			});
		} else if (myTaskParams[0].equals("https://api.example/feedback")) {
			LoadingDialogHelper.dismissLoading();
			TaskExecutor.handleResult(context, response, taskResult, new TaskExecutor.ResultCallback() {
				@Override
				public void dealDataAfterTaskFinished(JsonNode resultNode, JsonNode dataNode) {
					// The thank-you toast appears only when the feedback response carries data.
					if (dataNode == null) {
						return;
					}
					ToastUtil.show(ZhiboDetailActivity.this, "感谢您的反馈，我们将在第一时间处理此故障，请您稍后再尝试播放。");
				}
			});
		}
	}

	@Override
	public boolean canLoadMore() {
		// Turns off load-more, so onRefreshOrMore only ever sees refreshes.
		return false;
	}

	@Override
	public boolean onRefreshOrMore(AbsListView view, boolean isRefresh) {
		// A pull-to-refresh (true; canLoadMore is false) reloads the channel detail.
		if (isRefresh) { // 更新
			LoadingDialogHelper.showLoading(context, false);
			getContent("https://api.example/video/tv_detail?app=android");
		}
		return false;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Both the login and the XinJiang screens reload the detail behind a loading dialog on
		// RESULT_OK; any other result is ignored.
		case REQUEST_LOGIN: // 登录成功返回
			if (resultCode == RESULT_OK) {
				LoadingDialogHelper.showLoading(context, false);
				getContent("https://api.example/video/tv_detail?app=android");
			}
			break;
		case REQUEST_XINJIANG:
			if (resultCode == RESULT_OK) {
				LoadingDialogHelper.showLoading(context, false);
				getContent("https://api.example/video/tv_detail?app=android");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Moves the viewPager held by the activity field to the selected position.
	 */
	public class TabViewChangeListener implements ViewPager.OnPageChangeListener {

		ZhiboDetailActivity activity;

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			Logger.debug("TabViewChangeListener", "" + position);
			activity.viewPager.setCurrentItem(position, true);
		}
	}

	/**
	 * Moves the list, the shared adapter and the tab highlight to the newly shown page.
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			Logger.debug("MyOnPageChangeListener", "" + position);

			if (currentPage != position) {
				currentPage = position;
				// Rebinds the listener and the shared adapter to the new page's list. The day's
				// data, the scroll position and the tab highlight follow only once tvDays holds at
				// least three entries.
				listView = (CustomListView) pageViews.get(position).findViewById(R.id.listview);
				listView.setListener(ZhiboDetailActivity.this);
				listView.setAdapter(pageAdapter);

				if (tvDays != null && tvDays.size() >= 3) {
					JsonNode textNode = tvDays.get(currentPage);
					pageAdapter.setData(textNode.findValue("list"), currentPage, pageViews.get(currentPage));
					registerNetReceiver();
					updateTabSelection(currentPage);
				}
			}
		}
	}

	/**
	 * Serves the fixed list of pages. instantiateItem returns the page view itself, which is why
	 * isViewFromObject can compare by identity.
	 */
	public class MyPagerAdapter extends PagerAdapter {
		public List<View> views;

		public MyPagerAdapter(List<View> views) {
			this.views = views;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(views.get(position));
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(views.get(position), 0);
			return views.get(position);
		}

		@Override
		public boolean isViewFromObject(View container, Object object) {
			return container == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// Returns no state, so the pager has nothing to restore.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}

	/**
	 * Reads the id, and when it is non-zero builds the DLNA controller, the views, the player
	 * listeners and the pages in that order, then loads the program. A push launch first asks for
	 * confirmation, and cancelling closes the screen.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zhibo_detail);
		context = this;
		int pid = 0;
		boolean fromPush = false;
		try {
			// A missing or non-numeric "tid" makes parseInt throw, giving pid 0; fromPush then
			// stays false because it is read after the parse.
			pid = Integer.parseInt(getIntent().getStringExtra("tid"));
			fromPush = getIntent().getBooleanExtra("jpush", false);
		} catch (Exception e) {
			pid = 0;
		}
		// pid 0 skips building the player and schedule and goes straight to the error dialog.
		if (pid == 0) {
			showPlayError();
		} else {
			dlnaManager = DlnaController.create(this);
			dlnaManager.showDialog();
			// The DLNA controller's handler becomes the base player's event handler, and the play
			// buttons also message it.
			setEventHandler(dlnaManager.getHandler());
			startProgressTimer();
			unregisterNetReceiver();
			stopProgressTimer();
			setStreamMode(PlayerStreamMode.LIVE);
			uiHandler.sendEmptyMessage(102);
			if (fromPush) {
				final int id = pid;
				VideoAlertHelper.showAlert(this, new OkCancelListener() {
					
					@Override
					public void onOk() {
						loadProgram(id);
					}
					
					@Override
					public void onCancel() {
						finish();
					}
				});
			} else {
				loadProgram(pid);
			}
			
			dlnaButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					List<Object> list = new ArrayList<Object>();
					list.add(v);
					MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/ZhiboDetailActivity$2", "onClick",
							"onClick(Landroid/view/View;)V");
					// Casts whatever source currently holds, which is null until a detail response
					// or a replay tap sets it.
					dlnaManager.showRenderers(source);
				}
			});
		}
	}
}
