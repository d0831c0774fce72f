/*
 * Runs a full-screen video player with gesture, key and button controls, plus casting to DLNA
 * devices found on the local network. onCreate reads the intent, builds the DLNA dialog and starts
 * device search, binds and configures the views, then plays a direct URL or fetches a program or
 * live-channel record through taskWorking and taskComplete to get the play URL. A Timer started in
 * onResume posts message codes to PlayerHandler, which refreshes the progress display and hides
 * the controls and overlays about two seconds after they were last shown. Lock, casting, retry and
 * load-error flags are shared by the listeners and decide what each tap, key press and gesture
 * does.
 */
package com.lanvezo.player;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvezo.app.R;
import com.lanvezo.app.activity.BaseActivity;
import com.lanvezo.app.dialog.CustomDialogHelper;
import com.lanvezo.app.user.UserSession;
import com.lanvezo.app.util.ActivityRouter;
import com.lanvezo.app.util.SharedData;
import com.lanvezo.app.util.StringUtil;
import com.lanvezo.app.util.ToastUtil;
import com.lanvezo.app.util.TaskListener;
import com.lanvezo.app.util.HttpUtil;
import com.lanvezo.app.view.VideoViewShell;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.vov.vitamio.widget.VideoView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;

/**
 * 播放器Activity，包含横屏播放器、DLNA投屏、进度控制等功能
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class PlayerActivity extends BaseActivity implements TaskListener {
	// UI控件
	/** 音量/亮度调节蒙层 */
	private View maskView;
	private TextView maskText;
	/** 首次播放引导提示 */
	private RelativeLayout hintLayout;
	/** 控制栏 */
	private RelativeLayout controlBar;
	/** 底部播放条 */
	private RelativeLayout bottomBar;
	private ImageButton playPauseButton;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private android.widget.Button soundButton;
	/**
	 * Created fresh in every onResume and cancelled in onPause, because a cancelled
	 * java.util.Timer cannot schedule tasks again.
	 */
	private java.util.Timer progressTimer;
	private AudioManager audioManager;
	/**
	 * The address actually handed to the player: the intent's url, or the playurl parsed in
	 * taskComplete. Error retries, recovery and casting all reuse it.
	 */
	private String playUrl;

	// 上下文与状态
	private Context context;

	private FrameLayout videoLayout;
	private VideoViewShell videoView;
	private View vlcView;

	/** 底部控制栏显示时间戳，0 表示隐藏 */
	private static long lastControlShowTime = 0;

	/** 音量/亮度浮层显示时间戳，0 表示隐藏 */
	private static long lastOverlayShowTime = 0;

	/** 进度浮层 */
	private View progressView;
	private TextView progressText;
	private ImageView progressImage;

	/** 大播放按钮 */
	private View bigPlayView;

	/** 首次播放全屏引导 */
	private boolean hintShowing = false;

	// 音量
	private int maxVolume = 0;
	/**
	 * Volume saved when the sound button mutes, so the next press restores it; it stays 0 if the
	 * stream was already silent before the first press.
	 */
	private int lastVolume = 0;

	// 播放内容
	/** 1 点播，2 直播 */
	private int contentType = -1;
	/**
	 * Appended to the detail request in taskWorking; onCreate exits early when it is empty and no
	 * direct url was given.
	 */
	private String contentId = null;
	private String url, title;
	/**
	 * Set when the detail request returns an invalid response; the play and big-play buttons then
	 * reload the content instead of resuming.
	 */
	private boolean hasLoadError = false;

	protected View nonextView;

	// 错误恢复
	private int retryCount = 0;
	/**
	 * Set once onError has used up its retries; recoverFromError clears it and reopens playUrl
	 * with a fresh retry count.
	 */
	private boolean playbackFailed = false;
	/**
	 * Position captured in onPause and sought back to in onResume; 0 means no seek.
	 */
	private long savedPosition = 0;
	private final long progressIntervalMs = 1000;
	/**
	 * Built once per activity; the timer task and setLockHintVisible post to it so that view
	 * changes run on the handler's looper rather than on the Timer thread.
	 */
	private final Handler handler = new PlayerHandler(this);

	/**
	 * Working copy of the stream volume during a volume swipe, reread from AudioManager on every
	 * scroll callback.
	 */
	private int currentVolume = -1;
	/**
	 * Brightness baseline captured on the first brightness swipe; later swipes add their offset to
	 * this value instead of to the current brightness.
	 */
	private float startBrightness = -1f;
	/**
	 * True only between onDown and the first scroll callback, so the gesture type is chosen once
	 * per touch.
	 */
	private boolean gestureStarted = false;
	/**
	 * One of the three gesture constants below; -1 before any gesture has been classified.
	 */
	private int gestureType = -1;

	/**
	 * Gesture kinds; gestureVolume and gestureBrightness are chosen by which third of the view
	 * width the touch starts in.
	 */
	private final int gestureSeek = 1;
	private final int gestureBrightness = 2;
	private final int gestureVolume = 3;

	/**
	 * Matches case 5 in PlayerHandler, which hides the controls.
	 */
	private final int msgHideControls = 5;
	/**
	 * Each qualifying horizontal scroll callback moves playback by 10 s.
	 */
	private final long seekStepMs = 10000;
	/**
	 * Row chosen in the device dialog: 0 is the phone itself and row n is dlnaDevices[n - 1].
	 */
	private int selectedDeviceIndex;
	/**
	 * Filtered copy of the DlnaManager device list, rebuilt each time the dialog opens; the
	 * adapter reads it with an offset of one.
	 */
	private List<org.cybergarage.upnp.Device> dlnaDevices = new ArrayList<org.cybergarage.upnp.Device>();
	private ControlPoint controlPoint;
	private com.lanvezo.dlna.DlnaSearcher dlnaSearcher;
	private DeviceListAdapter deviceAdapter;
	private Dialog deviceDialog;
	/**
	 * Static, so it is shared by every instance of this activity; CastPlayThread sets it,
	 * CastExitThread clears it, and initDlnaDialog resets it on each launch.
	 */
	private static boolean isCasting = false;

	// 控制层View
	protected LinearLayout downloadLayout;
	protected ImageButton downloadButton;
	protected LinearLayout optionSelectedLayout;
	protected RelativeLayout topBar;
	protected TextView programNameText;
	protected ImageButton backButton;
	protected LinearLayout lockLayout;
	protected ImageButton lockButton;
	protected LinearLayout dlnaLayout;
	protected ImageButton dlnaButton;
	protected LinearLayout shareLayout;
	protected ImageButton shareButton;
	protected ImageButton fullscreenButton;
	protected ImageButton nextButton;
	protected View unlockView;
	protected View slashView;

	/**
	 * While true, taps, double taps, scrolls and the back key only flash the unlock button instead
	 * of acting.
	 */
	protected boolean isLocked = false;

	/**
	 * Holds the activity weakly so that messages still queued after the activity is gone do not
	 * keep it alive.
	 */
	private static class PlayerHandler extends Handler {
		private final WeakReference<PlayerActivity> activityRef;

		public PlayerHandler(PlayerActivity activity) {
			activityRef = new WeakReference<PlayerActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			Log.e("PlayerActivity", "PlayerHandler handleMessage:"+msg);
			// Once the activity has been collected the message is dropped.
			if (activityRef.get() == null)
				return;

			// Codes: 1 refreshes progress, 4 hides the volume/brightness overlay, 5 hides the
			// controls, 6 hides the unlock button.
			switch (msg.what) {
				case 1 :
					activityRef.get().updateProgress();
					break;
				case 6 :
					activityRef.get().setLockHintVisible(false);
					break;
				case 4 :
					activityRef.get().hideOverlay();
					break;
				case 5 : {
					activityRef.get().setControlsVisible(false);
					break;
				}
			}
		}
	}
	
	/**
	 * 选中设备并开始跨屏播放
	 * @param position
	 */
	private void selectDevice(int position) {
		// The index is already shifted by one for the phone row; out-of-range indexes, such as a
		// list that shrank while the dialog was open, are ignored.
		if (position < dlnaDevices.size()) {
			com.lanvezo.dlna.DlnaManager.getInstance().setSelectedDevice(dlnaDevices.get(position));
			startCasting();
		}
	}

	/**
	 * Resetting the timestamp to 0 stops PlayerTickTask from posting code 4 again.
	 */
	private void hideOverlay() {
		maskView.setVisibility(View.GONE);
		lastOverlayShowTime = 0;
	}

	/**
	 * 显示或隐藏控制条
	 */
	private synchronized void setControlsVisible(boolean isVisible) {
		// Called from the timer path and key handling, so it returns quietly if the views have not
		// been bound yet.
		if (controlBar == null || topBar == null || bottomBar == null)
			return;

		controlBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		topBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		bottomBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);

		if (isVisible) {
			// Restarts the auto-hide countdown; PlayerTickTask hides the controls once more than 2
			// s have passed, which with 1 s ticks means 2 to 3 s after showing.
			lastControlShowTime = System.currentTimeMillis();

			int index = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			soundButton.setBackgroundResource(index > 0
					? R.drawable.sound_on
					: R.drawable.sound_off);
			updateProgress();
			updatePlayButton();

			// Immersive system-UI flags exist only from KitKat, so older devices keep the default
			// bars.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				getWindow().getDecorView()
						.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			}
		} else {
			lastControlShowTime = 0;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// Hides the navigation bar in immersive mode while the controls are hidden, so the
				// video fills the screen.
				getWindow().getDecorView()
						.setSystemUiVisibility(
								View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
										| View.SYSTEM_UI_FLAG_IMMERSIVE);
			}
		}
	}

	/**
	 * A direct url in the intent is played at once; otherwise the content type decides which
	 * detail request is sent. Type 1 is on demand with a usable seek bar, type 2 is live with
	 * seeking disabled.
	 */
	private void loadContent() {
		progressView.setVisibility(View.VISIBLE);
		// The intent title is shown as is, and the player is initialised with the live flag false
		// even when contentType is 2.
		if (!StringUtil.isEmpty(url)) {
			playUrl = url;
			programNameText.setText(title);
			videoView.init(this, playUrl, null, null, null, null, false);
			return;
		}
		// Any other contentType sends no request and leaves the loading view showing.
		if (contentType == 1) {
			seekBar.setEnabled(true);
			getContent("load_program");
		} else if (contentType == 2) {
			seekBar.setEnabled(false);
			getContent("load_tv");
		}
	}

	/**
	 * Looks up every control under the video layout; it must run before setupPlayer and before any
	 * listener or timer touches these fields.
	 */
	private void bindViews() {
		// 根视图
		View root = findViewById(R.id.player_root_layout);
		videoLayout = (FrameLayout) root.findViewById(R.id.video_v);
		progressView = videoLayout.findViewById(R.id.progress_v);
		progressImage = (ImageView) progressView.findViewById(R.id.progressImg);
		progressText = (TextView) progressView.findViewById(R.id.progressTxt);
		bigPlayView = videoLayout.findViewById(R.id.bigplay_v);
		maskView = videoLayout.findViewById(R.id.mask_v);
		maskText = (TextView) maskView.findViewById(R.id.maskContent);
		hintLayout = (RelativeLayout) videoLayout.findViewById(R.id.hint);
		unlockView = videoLayout.findViewById(R.id.unlock_v);
		nonextView = videoLayout.findViewById(R.id.nonext_v);

		// 播放器视图
		videoView = (VideoViewShell) videoLayout.findViewById(R.id.vlc);
		// Same id as videoView but looked up from the whole activity layout rather than the video
		// layout.
		vlcView = findViewById(R.id.vlc);

		// 底部控制栏
		controlBar = (RelativeLayout) videoLayout.findViewById(R.id.layout_contrlbar);
		bottomBar = (RelativeLayout) controlBar.findViewById(R.id.layout_bottom);
		playPauseButton = (ImageButton) bottomBar.findViewById(R.id.btn_playandpause);
		nextButton = (ImageButton) bottomBar.findViewById(R.id.btn_next);
		seekBar = (SeekBar) bottomBar.findViewById(R.id.seek);
		currentTimeText = (TextView) bottomBar.findViewById(R.id.text_time1);
		slashView = bottomBar.findViewById(R.id.text_slash);
		totalTimeText = (TextView) bottomBar.findViewById(R.id.text_time2);
		soundButton = (android.widget.Button) bottomBar.findViewById(R.id.btn_sound);
		fullscreenButton = (ImageButton) bottomBar.findViewById(R.id.btn_fullscreen);

		// 顶部控制栏
		topBar = (RelativeLayout) controlBar.findViewById(R.id.layout_top);
		programNameText = (TextView) topBar.findViewById(R.id.player_progname);
		backButton = (ImageButton) topBar.findViewById(R.id.player_back);
		lockLayout = (LinearLayout) topBar.findViewById(R.id.lock_layout);
		lockButton = (ImageButton) topBar.findViewById(R.id.player_btn_lock);
		dlnaLayout = (LinearLayout) topBar.findViewById(R.id.dlna_layout);
		dlnaButton = (ImageButton) topBar.findViewById(R.id.player_btn_dlna);
		shareLayout = (LinearLayout) topBar.findViewById(R.id.share_layout);
		shareButton = (ImageButton) topBar.findViewById(R.id.player_btn_share);
		optionSelectedLayout = (LinearLayout) topBar.findViewById(R.id.option_selected_layout);
		downloadLayout = (LinearLayout) topBar.findViewById(R.id.download_layout);
		downloadButton = (ImageButton) topBar.findViewById(R.id.player_btn_download);
	}
	
	/**
	 * 清空DLNA设备列表
	 */
	private void clearDevices() {
		// Keeps the shared list object and only empties it, because the adapter reads this same
		// list.
		if (dlnaDevices != null)
			dlnaDevices.clear();
	}

	/**
	 * 退出播放
	 */
	private void exitPlayer() {
		// Stops search and releases the player before finish so that no DLNA thread or decoder
		// outlives the activity.
		stopDlnaSearch();
		clearDevices();
		// 释放播放器
		if (videoView != null) {
			videoView.release();
			System.gc();
		}
		// Drops all pending timer messages so that none reach views after the player is released.
		handler.removeCallbacksAndMessages(null);
		audioManager = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().getDecorView()
					.setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_VISIBLE);
		}
		// finish runs last, after the system bars have been restored to visible.
		finish();
	}
	
	/**
	 * 初始化设置
	 */
	private void setupPlayer() {
		// Sets the full-screen layout: next and fullscreen are hidden, and the top-bar options are
		// shown.
		bottomBar.setBackgroundResource(R.drawable.player_full_ctrl_down_bg);
		topBar.setBackgroundResource(R.drawable.player_full_ctrl_up_bg);
		nextButton.setVisibility(View.GONE);
		fullscreenButton.setVisibility(View.GONE);
		programNameText.setVisibility(View.VISIBLE);
		dlnaLayout.setVisibility(View.VISIBLE);
		lockLayout.setVisibility(View.VISIBLE);
		shareLayout.setVisibility(View.VISIBLE);
		downloadLayout.setVisibility(View.VISIBLE);
		optionSelectedLayout.setVisibility(View.VISIBLE);
		// Live channels lose the share and download options.
		if (contentType == 2) {
			shareLayout.setVisibility(View.GONE);
			downloadLayout.setVisibility(View.GONE);
		}

		// Everything starts hidden; loadContent or the hint tap later shows the loading view.
		controlBar.setVisibility(View.GONE);
		topBar.setVisibility(View.GONE);
		bottomBar.setVisibility(View.GONE);
		progressView.setVisibility(View.GONE);
		bigPlayView.setVisibility(View.GONE);
		((AnimationDrawable) progressImage.getDrawable()).start();

		videoView.getVideoView().setVideoLayout(2, 0);
		videoView.getVideoView().requestLayout();
		videoView.setGestureListener(new PlayerGestureListener());
		// Connects player events to the overlay views; buffering and completion switch between the
		// loading spinner and the big play button.
		videoView.setPlayerEventListner(new PlayerEventListener() {

			@Override
			public void onPrepared(VideoView mediaPlayer) {
			}

			@Override
			public void onCompletion(VideoView mediaPlayer) {
				// Resets the seek bar and offers the big play button to start again.
				bigPlayView.setVisibility(View.VISIBLE);
				progressView.setVisibility(View.GONE);
				seekBar.setProgress(0);
			}

			@Override
			public void onBufferingStart(VideoView mediaPlayer) {
				progressView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onBufferingEnd(VideoView mediaPlayer) {
				progressView.setVisibility(View.GONE);
			}

			@Override
			public boolean onError(VideoView mp, int what, int extra) {
				Log.i("PlayerActivity", "onError");
				// Up to three retries: with retryCount at 0, 1 and 2 the URL is reopened, and the
				// fourth error marks playback failed. A retry needs a non-empty playUrl. The 100
				// ms sleep blocks the thread that delivers the callback.
				if (retryCount < 3 && !StringUtil.isEmpty(playUrl)) {
					try {
						// Pauses briefly before reopening the stream.
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (videoView != null) {
						videoView.next(playUrl, null, null, null, null,
								contentType == 2);
						bigPlayView.setVisibility(View.GONE);
						progressView.setVisibility(View.VISIBLE);
					}
					retryCount++;
				} else {
					ToastUtil.show(context, "");
					playbackFailed = true;
					bigPlayView.setVisibility(View.VISIBLE);
					progressView.setVisibility(View.GONE);
				}
				// Returning false in both branches hands the error back to the player as
				// unhandled.
				return false;
			}

			@Override
			public boolean onInfo(int what, int extra) {
				Log.e("PlayerActivity", "download_rate_kBps:" + extra);
				// Shows the raw extra value in the loading overlay; it is logged as a download
				// rate.
				progressText.setText("" + extra + "");
				return false;
			}

			@Override
			public void onTap(VideoView mediaPlayer) {
				// When locked, a tap only flashes the unlock button; otherwise it toggles the
				// controls, using a zero lastControlShowTime to mean hidden.
				if (isLocked) {
					setLockHintVisible(true);
				} else {
					if (lastControlShowTime != 0) {
						setControlsVisible(false);
					} else {
						setControlsVisible(true);
					}
				}
			}
		});

		// 解锁
		unlockView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each click handler first passes its arguments and method signature to
				// MobileDispatcher.monitorListener, then runs its own logic.
				List<Object> args = new ArrayList<Object>();
				args.add(v);
				MobileDispatcher.monitorListener(args, "", "onClick",
						"onClick(Landroid/view/View;)V");
				// Unlocking shows the controls right away so the user can act.
				isLocked = false;
				setLockHintVisible(false);
				setControlsVisible(true);
			}
		});
		// 锁定控制
		lockButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				List<Object> args = new ArrayList<Object>();
				args.add(v);
				MobileDispatcher.monitorListener(args, "", "onClick",
						"onClick(Landroid/view/View;)V");
				// Locking hides the controls and shows the unlock button, which message 6 hides 2
				// s later.
				isLocked = true;
				setControlsVisible(false);
				setLockHintVisible(true);
			}
		});

		// 返回按钮
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> args = new ArrayList<Object>();
				args.add(v);
				MobileDispatcher.monitorListener(args, "", "onClick",
						"onClick(Landroid/view/View;)V");
				// Back button and back key share exitPlayer.
				exitPlayer();
			}
		});
		// 播放和暂停按钮
		playPauseButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				List<Object> args = new ArrayList<Object>();
				args.add(v);
				MobileDispatcher.monitorListener(args, "", "onClick",
						"onClick(Landroid/view/View;)V");
				// While locked the button does nothing but show the unlock hint.
				if (isLocked) {
					setLockHintVisible(true);
					return;
				}
				// Works only when there is something to play or a failed load to retry.
				if (videoView != null && (hasLoadError || !StringUtil.isEmpty(playUrl))) {
					// Runs first so that a failed load or a failed playback is restarted before
					// the play/pause state is checked.
					recoverFromError();
					if (videoView.IsPlayerPaused()
							|| videoView.IsPlayerComplete()
							|| videoView.IsPlayerStop()) {
						// A finished or stopped stream restarts from buffering, so the loading
						// view is shown; a plain pause resumes without it.
						if (videoView.IsPlayerComplete()
								|| videoView.IsPlayerStop()) {
							progressView.setVisibility(View.VISIBLE);
						}
						resumePlayback();
					} else {
						// Pausing shows the big play button as the way to resume.
						videoView.pause();
						bigPlayView.setVisibility(View.VISIBLE);
						progressView.setVisibility(View.GONE);
					}
					updatePlayButton();
				}
			}
		});
		// 点击播放按钮
		bigPlayView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				List<Object> args = new ArrayList<Object>();
				args.add(v);
				MobileDispatcher.monitorListener(args, "", "onClick",
						"onClick(Landroid/view/View;)V");
				if (isLocked) {
					setLockHintVisible(true);
					return;
				}
				// Same checks as the play/pause button, but it only ever resumes and never pauses.
				if (videoView != null && (hasLoadError || !StringUtil.isEmpty(playUrl))) {
					recoverFromError();
					if (videoView.IsPlayerPaused()
							|| videoView.IsPlayerComplete()
							|| videoView.IsPlayerStop()) {
						resumePlayback();
					}
					updatePlayButton();
				}
			}
		});

		// 声音按钮
		soundButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				List<Object> args = new ArrayList<Object>();
				args.add(v);
				MobileDispatcher.monitorListener(args, "", "onClick",
						"onClick(Landroid/view/View;)V");
				// Acts as a mute toggle on the music stream, keeping the last non-zero volume in
				// lastVolume.
				int currentVolume = audioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);
				// Muting passes flags 0 so no system volume panel appears.
				if (currentVolume > 0) {
					lastVolume = currentVolume;
					soundButton.setBackgroundResource(R.drawable.sound_off);
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
				} else {
					soundButton.setBackgroundResource(R.drawable.sound_on);
					// Unmuting restores the saved level and shows the system volume UI.
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, lastVolume,
							AudioManager.FLAG_SHOW_UI);
				}
			}
		});

		// DLNA按钮
		dlnaButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				List<Object> args = new ArrayList<Object>();
				args.add(v);
				MobileDispatcher.monitorListener(args, "", "onClick",
						"onClick(Landroid/view/View;)V");
				// Opens the device picker; its OK button decides between local play and casting.
				showDeviceDialog();
			}
		});

		// 播放进度条
		seekBar.setMax(1000);
		// The bar is scaled 0 to 1000, so a progress of p maps to p/1000 of the duration.
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				lastControlShowTime = System.currentTimeMillis();
				long max = seekBar.getProgress();
				long duration = videoView.getDuration();
				// Dragging to the end stops playback instead of seeking; for example, progress 250
				// on a 120000 ms video seeks to 250 * 120000 / 1000 = 30000 ms.
				if (max >= 1000) {
					videoView.stop();
					progressView.setVisibility(View.GONE);
					bigPlayView.setVisibility(View.VISIBLE);
				} else {
					// The product is computed in long before the cast, so large durations do not
					// overflow int.
					videoView.seekTo((int) (max * duration / 1000));
				}
				updatePlayButton();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Shows the loading view while dragging; it is hidden again later by the
				// buffering-end or completion callbacks.
				progressView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});
		// Sets the initial play/pause icon from the player's current state.
		updatePlayButton();
	}

	/**
	 * A failed detail load is retried through loadContent; a failed playback resets retryCount and
	 * playbackFailed, then reopens playUrl. With neither flag set nothing happens.
	 */
	private void recoverFromError() {
		if (hasLoadError) {
			bigPlayView.setVisibility(View.GONE);
			progressView.setVisibility(View.VISIBLE);
			loadContent();
		} else if (playbackFailed) {
			if (!StringUtil.isEmpty(playUrl)) {
				bigPlayView.setVisibility(View.GONE);
				progressView.setVisibility(View.VISIBLE);
				retryCount = 0;
				playbackFailed = false;
				videoView.next(playUrl, null, null, null, null, contentType == 2);
			} else {
				ToastUtil.show(context, "视频播放地址为空");
			}
		}
	}

	/**
	 * Live content shows LIVE, a full bar, and no total; on-demand content maps position to
	 * 0..1000. For example, 30000 ms of 120000 ms gives 250.
	 */
	private void updateProgress() {
		if (videoView != null) {
			// Live mode also disables the seek bar on every refresh, so it cannot be re-enabled
			// while the controls are shown.
			if (contentType == 2) {
				if (seekBar != null) {
					seekBar.setProgress(1000);
					seekBar.setEnabled(false);
				}
				currentTimeText.setText("LIVE");
				slashView.setVisibility(View.GONE);
				totalTimeText.setVisibility(View.GONE);
				return;
			}

			if (seekBar != null) {
				seekBar.setEnabled(true);
			}
			slashView.setVisibility(View.VISIBLE);
			totalTimeText.setVisibility(View.VISIBLE);
			long position = videoView.getCurrentPosition();
			long duration = videoView.getDuration();
			// A zero duration, before the stream is prepared, leaves the bar where it is and
			// avoids division by zero.
			if (seekBar != null && duration > 0) {
				long pos = 1000L * position / duration;
				seekBar.setProgress((int) pos);
			}
			currentTimeText.setText(StringUtil.formatTime((int) position));
			totalTimeText.setText(StringUtil.formatTime((int) duration));
		}
	}

	/**
	 * The play icon is shown when playback is complete, stopped or paused; the stop icon is shown
	 * only while playing.
	 */
	private void updatePlayButton() {
		if (videoView != null) {
			if (videoView.IsPlayerComplete() || videoView.IsPlayerStop()) {
				playPauseButton.setImageResource(R.drawable.player_btn_play);
			} else if (!videoView.IsPlayerPaused()) {
				playPauseButton.setImageResource(R.drawable.player_btn_stop);
			} else {
				playPauseButton.setImageResource(R.drawable.player_btn_play);
			}
		}
		
	}

	/**
	 * Rebuilds the filtered device list from DlnaManager each time before showing the dialog, then
	 * refreshes the adapter so its rows match.
	 */
	private void showDeviceDialog() {
		dlnaDevices.clear();
		for (int i = 0; i < com.lanvezo.dlna.DlnaManager.getInstance().getDevices().size(); i++) {
			org.cybergarage.upnp.Device device = com.lanvezo.dlna.DlnaManager.getInstance().getDevices().get(i);
			if (!device.getFriendlyName().contains("")) {
				dlnaDevices.add(device);
			}
		}
		// show runs before notifyDataSetChanged; both run on the UI thread, so the list draws with
		// the new data.
		deviceDialog.show();
		deviceAdapter.notifyDataSetChanged();

	}
	
	/**
	 * Picking the phone row ends casting when it is active, and CastExitThread resumes local play
	 * on success; otherwise it just resumes the local player.
	 */
	private void playLocal() {
		if (isCasting) {
			stopCasting();
		} else {
			if (videoView != null) {
				videoView.play();
			}
		}
	}

	/**
	 * 停止跨屏播放
	 */
	private void stopCasting() {
		// Reads the device saved by selectDevice; without one, nothing is sent and the attempt is
		// only logged.
		Device selDevice = com.lanvezo.dlna.DlnaManager.getInstance().getSelectedDevice();
		com.lanvezo.dlna.DefaultDlnaPlayer newController = new com.lanvezo.dlna.DefaultDlnaPlayer();
		// The stop call runs on its own thread so that network I/O stays off the UI thread.
		if (newController != null && selDevice != null) {
			new CastExitThread(newController, selDevice).start();
		} else {
			Log.e("PlayerActivity", "mController is null or selDevice is null");
		}
	}

	/**
	 * 开始跨屏播放
	 */
	private void startCasting() {
		// Casts the current playUrl to the selected device from a background thread.
		com.lanvezo.dlna.DefaultDlnaPlayer newController = new com.lanvezo.dlna.DefaultDlnaPlayer();
		Device selDevice = com.lanvezo.dlna.DlnaManager.getInstance().getSelectedDevice();
		if (newController != null && selDevice != null) {
			Log.e("PlayerActivity", "play move url is :" + playUrl);
			new CastPlayThread(newController, selDevice, playUrl).start();
		} else {
			Log.e("PlayerActivity", "mController is null or selDevice is null");
		}
	}

	/**
	 * DLNA设备列表
	 */
	class DeviceListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// One extra row for the phone itself at position 0; device rows follow it.
			return dlnaDevices != null ? dlnaDevices.size() + 1 : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = getLayoutInflater();
				convertView = inflater.inflate(R.layout.cell_dlna, null);
			}
			TextView textView = (TextView) convertView.findViewById(R.id.text);
			ImageView imageView = (ImageView) convertView.findViewById(R.id.icon);
			String deviceName = "";
			// Row 0 uses the phone icon; row n shows the name of dlnaDevices[n - 1] with the TV
			// icon.
			if (position == 0) {
				deviceName = "";
				imageView.setImageResource(R.drawable.dlna_phone_icon);
			} else {
				deviceName = dlnaDevices.get(position - 1).getFriendlyName();
				if (deviceName.contains("")) {
					deviceName = "";
				}
				imageView.setImageResource(R.drawable.dlna_tv_icon);
			}
			textView.setText(deviceName);

			ImageView setButton = (ImageView) convertView.findViewById(R.id.set);
			// Marks the row that matches selectedDeviceIndex, which the item click listener
			// updates.
			if (position == selectedDeviceIndex) {
				setButton.setImageResource(R.drawable.set_icon_f);
			} else {
				setButton.setImageResource(R.drawable.set_icon);
			}
			return convertView;
		}
	}

	/**
	 * 跨屏播放线程
	 */
	class CastPlayThread extends Thread {
		/**
		 * Controller, target device and URL are fixed at construction, so a later change to
		 * playUrl does not affect a thread already running.
		 */
		private com.lanvezo.dlna.DlnaPlayer controller;
		private Device device;
		private String url;

		public CastPlayThread(com.lanvezo.dlna.DlnaPlayer controller, Device device,
				String url) {
			this.controller = controller;
			this.device = device;
			this.url = url;
		}

		@Override
		public void run() {
			// Blocking DLNA call on this worker thread; its boolean result is then handled on the
			// UI thread.
			final boolean result = controller.playUri(device, url);

			// Flag and view changes are posted to the UI thread because they touch activity state
			// and views.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.e("PlayerActivity", "" + (result ? "" : ""));
					Toast toast;
					if (result) {
						// After a successful cast the phone's own playback is paused so the two do
						// not play at once.
						isCasting = true;
						toast = Toast.makeText(PlayerActivity.this.getApplicationContext(),
								"跨屏播放成功! 暂停手机播放!", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, -50, 100);
						toast.show();
						if (videoView != null) {
							videoView.pause();
						}
					} else {
						toast = Toast.makeText(PlayerActivity.this.getApplicationContext(),
								"跨屏播放失败!请确认设备是否在同一局域网中!", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, -50, 100);
						toast.show();
					}
				}
			});

		}
	}

	/**
	 * 跨屏退出线程
	 */
	class CastExitThread extends Thread {
		private com.lanvezo.dlna.DlnaPlayer controller;
		private Device device;

		public CastExitThread(com.lanvezo.dlna.DlnaPlayer controller, Device device) {
			this.controller = controller;
			this.device = device;
		}

		@Override
		public void run() {
			// Blocking stop on the worker thread; whatever the result, isCasting is cleared on the
			// UI thread.
			final boolean result = controller.stop(device);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.e("PlayerActivity", "退出跨屏播放" + (result ? "" : ""));
					Toast toast;
					// Cleared even when the stop fails, so the next phone selection resumes local
					// play without trying to stop again.
					isCasting = false;
					if (result) {
						toast = Toast.makeText(PlayerActivity.this.getApplicationContext(),
								"退出跨屏播放成功", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, -50, 100);
						toast.show();
						if (videoView != null) {
							videoView.play();
						}
					} else {
						toast = Toast.makeText(PlayerActivity.this.getApplicationContext(),
								"退出跨屏播放失败", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, -50, 100);
						toast.show();
					}
				}
			});

		}
	}

	/**
	 * 初始化DLNA
	 */
	private void initDlnaDialog() {
		// Resets the static casting flag and the row selection for this launch.
		isCasting = false;
		selectedDeviceIndex = 0;

		// The control point is shared with the searcher; stopDlnaSearch stops and releases both
		// together.
		controlPoint = new ControlPoint();
		dlnaSearcher = new com.lanvezo.dlna.DlnaSearcher(controlPoint);
		deviceDialog = new Dialog(this, R.style.TRANSDIALOG);
		deviceDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
		deviceAdapter = new DeviceListAdapter();
		View dialogView = getLayoutInflater().inflate(R.layout.dlna_dialog, null);
		ListView listView = (ListView) dialogView.findViewById(R.id.listview1);
		listView.setAdapter(deviceAdapter);
		Button ok = (Button) dialogView.findViewById(R.id.dlg_btn_ok);
		Button cancel = (Button) dialogView.findViewById(R.id.dlg_btn_cancel);

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				List<Object> args = new ArrayList<Object>();
				args.add(parent);
				args.add(view);
				args.add(Integer.valueOf(position));
				args.add(Long.valueOf(id));
				MobileDispatcher.monitorListener(args, "", "onItemClick",
						"onItemClick(Landroid/widget/AdapterView;Landroid/view/View;IJ)V");
				// A row click only records the choice and redraws the marks; OK applies it.
				selectedDeviceIndex = position;
				deviceAdapter.notifyDataSetChanged();
			}
		});
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> args = new ArrayList<Object>();
				args.add(v);
				MobileDispatcher.monitorListener(args, "", "onClick",
						"onClick(Landroid/view/View;)V");
				deviceDialog.dismiss();
				// Row 0 is local playback; other rows are shifted down by one to index
				// dlnaDevices.
				if (selectedDeviceIndex == 0) {
					playLocal();
				} else {
					selectDevice(selectedDeviceIndex - 1);
				}
			}
		});
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> args = new ArrayList<Object>();
				args.add(v);
				MobileDispatcher.monitorListener(args, "", "onClick",
						"onClick(Landroid/view/View;)V");
				deviceDialog.dismiss();
			}
		});
		deviceDialog.setContentView(dialogView);
	}

	/**
	 * 开始DLNA搜索
	 */
	private void startDlnaSearch() {
		// Reuses an existing searcher after resetting its count, or creates one over the current
		// controlPoint.
		if (dlnaSearcher != null) {
			dlnaSearcher.setSearchCount(0);
		} else {
			dlnaSearcher = new com.lanvezo.dlna.DlnaSearcher(controlPoint);
		}
		// A searcher thread that is already running is asked to search again, since a Thread can
		// be started only once.
		if (dlnaSearcher.isAlive()) {
			dlnaSearcher.research();
		} else {
			dlnaSearcher.start();
		}
	}

	/**
	 * 停止DLNA搜索
	 */
	private void stopDlnaSearch() {
		// Stops the search and the control point, then drops both so a later startDlnaSearch
		// builds a new searcher.
		if (dlnaSearcher != null) {
			dlnaSearcher.stopSearch();
			controlPoint.stop();
			dlnaSearcher = null;
			controlPoint = null;
		}
	}

	/**
	 * 继续播放
	 */
	private void resumePlayback() {
		// Resumes playback and hides the big play button; callers decide whether the loading view
		// is shown.
		videoView.play();
		bigPlayView.setVisibility(View.GONE);
	}


	/**
	 * 显示或隐藏解锁按钮
	 * 
	 * @param visible
	 */
	protected void setLockHintVisible(boolean visible) {
		// Shows the unlock button and queues message 6 to hide it after 2 s; showing it repeatedly
		// queues one message per call.
		if (visible) {
			unlockView.setVisibility(View.VISIBLE);
			Message message = Message.obtain();
			message.what = 6;
			// 2秒后隐藏解锁按钮
			handler.sendMessageDelayed(message, 2000L);
		} else {
			unlockView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: intent check, DLNA setup, bindViews, setupPlayer, audio setup, then
		// either the hint or loadContent.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);

		context = this;
		Intent intent = getIntent();
		contentId = intent.getStringExtra("pid");
		contentType = intent.getIntExtra("flag", -1);
		url = intent.getStringExtra("url");
		title = intent.getStringExtra("title");
		// Without a direct url, both a content id and a content type are required; otherwise a
		// dialog explains the problem and confirming it exits.
		if (StringUtil.isEmpty(url) && (StringUtil.isEmpty(contentId) || contentType == -1)) {
			// 传入参数为空退出播放
			TextView tips = new TextView(context);
			tips.setTextSize(16);
			tips.setTextColor(context.getResources().getColorStateList(R.color.black));
			tips.setLineSpacing(1.0f, 1.5f);
			tips.setGravity(Gravity.LEFT);
			tips.setText("影片ID为空或者影片类别异常\n点击确定后退出播放");
			CustomDialogHelper.showDialog(context, "", tips, R.string.ok,
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							List<Object> args = new ArrayList<Object>();
							args.add(v);
							MobileDispatcher.monitorListener(args, "", "onClick",
									"onClick(Landroid/view/View;)V");
							CustomDialogHelper.dismissDialog();
							exitPlayer();
						}
					}, 0, null, false);
			return;
		}
		// 初始化dlna search
		initDlnaDialog();
		// Needs the searcher and control point that initDlnaDialog just created.
		startDlnaSearch();
		// 绑定UI
		bindViews();

		// 初始化播放器UI
		setupPlayer();
		// Set after setupPlayer; the listeners installed there read audioManager only when they
		// fire.
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Registers this activity for background tasks; the tags that loadContent passes to
		// getContent are what taskWorking and taskComplete switch on.
		setAsyncListener(this);

		// On a first-play hint, loading waits until the hint is tapped.
		if (ActivityRouter.shouldShowHint()) {
			bigPlayView.setVisibility(View.GONE);
			progressView.setVisibility(View.GONE);
			hintLayout.setVisibility(View.VISIBLE);
			hintShowing = true;
			hintLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					List<Object> args = new ArrayList<Object>();
					args.add(v);
					MobileDispatcher.monitorListener(args, "", "onClick",
							"onClick(Landroid/view/View;)V");
					// hintShowing makes a second tap a no-op, so content loads only once; the key
					// is stored with the app version.
					if (hintShowing) {
						SharedData.getInstance().put("FIRST_MOVIE_HINT",
								com.lanvezo.app.upgrade.UpgradeManager.getVersion());
						hintLayout.setVisibility(View.GONE);
						hintShowing = false;
						loadContent();
					}

				}
			});
		} else {
			loadContent();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed here: the music stream steps by one within 0..maxVolume, the
		// sound icon is updated, and the controls are shown unless locked.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			// 拦截音量减按键，设置音量条，更改音量
			if (!isLocked) {
				setControlsVisible(true);
			}
			int index = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			// Clamped at 0, so pressing at silence keeps it at 0 and shows the muted icon.
			if (index > 0) {
				index--;
			}
			soundButton.setBackgroundResource(index > 0
					? R.drawable.sound_on
					: R.drawable.sound_off);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index,
					AudioManager.FLAG_SHOW_UI);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// 拦截音量加按键，更改音量
			if (!isLocked) {
				setControlsVisible(true);
			}
			int index = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			// Clamped at maxVolume, read once in onCreate.
			if (index < maxVolume) {
				index++;
			}
			soundButton.setBackgroundResource(index > 0
					? R.drawable.sound_on
					: R.drawable.sound_off);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index,
					AudioManager.FLAG_SHOW_UI);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 锁定状态下显示解锁按钮
			if (isLocked) {
				// When locked, back only flashes the unlock button; the key is consumed either
				// way.
				setLockHintVisible(true);
			} else {
				// 退出
				exitPlayer();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the tick task while in the background, so no timer messages arrive then.
		if (progressTimer != null) {
			progressTimer.cancel();
		}

		// Remembers the position before pausing, so onResume can seek back.
		if (videoView != null) {
			if (!videoView.IsPlayerStop()) {
				savedPosition = videoView.getCurrentPosition();
				videoView.pause();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// First tick after 1 s, then every 1 s.
		progressTimer = new Timer();
		progressTimer.scheduleAtFixedRate(new PlayerTickTask(), 1000, 1000);

		// A stopped player stays stopped; otherwise playback resumes, with the loading view shown
		// if the stream is not prepared yet.
		if (videoView != null) {
			if (!videoView.IsPlayerStop()) {
				if (!videoView.IsPlayerPrepared()) {
					progressView.setVisibility(View.VISIBLE);
				}
				resumePlayback();
				// Seeks to the position saved in onPause, if one was saved.
				if (savedPosition != 0) {
					videoView.seekTo((int) savedPosition);
				}
			}
		}
	}
	
	/**
	 * Turns touches on the video into tap, double-tap, seek, volume and brightness actions.
	 */
	public class PlayerGestureListener extends VideoViewShell.GestureListener {

		/**
		 * 重设调节状态
		 */
		public void resetGestureState() {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// A single tap is passed to the player view's own click handling.
			if (videoView != null) {
				videoView.onClick();
			}
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (videoView == null) {
				return true;
			}
			// A double tap acts like pressing play/pause, so it gets the same lock and recovery
			// handling.
			return playPauseButton.performClick();
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// Marks a new touch so the next onScroll classifies it; returning false leaves the
			// event to the default handling.
			gestureStarted = true;
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			// 如果是锁定状态，即不能调节声音或进度，提示先解锁
			if (isLocked) {
				// When locked, scrolling only flashes the unlock hint.
				setLockHintVisible(true);
				return super.onScroll(e1, e2, distanceX, distanceY);
			}
			// 视频未加载结束不允许调节
			if (videoView == null || !videoView.IsPlayerPrepared()) {
				// No adjustments are made until the player reports it is prepared.
				return super.onScroll(e1, e2, distanceX, distanceY);
			}
			int width = videoView.getWidth();
			int height = videoView.getHeight();
			float x = e1.getX();
			float y = e1.getY();
			// The brightness change uses the vertical distance between the first touch and the
			// current raw position.
			int endY = (int) e2.getRawY();

			// 手势事件开始，判断动作类型
			if (gestureStarted) {
				// Classified only on the first scroll of a touch: mostly horizontal is seek;
				// otherwise the right third is volume and the left third is brightness. A vertical
				// start in the middle third keeps the previous type.
				if (Math.abs(distanceX) >= Math.abs(distanceY)) {
					gestureType = gestureSeek;
				} else if (x > width * 2.0 / 3.0) {
					gestureType = gestureVolume;
				} else if (x < width / 3.0) {
					gestureType = gestureBrightness;
				}
			}

			// 根据动作类型进行响应
			switch (gestureType) {
				// GestureDetector distances are the previous minus the current position, so a
				// positive distanceY (moving up) raises the volume. Each callback past 5 dp moves
				// it one step.
				case gestureVolume :
					// 获取音量最大值以及当前音量值
					currentVolume = audioManager
							.getStreamVolume(AudioManager.STREAM_MUSIC);
					currentVolume = currentVolume < 0 ? 0 : currentVolume;
					if (Math.abs(distanceY) > Math.abs(distanceX)) {
						// Changes smaller than 5 dp in either direction leave the volume unchanged
						// but still refresh the overlay.
						if (distanceY >= ActivityRouter.dip2px(context, 5)) {
							if (currentVolume < maxVolume)
								currentVolume++;
						} else if (distanceY <= -ActivityRouter.dip2px(context, 5)) {
							if (currentVolume > 0)
								currentVolume--;
						}
						// 显示本次调节的音量比例
						int vol = currentVolume * 100 / maxVolume;
						// Percentage of the maximum; for example, 7 of 15 shows 46%.
						maskText.setText(vol + "%");
						maskView.setBackgroundResource(
								currentVolume < 1
										? R.drawable.movie_mute_bg
										: R.drawable.movie_volumn_bg);
						maskView.setVisibility(View.VISIBLE);
						lastOverlayShowTime = System.currentTimeMillis();
						// 通过AudioManager进行音量改变
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
								currentVolume, 0);
						soundButton.setBackgroundResource(currentVolume < 1
								? R.drawable.sound_off
								: R.drawable.sound_on);
					}
					break;
				// Window brightness ranges over 0..1; a non-positive start value, as when the
				// window follows the system setting, begins at 0.5.
				case gestureBrightness :
					// 获取窗口当前亮度，存于字段中
					if (startBrightness < 0) {
						// Read only while startBrightness is below zero, that is on the first
						// brightness gesture.
						startBrightness = getWindow().getAttributes().screenBrightness;
						// 边界情况处理
						if (startBrightness <= 0.00f)
							startBrightness = 0.50f;
						if (startBrightness < 0.01f)
							startBrightness = 0.01f;
					}
					// 根据手势滑动的距离改变亮度值
					WindowManager.LayoutParams lpa = getWindow().getAttributes();
					// For example, a 0.5 baseline, y 600, endY 400 and height 1000 give 0.5 +
					// 200/1000 = 0.7; the result is kept within 0.01..1.0.
					lpa.screenBrightness = startBrightness + (y - endY) / height;
					// 边界情况处理
					if (lpa.screenBrightness > 1.0f)
						lpa.screenBrightness = 1.0f;
					else if (lpa.screenBrightness < 0.01f)
						lpa.screenBrightness = 0.01f;
					// 设置屏幕亮度
					getWindow().setAttributes(lpa);
					// 显示调节的亮度比例
					int brightness = (int) (lpa.screenBrightness * 100);
					// Shows the applied brightness as a whole percentage.
					maskText.setText(brightness + "%");
					maskView.setBackgroundResource(R.drawable.movie_bright_bg);
					maskView.setVisibility(View.VISIBLE);
					lastOverlayShowTime = System.currentTimeMillis();
					break;
				case gestureSeek :
					// Seeking reacts only while the current movement is mostly horizontal.
					if (Math.abs(distanceX) > Math.abs(distanceY)) {
						String seekTxt = "";
						long curPosition = videoView.getCurrentPosition();
						long duration = videoView.getDuration();
						long maxNewPosition = duration;
						// A positive distanceX means the finger moved left, which goes back 10 s;
						// moving right goes forward 10 s.
						if (distanceX >= ActivityRouter.dip2px(context, 5)) {
							curPosition -= seekStepMs;
							seekTxt = "";
						} else if (distanceX <= -ActivityRouter.dip2px(context, 5)) {
							curPosition += seekStepMs;
							seekTxt = "";
						}
						// Clamped to the start; past the end it lands 100 ms before the duration,
						// so 125000 ms on a 120000 ms video becomes 119900 ms.
						if (curPosition < 0) {
							curPosition = 0;
						} else if (curPosition > maxNewPosition) {
							curPosition = maxNewPosition - 100;
						}
						videoView.seekTo((int) curPosition);
						progressView.setVisibility(View.VISIBLE);
						progressText.setText(seekTxt);
					}
					break;
			}
			// Clearing the flag keeps the type fixed for the rest of this touch.
			gestureStarted = false;

			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}

	/**
	 * Runs on the Timer thread, so it only posts message codes and never touches views.
	 */
	public class PlayerTickTask extends TimerTask {
		@Override
		public void run() {
			// 定时更新底部控制条的时间显示
			if (lastControlShowTime != 0) {
				// Progress is refreshed only while the controls are visible.
				handler.sendEmptyMessage(1);
			}
			// 定时隐藏底部控制条
			if (lastControlShowTime != 0
					&& System.currentTimeMillis() - lastControlShowTime > 2000L) {
				handler.sendEmptyMessage(msgHideControls);
			}
			// 隐藏声音/亮度浮层
			if (lastOverlayShowTime != 0
					&& System.currentTimeMillis() - lastOverlayShowTime > 2000L) {
				// The overlay hides once more than 2 s have passed since it was last updated by a
				// gesture.
				handler.sendEmptyMessage(4);
			}
		}
	}

	@Override
	protected void prepareTopbar() {
	}

	@Override
	public void taskComplete(String result, String[] type) {
		// An invalid response marks a load error and shows the big play button, so a tap retries
		// through recoverFromError.
		if (!HttpUtil.isValidResponse(result)) {
			progressView.setVisibility(View.GONE);
			bigPlayView.setVisibility(View.VISIBLE);
			hasLoadError = true;
			ToastUtil.show(context, "");
		} else {
			hasLoadError = false;
			// Jackson's findValue returns the first field with that name anywhere in the tree;
			// program records take their title from "title".
			if (type[0].equals("load_program")) {
				ObjectMapper mapper = new ObjectMapper();
				JsonNode jo;
				try {
					// Parse or field errors are only logged, which leaves the loading view as it
					// was.
					jo = mapper.readTree(result);
					programNameText.setText(jo.findValue("title") == null
							? ""
							: jo.findValue("title").asText());
					// A missing playurl becomes null and an empty one stays empty; both lead to
					// the exit dialog below.
					playUrl = jo.findValue("playurl") != null ? jo.findValue("playurl")
							.asText() : null;
					Log.e("PlayerActivity", "program playurl is " + playUrl);
					if (StringUtil.isEmpty(playUrl)) {
						TextView tips = new TextView(context);
						tips.setTextSize(16);
						tips.setTextColor(context.getResources().getColorStateList(
								R.color.black));
						tips.setLineSpacing(1.0f, 1.5f);
						tips.setGravity(Gravity.LEFT);
						tips.setText("影片播放地址失效\n点击确定后退出播放");
						CustomDialogHelper.showDialog(context, "", tips,
								R.string.ok, new OnClickListener() {

									@Override
									public void onClick(View v) {
										List<Object> args = new ArrayList<Object>();
										args.add(v);
										MobileDispatcher.monitorListener(args, "", "onClick",
												"onClick(Landroid/view/View;)V");
										CustomDialogHelper.dismissDialog();
										exitPlayer();
									}
								}, 0, null, false);
					} else {
						// A new URL starts with a clean retry count and failure flag before the
						// player is initialised.
						retryCount = 0;
						playbackFailed = false;
						videoView.init(this, playUrl, null, null, null, null,
								contentType == 2);
						bigPlayView.setVisibility(View.GONE);
						progressView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					Log.e("PlayerActivity", "taskcomplete catch exception:" + e.getMessage());
				}
			} else if (type[0].equals("load_tv")) {
				ObjectMapper mapper = new ObjectMapper();
				JsonNode jo;
				try {
					jo = mapper.readTree(result);
					// Live-channel records take their name from "name"; otherwise the handling
					// matches the program branch, including the live flag passed to init.
					programNameText.setText(jo.findValue("name") == null
							? ""
							: jo.findValue("name").asText());
					playUrl = jo.findValue("playurl") != null ? jo.findValue("playurl")
							.asText() : null;
					Log.e("PlayerActivity", "tv playurl is " + playUrl);
					if (StringUtil.isEmpty(playUrl)) {
						TextView tips = new TextView(context);
						tips.setTextSize(16);
						tips.setTextColor(context.getResources().getColorStateList(
								R.color.black));
						tips.setLineSpacing(1.0f, 1.5f);
						tips.setGravity(Gravity.LEFT);
						tips.setText("影片播放地址失效\n点击确定后退出播放");
						CustomDialogHelper.showDialog(context, "", tips,
								R.string.ok, new OnClickListener() {

									@Override
									public void onClick(View v) {
										List<Object> args = new ArrayList<Object>();
										args.add(v);
										MobileDispatcher.monitorListener(args, "", "onClick",
												"onClick(Landroid/view/View;)V");
										CustomDialogHelper.dismissDialog();
										exitPlayer();
									}
								}, 0, null, false);
					} else {
						retryCount = 0;
						playbackFailed = false;
						videoView.init(this, playUrl, null, null, null, null,
								contentType == 2);
						bigPlayView.setVisibility(View.GONE);
						progressView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					Log.e("PlayerActivity", "taskcomplete catch exception:" + e.getMessage());
				}
			}
		}
	}

	@Override
	public String taskWorking(String[] type) {
		// Runs the detail request for the tag in type[0], passing the content id and the session
		// token; an unknown tag returns null.
		String result = null;
		if (type[0].equals("load_program")) {
			result = HttpUtil.get("https://api.video-portal.example/video/program_detail?app=android&vid="
					+ contentId + "&token=" + UserSession.getToken(), null);
		} else if (type[0].equals("load_tv")) {
			result = HttpUtil.get("https://api.video-portal.example/video/tv_detail?app=android&tid="
					+ contentId + "&token=" + UserSession.getToken(), null);
		}
		// The raw response body is handed on to taskComplete, which checks it with
		// HttpUtil.isValidResponse before parsing.
		return result;
	}
}
