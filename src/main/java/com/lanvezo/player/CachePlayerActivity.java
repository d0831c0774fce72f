/*
 * Plays one cached video file, whose path and title arrive as the VIDEO_PATH and VIDEO_NAME intent
 * extras, through a VideoViewShell with its own control overlays. onCreate checks that the file
 * exists, binds the views and wires the listeners. It then starts playback or waits for the
 * first-use hint to be tapped; a missing file shows a dialog whose button exits. While resumed, a
 * Timer ticks each second and sends messages to PlayerHandler, which refreshes the progress bar
 * and hides the controls, the volume/brightness mask and the unlock button once their show
 * timestamps are more than two seconds old (a timestamp of 0 means hidden). Drag gestures seek or
 * change volume or brightness, and lock mode turns taps, drags and Back into showing the unlock
 * button.
 */
package com.lanvezo.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvezo.app.R;
import com.lanvezo.app.activity.BaseActivity;
import com.lanvezo.app.dialog.CustomDialogHelper;
import com.lanvezo.app.util.ActivityRouter;
import com.lanvezo.app.util.SharedData;
import com.lanvezo.app.util.StringUtil;
import com.lanvezo.app.util.ToastUtil;
import com.lanvezo.app.upgrade.UpgradeManager;
import com.lanvezo.app.view.VideoViewShell;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import io.vov.vitamio.widget.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 视频播放
 */
@SuppressLint("NewApi")
public class CachePlayerActivity extends BaseActivity {
	
	/*********************************UI控件*******************************************/
	private FrameLayout videoContainer;
	private VideoViewShell videoView;
	private View vlcView;
	private RelativeLayout seekLayout;
	private TextView seekPositionText;
	private TextView seekDirectionText;
	private RelativeLayout notPermitLayout;
	private ImageView notPermitBackView;
	private RelativeLayout vipLayout;
	private ImageView vipButton;
	private ImageView vipBackView;
	private TextView vipTipText;
	private RelativeLayout hintLayout;
	private View progressLayout;
	private ImageView progressImage;
	private TextView progressText;
	private View bigPlayLayout;
	private View maskLayout;
	private TextView maskText;
	private View noNextLayout;
	private View unlockLayout;
	private RelativeLayout controlBarLayout;
	private RelativeLayout topLayout;
	private TextView programNameText;
	private ImageButton backButton;
	private LinearLayout lockLayout;
	private ImageButton lockButton;
	private LinearLayout dlnaLayout;
	private ImageButton dlnaButton;
	private LinearLayout shareLayout;
	private ImageButton shareButton;
	private LinearLayout optionSelectedLayout;
	private TextView optionSelectedText;
	private LinearLayout downloadLayout;
	private ImageButton downloadButton;
	private LinearLayout bitrateOptionsLayout;
	private RelativeLayout bottomLayout;
	private ImageButton playPauseButton;
	private ImageButton nextButton;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private View timeSlashView;
	private TextView totalTimeText;
	private Button soundButton;
	private ImageButton fullscreenButton;
	/*********************************UI控件*******************************************/
	
	//handler msg
	private static final int HANDLER_MSG_UPDATE_PROGRESS = 101;
	private static final int HANDLER_MSG_HIDE_MASK = 104;
	private static final int HANDLER_MSG_HIDE_CONTROLS = 105;
	private static final int HANDLER_MSG_HIDE_UNLOCK = 106;
	private static final int HANDLER_MSG_HIDE_NOTEX = 107;
	
	//定时器相关
	private static long lastControlShowTime = 0;
	/**
	 * These static show timestamps, together with lastControlShowTime above, double as visibility
	 * flags: 0 means hidden, and any other value is the millisecond time the overlay was shown,
	 * which starts its two-second auto-hide. Being static, they are shared by every instance of
	 * this activity.
	 */
	private static long lastMaskShowTime = 0;
	private static long lastUnlockShowTime = 0;

	private Context context;
	/**
	 * A new Timer is created on each onResume and cancelled in onPause, because a cancelled Timer
	 * cannot schedule tasks again.
	 */
	private Timer progressTimer;
	/**
	 * Carries out the UI changes the timer asks for; when getOwner returns null the message is
	 * ignored.
	 */
	private static class PlayerHandler extends WeakActivityHandler<CachePlayerActivity>{	
		public PlayerHandler(CachePlayerActivity a){
			super(a);	
		}
		
		@Override
		public void handleMessage(Message msg){
			CachePlayerActivity activity = getOwner();
			Log.e("CachePlayerActivity", "PlayerHandler handleMessage:" + msg);
			if (activity != null){
				switch(msg.what){
				case HANDLER_MSG_UPDATE_PROGRESS:
					activity.updateProgress();
					break;
					
				case HANDLER_MSG_HIDE_MASK:
					activity.hideMask();
					break;
					
				case HANDLER_MSG_HIDE_CONTROLS:
					activity.setControlsVisible(false);
					break;
					
				case HANDLER_MSG_HIDE_UNLOCK:
					activity.setUnlockVisible(false);
					break;
					
				case HANDLER_MSG_HIDE_NOTEX:
					activity.noNextLayout.setVisibility(View.GONE);
					break;
				}	
			}
		}
	}
	/**
	 * Created together with the activity so the timer thread can send it messages instead of
	 * touching views itself; exitPlayer empties its queue.
	 */
	private final Handler playerHandler = new PlayerHandler(this);

	/**电影路径*/
	private String videoPath=null;
	/**电影名称*/
	private String videoName=null;

	private final long controlHideDelay = 1000;//1s
	private final long maskHideDelay = 1000;
	
	/**
	 * Working copy used by adjustVolume; it stays -1 until the first volume drag.
	 */
	private int currentVolume = -1;
	
	/** 原始亮度值 */
	private float originalBrightness = -1.0f;
	
	/** 音量调节的滑动阈值(dp) */
	private final int volumeStep = 5;
	/**
	 * Period of ProgressTimerTask in milliseconds, also used as its first delay.
	 */
	private final long updateInterval = 1000;//1s
	
	/** 正在seek */
	private boolean seeking = false;
	/**
	 * Together with seeking, this keeps a drag in one mode: once set, onScroll will not start a
	 * seek (and seeking blocks volume and brightness) until resetGestureState clears both flags.
	 */
	private boolean adjustingBrightnessOrVolume = false;
	// 需要跳转的位置
	private long seekTargetPosition = 0;

	/**第一次播放视频时显示的提示框*/
	private boolean firstHintShowing = false;
	
	//设备音量
	private AudioManager audioManager;
	/**
	 * Read once in onCreate from the music stream; it is the upper bound for key and drag volume
	 * changes and the divisor of the volume percentage.
	 */
	private int maxVolume = 0;
	// 调整音量后进入静音则记录此次的值，从静音状态恢复时使用
	private int lastVolume = 0;

	/** 保存的播放位置,用于暂停和恢复 */
	private long savedPosition = 0;
	
	/**
	 * True between lockScreen and unlockScreen; while set, taps, drags, the play buttons and Back
	 * only reveal the unlock button.
	 */
	private boolean locked = false;
	
	@Override
	protected void prepareTopbar() {
	}
	
	/**
	 * Must run before setListeners and any other method that touches views. onCreate calls it only
	 * when the file exists, so on the missing-file path every view field stays null.
	 */
	private void findViews()
	{
		videoContainer = (FrameLayout) findViewById(R.id.video_v);	//视频容器
		notPermitLayout = (RelativeLayout) videoContainer.findViewById(R.id.video_notpermit_layout);
		notPermitBackView = (ImageView) notPermitLayout.findViewById(R.id.video_notpermit_back);
		vipLayout = (RelativeLayout) videoContainer.findViewById(R.id.video_vip_layout);			//video vip 布局容器
		vipButton = (ImageView) vipLayout.findViewById(R.id.video_vip_button);
		vipBackView = (ImageView) vipLayout.findViewById(R.id.video_vip_back);
		vipTipText = (TextView) vipLayout.findViewById(R.id.video_vip_tip);
		seekLayout = (RelativeLayout) findViewById(R.id.seek_v);
		seekDirectionText = (TextView) seekLayout.findViewById(R.id.seek_direction_txt);
		seekPositionText = (TextView) seekLayout.findViewById(R.id.seek_position_txt);
		
		progressLayout = videoContainer.findViewById(R.id.progress_v);			//进度条布局
		progressImage = (ImageView) progressLayout.findViewById(R.id.progressImg);
		progressText = (TextView) progressLayout.findViewById(R.id.progressTxt);
		
		bigPlayLayout = videoContainer.findViewById(R.id.bigplay_v);
		
		maskLayout = videoContainer.findViewById(R.id.mask_v);
		maskText = (TextView) maskLayout.findViewById(R.id.maskContent);
		
		hintLayout = (RelativeLayout) videoContainer.findViewById(R.id.hint);			//播放提示页面
		unlockLayout = videoContainer.findViewById(R.id.unlock_v);
		noNextLayout = videoContainer.findViewById(R.id.nonext_v);
		
		videoView = (VideoViewShell) videoContainer.findViewById(R.id.vlc);	//播放盒子
		
		vlcView = findViewById(R.id.vlc);
		
		controlBarLayout = (RelativeLayout) videoContainer.findViewById(R.id.layout_contrlbar);
		
		bottomLayout = (RelativeLayout) controlBarLayout.findViewById(R.id.layout_bottom);		//底部控制条布局
		playPauseButton = (ImageButton) bottomLayout.findViewById(R.id.btn_playandpause);
		nextButton = (ImageButton) bottomLayout.findViewById(R.id.btn_next);
		seekBar = (SeekBar) bottomLayout.findViewById(R.id.seek);
		currentTimeText = (TextView) bottomLayout.findViewById(R.id.text_time1);
		timeSlashView = bottomLayout.findViewById(R.id.text_slash);
		totalTimeText = (TextView) bottomLayout.findViewById(R.id.text_time2);
		soundButton = (Button) bottomLayout.findViewById(R.id.btn_sound);
		fullscreenButton = (ImageButton) bottomLayout.findViewById(R.id.btn_fullscreen);
		
		topLayout = (RelativeLayout) controlBarLayout.findViewById(R.id.layout_top);			//顶部控制条布局
		programNameText = (TextView) topLayout.findViewById(R.id.player_progname);
		backButton = (ImageButton) topLayout.findViewById(R.id.player_back);
		lockLayout = (LinearLayout) topLayout.findViewById(R.id.lock_layout);
		lockButton = (ImageButton) topLayout.findViewById(R.id.player_btn_lock);
		dlnaLayout = (LinearLayout) topLayout.findViewById(R.id.dlna_layout);
		dlnaButton = (ImageButton) topLayout.findViewById(R.id.player_btn_dlna);
		shareLayout = (LinearLayout) topLayout.findViewById(R.id.share_layout);
		shareButton = (ImageButton) topLayout.findViewById(R.id.player_btn_share);
		optionSelectedLayout = (LinearLayout) topLayout.findViewById(R.id.option_selected_layout);
		optionSelectedText = (TextView) topLayout.findViewById(R.id.option_selected_txt);
		downloadLayout = (LinearLayout) topLayout.findViewById(R.id.download_layout);
		downloadButton = (ImageButton) topLayout.findViewById(R.id.player_btn_download);
		bitrateOptionsLayout = (LinearLayout) findViewById(R.id.bitrate_select_options_layout);
	}

	/**
	 * Puts every overlay into its starting state, with only the control bar visible, and starts
	 * the buffering animation. It then hooks up the buttons and the seek bar, and through
	 * setPlayerListeners the player callbacks.
	 */
	private void setListeners() {
		videoView.setGestureListener(new PlayerGestureListener());
		notPermitLayout.setVisibility(View.GONE);// 播放加载正常隐藏
		vipLayout.setVisibility(View.GONE);
		fullscreenButton.setVisibility(View.GONE);
		dlnaLayout.setVisibility(View.GONE);
		shareLayout.setVisibility(View.GONE);
		optionSelectedLayout.setVisibility(View.GONE);
		downloadLayout.setVisibility(View.GONE);
		bitrateOptionsLayout.setVisibility(View.GONE);
		seekLayout.setVisibility(View.GONE);
		controlBarLayout.setVisibility(View.VISIBLE);
		topLayout.setVisibility(View.VISIBLE);
		bottomLayout.setVisibility(View.VISIBLE);
		noNextLayout.setVisibility(View.GONE);
		unlockLayout.setVisibility(View.GONE);
		progressLayout.setVisibility(View.GONE);
		bigPlayLayout.setVisibility(View.GONE);
		((AnimationDrawable)progressImage.getDrawable()).start();
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click handler first passes the clicked view to
				// MobileDispatcher.monitorListener and only then does its own work.
				List<Object> list = new ArrayList<>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "", "onClick",
						"onClick(Landroid/view/View;)V");
				exitPlayer();
			}
		});
		// Toggles mute. A non-zero volume is saved in lastVolume and the level is set to 0
		// silently; otherwise lastVolume is restored with the system volume panel shown.
		soundButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "", "onClick",
						"onClick(Landroid/view/View;)V");
				int volume = getVolume();
				if (volume > 0) {
					lastVolume = volume;
					soundButton.setBackgroundResource(R.drawable.sound_off);
					setVolume(0, false);
				} else {
					soundButton.setBackgroundResource(R.drawable.sound_on);
					setVolume(lastVolume, true);
				}
			}
		});
		unlockLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "", "onClick",
						"onClick(Landroid/view/View;)V");
				unlockScreen();
			}
		});
		lockButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "", "onClick",
						"onClick(Landroid/view/View;)V");
				lockScreen();
			}
		});
		seekBar.setMax(1000);	//进度条按千分比表示播放进度
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Counts as control activity, so the two-second auto-hide restarts after the user
				// lets go of the bar.
				lastControlShowTime = System.currentTimeMillis();
				long progress = seekBar.getProgress();
				long duration = videoView.getDuration();
				// Dragging to the very end stops playback and shows the large play button instead
				// of seeking.
				if(progress>=1000){
					videoView.stop();
					progressLayout.setVisibility(View.GONE);		//隐藏上一键盘的缓冲状态，显示暂停状态
					bigPlayLayout.setVisibility(View.VISIBLE);
				}else{
					// Example: progress 250 of 1000 with a 120000 ms duration seeks to 250 *
					// 120000 / 1000 = 30000 ms.
					long seekToTime = progress * duration / 1000;
					videoView.seekTo((int)seekToTime);
				}
				updatePlayButton();
			}
		});
		setPlayerListeners();
	}

	/**
	 * 播放器监听
	 */
	private void setPlayerListeners() {
		// Player callbacks: a tap toggles the controls, info updates the buffering text, and an
		// error or completion leaves the player.
		videoView.setPlayerEventListner(new PlayerEventListener() {

			@Override
			public void onTap(VideoView mp) {
				//电影播放第一次隐藏遮罩层
				if (firstHintShowing) {
					hintLayout.setVisibility(View.GONE);
					firstHintShowing = false;				
					// Records the current app version under FIRST_MOVIE_HINT, the same write the
					// hint's own click handler makes.
					SharedData.getInstance().put("FIRST_MOVIE_HINT",UpgradeManager.getVersion());
				} else {
					if (locked) {
						setUnlockVisible(true);
					} else {
						// A non-zero lastControlShowTime means the controls are showing, so this
						// tap hides them.
						if (lastControlShowTime != 0) {
							setControlsVisible(false);
						} else {
							setControlsVisible(true);
						}
					}
				}
			}


			@Override
			public boolean onInfo(int what, int extra) {
				// Shows the extra value of the info event as the buffering overlay's text.
				progressText.setText(extra + "");
				return false;
			}

			@Override
			public boolean onError(VideoView mp, int what, int extra) {
				ToastUtil.show(context, "");
				// Any playback error, like completion below, releases the player and finishes the
				// activity.
				exitPlayer();
				return false;
			}
			
			@Override
			public void onCompletion(VideoView mp) {
				ToastUtil.show(context, "");
				exitPlayer();
			}
			@Override
			public void onStop(VideoView mp) {
			}

			@Override
			public void onSeekComplete(VideoView mp) {
				// The buffering overlay is hidden once a seek has landed.
				progressLayout.setVisibility(View.GONE);
			}

			@Override
			public void onStart(VideoView mp) {
			}
		});
		// 播放暂停按钮的监听
		playPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "", "onClick",
						"onClick(Landroid/view/View;)V");
				// While locked, the button only reveals the unlock control.
				if (locked) {
					setUnlockVisible(true);
				} else {
					File videoFile = new File(videoPath);
					if(null != videoView && !StringUtil.isEmpty(videoPath) && videoFile.isFile() && videoFile.exists()){ //判断是否存在视频文件
						// Paused, completed and stopped all count as not playing and resume
						// through play(); any other state is treated as playing and gets paused.
						if (videoView.IsPlayerPaused()
								|| videoView.IsPlayerComplete() || videoView.IsPlayerStop()) {
							if (videoView.IsPlayerComplete()) {
							} else if (videoView.IsPlayerStop()) {
							}
							resumePlayback();
						} else {
							videoView.pause();
							bigPlayLayout.setVisibility(View.VISIBLE);//显示暂停状态
							progressLayout.setVisibility(View.GONE);		//隐藏上一键盘的缓冲状态，显示暂停状态
						}
						updatePlayButton();
					}
				}
			}
		});
		// The next button is never shown by this activity.
		nextButton.setVisibility(View.GONE);
		// The large play overlay, shown while paused or stopped, can only resume playback; it
		// never pauses.
		bigPlayLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "", "onClick",
						"onClick(Landroid/view/View;)V");
				if (locked) {
					setUnlockVisible(true);
				} else {
					if (videoView.IsPlayerPaused()
							|| videoView.IsPlayerComplete() || videoView.IsPlayerStop()) {
						resumePlayback();
					}
					updatePlayButton();
				}
			}
		});
		updatePlayButton();
	}
	
	/**
	 * 获取当前的音量
	 * 
	 * @return
	 */
	private int getVolume() {
		// Fetches the AudioManager again when needed, because exitPlayer sets it to null; returns
		// -1 when no manager is available.
		if (audioManager == null) {
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		}
		return (audioManager == null ? -1 : audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
	
	/**
	 * 调整音量
	 * 
	 * @param distanceX
	 * @param distanceY
	 */
	private void adjustVolume(float distanceX, float distanceY) {
		// Each scroll event moves the volume by at most one step, so a long drag made of many
		// events moves it several steps. Vertical events below the threshold leave the level
		// unchanged but still refresh the mask.
		currentVolume = getVolume();
		currentVolume = currentVolume < 0 ? 0 : currentVolume;
		if (Math.abs(distanceY) > Math.abs(distanceX)) {// 垂直滑动为主
			if (distanceY >= ActivityRouter.dip2px(context, volumeStep)) {// 音量调大,注意横屏时的坐标体系,尽管左上角是原点,但横向向上滑动为正
				if (currentVolume < maxVolume) {
					currentVolume++;
				}
			} else if (distanceY <= -ActivityRouter.dip2px(context, volumeStep)) {// 音量调小
				if (currentVolume > 0) {
					currentVolume--;
				}
			}
			// Example: maxVolume 15 and currentVolume 8 show 8 * 100 / 15 = 53% after integer
			// division.
			int volumePercentage = currentVolume * 100 / maxVolume;
			maskText.setText(volumePercentage + "%");
			maskLayout.setBackgroundResource((currentVolume < 1) ? R.drawable.movie_mute_bg
					: R.drawable.movie_volumn_bg);
			maskLayout.setVisibility(View.VISIBLE);
			// Starts the mask's two-second auto-hide in ProgressTimerTask.
			lastMaskShowTime = System.currentTimeMillis();
			
			setVolume(currentVolume, false);
			soundButton.setBackgroundResource((currentVolume < 1) ? R.drawable.sound_off
					: R.drawable.sound_on);
		}
	}
	
	/**
	 * showUI adds FLAG_SHOW_UI so the system volume panel appears. Passing 0 as the flags changes
	 * the level silently, as drags do, since they draw their own mask.
	 */
	private void setVolume(int volume, boolean showUI) {
		if (audioManager == null) {
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		}
		if (audioManager != null) {
			if (showUI) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume,
						AudioManager.FLAG_SHOW_UI);
			} else {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume,
						0);
			}
		}
	}
	
	/**
	 * percent is an offset from the brightness captured at the first brightness drag, not from the
	 * current value, so each scroll event sets the brightness from the whole drag distance.
	 */
	private void adjustBrightness(float percent) {
		// A window screenBrightness below 0 means no override is set; in that case, or at exactly
		// 0, the base brightness becomes 0.5.
		if (originalBrightness < 0) {
			originalBrightness = getWindow().getAttributes().screenBrightness;
			if (originalBrightness <= 0.00f) {
				originalBrightness = 0.5f;
			}
			if (originalBrightness < 0.01f) {
				originalBrightness = 0.01f;
			}
		}
		WindowManager.LayoutParams attrbs = getWindow().getAttributes();
		// Example: base 0.5 and percent 0.25 give 0.75, shown as 75%. The result is clamped to
		// 0.01..1.0, so the brightness never reaches 0.
		attrbs.screenBrightness = originalBrightness + percent;
		if (attrbs.screenBrightness > 1.0f) {
			attrbs.screenBrightness = 1.0f;
		} else if (attrbs.screenBrightness < 0.01f) {
			attrbs.screenBrightness = 0.01f;
		}
		getWindow().setAttributes(attrbs);
		maskText.setText((int)(attrbs.screenBrightness * 100) + "%");
		maskLayout.setBackgroundResource(R.drawable.movie_bright_bg);
		maskLayout.setVisibility(View.VISIBLE);
		
		lastMaskShowTime = System.currentTimeMillis();
	}
	
	/**
	 * Showing the controls stamps lastControlShowTime, refreshes the mute icon, progress and play
	 * icon, and shows the system bars. Hiding them clears the timestamp and, on KitKat and later,
	 * hides the navigation bar in immersive mode.
	 */
	private synchronized void setControlsVisible(boolean visible) {
		if(null!=controlBarLayout&&null!=topLayout&&null!=bottomLayout){
			controlBarLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
			topLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
			bottomLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
			if(visible){
				lastControlShowTime = System.currentTimeMillis();
				soundButton.setBackgroundResource(getVolume() > 0 ? R.drawable.sound_on : R.drawable.sound_off);
				updateProgress();
				updatePlayButton();
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
					getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_VISIBLE);
				}
			}else{
				lastControlShowTime = 0;
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
					getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
				}
			}
		}
	}
	
	/**
	 * Hides the controls first and then shows the unlock button, whose timestamp starts its own
	 * auto-hide.
	 */
	private void lockScreen() {
		locked = true;
		setControlsVisible(false);
		setUnlockVisible(true);
	}
	
	/**
	 * Clearing locked before showing the controls restores normal button and gesture handling.
	 */
	private void unlockScreen() {
		locked = false;
		setUnlockVisible(false);
		setControlsVisible(true);
	}
	
	private void setUnlockVisible(boolean visible) {
		if (visible) {
			unlockLayout.setVisibility(View.VISIBLE);
			lastUnlockShowTime = System.currentTimeMillis();
		} else {
			unlockLayout.setVisibility(View.GONE);
			lastUnlockShowTime = 0;
		}
	}
	
	private void hideMask() {
		maskLayout.setVisibility(View.GONE);
		lastMaskShowTime = 0;
	}
	
	/**
	 * Called on each timer tick while the controls show and on every show; it also re-enables the
	 * seek bar and the time labels.
	 */
	private void updateProgress() {
		if (videoView != null && seekBar != null) {
			seekBar.setVisibility(View.VISIBLE);
			seekBar.setEnabled(true);
			currentTimeText.setVisibility(View.VISIBLE);
			timeSlashView.setVisibility(View.VISIBLE);
			totalTimeText.setVisibility(View.VISIBLE);
			
			long position = videoView.getCurrentPosition();//当前位置
			long duration = videoView.getDuration();//总时长
			if (seekBar != null && duration > 0) {
				// The 1000L factor matches the bar's per-mille scale: 30000 ms of 120000 ms gives
				// 250. A zero duration leaves the bar untouched, while the time labels are still
				// written.
				long pos = 1000L * position / duration;
				seekBar.setProgress((int) pos);
			}
			currentTimeText.setText(StringUtil.formatTime((int) position));
			totalTimeText.setText(StringUtil.formatTime((int) duration));
		}
	}
	
	/**
	 * 更新播放/暂停按钮
	 */
	private void updatePlayButton() {
		// Shows the play icon when the player is completed, stopped or paused, and the
		// player_btn_stop icon only while it is playing.
		if(null!=videoView){
			if (videoView.IsPlayerComplete() || videoView.IsPlayerStop()) {
				playPauseButton.setImageResource(R.drawable.player_btn_play);
			} else {
				if (!videoView.IsPlayerPaused()) {
					playPauseButton.setImageResource(R.drawable.player_btn_stop);//暂停按钮
				} else {
					playPauseButton.setImageResource(R.drawable.player_btn_play);//开始播放按钮
				}
			}
		}
	}
	
	/**
	 * 开始播放视频文件
	 */
	private void startPlayback() {
		// Hides the title when no VIDEO_NAME was given, starts the file at position 0 and shows
		// the controls so that their auto-hide begins.
		if (StringUtil.isEmpty(videoName)) {
			programNameText.setVisibility(View.GONE);
		} else {
			programNameText.setText(videoName);
			programNameText.setVisibility(View.VISIBLE);			
		}
		videoView.startPlayLocalFile(videoPath, 0);
		setControlsVisible(true);
	}
	
	private void resumePlayback() {
		videoView.play();
		bigPlayLayout.setVisibility(View.GONE);			//隐藏暂停时的拨放按钮
	}

	/**
	 * 停止播放，并退出播放
	 */
	private void exitPlayer() {
		// Releases the player and drops pending handler messages, so no hide or progress update
		// reaches a finishing activity. It then restores the system bars and finishes. Clearing
		// audioManager makes getVolume and setVolume fetch it again if they are called later.
		if(videoView != null )
		{
			videoView.release();
			System.gc();
		}
		playerHandler.removeCallbacksAndMessages(null);//清除handler中的消息
		audioManager = null;
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_VISIBLE);
		}

		finish();//关闭本页面
	}
	
	/**
	 * 开始进度定时器
	 */
	private void startProgressTimer() {
		// The first tick comes after one interval, then one every updateInterval ms.
		progressTimer = new Timer();
		progressTimer.scheduleAtFixedRate(new ProgressTimerTask(), updateInterval, updateInterval);
	}
	
	/**
	 * 停止进度定时器
	 */
	private void stopProgressTimer() {
		if (progressTimer != null) {
			progressTimer.cancel();
		}
	}
	
	/**
	 * Runs on the Timer's thread, so it only sends messages and PlayerHandler does the view work.
	 * With one-second ticks and a 2000 ms limit, an overlay disappears between two and three
	 * seconds after it was shown.
	 */
	private class ProgressTimerTask extends TimerTask {
		@Override
		public void run() {
			if (lastControlShowTime != 0) {
				playerHandler.sendEmptyMessage(HANDLER_MSG_UPDATE_PROGRESS);
			}
			if (lastControlShowTime != 0 && (System.currentTimeMillis() - lastControlShowTime) > 2000L) {
				playerHandler.sendEmptyMessage(HANDLER_MSG_HIDE_CONTROLS);
			}
			if (lastMaskShowTime != 0 && (System.currentTimeMillis() - lastMaskShowTime) > 2000L) {
				playerHandler.sendEmptyMessage(HANDLER_MSG_HIDE_MASK);
			}
			if (lastUnlockShowTime != 0 && (System.currentTimeMillis() - lastUnlockShowTime) > 2000L) {
				playerHandler.sendEmptyMessage(HANDLER_MSG_HIDE_UNLOCK);
			}
		}
	}
	
	/**
	 * Turns touch gestures on the video into seeks, volume and brightness changes and play/pause
	 * toggles; resetGestureState completes a drag.
	 */
	public class PlayerGestureListener extends VideoViewShell.GestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}
		
		
		
		/**
		 * The mode is chosen per event. A mostly horizontal move starts or continues a seek
		 * preview unless a volume or brightness drag is under way. A mostly vertical move larger
		 * than one hundredth of the view height (720 px gives 7 px) adjusts volume in the right
		 * quarter or brightness in the left quarter, unless a seek is under way. Vertical drags in
		 * the middle half do nothing.
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			
			// 防止锁定后切换遮罩层至初始状态
			if (locked) {
				setUnlockVisible(true);		//锁屏状态
			} else {
				if (videoView != null && videoView.IsPlayerPrepared()) {
					if (e1 != null && e2 != null) {						
						int h = videoView.getHeight();
						int w = videoView.getWidth();	//视频区域宽度
						
						float x = e1.getX();	//手指按下的横坐标，此坐标只有宽度有效
						float y = e1.getY();	//手指按下的纵坐标，此坐标只有高度有效
						int ty = (int) e2.getRawY();	//手指移动到的纵坐标，此坐标只有高度有效
						int raw_tx = (int) e2.getRawX();	//手指移动到的横坐标，此坐标只有宽度有效
						
						if (Math.abs(distanceX) > Math.abs(distanceY) && !adjustingBrightnessOrVolume) {// 手势偏向水平方向,且未在调节亮度或音量
							seeking = true;
							// Fraction of the view width covered since touch-down; for example x
							// 200, raw_tx 450 and width 1000 give 0.25 of the duration forward.
							float fraction = (raw_tx - x) / w;
							seekByFraction(fraction);
						} else if (Math.abs(distanceY) > (h / 100)) {// 手势偏向垂直方向，右侧四分之一调节音量，左侧四分之一调节亮度
							if (x > w * 3.0 / 4) {//右边滑动为声音    3/4
								if (!seeking) {
									adjustingBrightnessOrVolume = true;
									adjustVolume(distanceX, distanceY);
								}
							} else if (x < w / 4.0) {//左边滑动为亮度    1/4
								if(!seeking){
									adjustingBrightnessOrVolume = true;
									// An upward drag gives a positive offset: start y 600 and
									// current ty 400 on an 800 px view brighten by 0.25.
									adjustBrightness((y - ty) / h);								
								}
							}
						}					
					}
				}
			}
			// The scroll is always consumed, even when locked or when the player is not yet
			// prepared.
			return true;
		}
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (videoView != null && playPauseButton != null) {
				// A double tap acts exactly like the play/pause button, including its lock check.
				return playPauseButton.performClick();
			}
			return true;
		}
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (videoView != null) {
				videoView.onClick();
			}
			return true;
		}
		/**
		 * 恢复触屏状态
		 */
		public void resetGestureState() {
			// Completes a drag. A pending seek is applied only now, to the position seekByFraction
			// stored, and the volume/brightness mask is hidden at once instead of waiting for the
			// timer. While locked, neither happens and only the unlock button shows.
			if (locked) {
				setUnlockVisible(true);
			} else {
				if (seeking) {
					seekLayout.setVisibility(View.GONE);
					videoView.seekTo((int)seekTargetPosition);
					seeking = false;
				}
				if (adjustingBrightnessOrVolume) {
					maskLayout.setVisibility(View.GONE);
					adjustingBrightnessOrVolume = false;
				}
			}
		}
	}
	
	/**
	 * Previews a seek without performing it: it hides the volume/brightness mask, shows the target
	 * time in the seek overlay and stores it in seekTargetPosition.
	 */
	private void seekByFraction(float fraction) {
		maskLayout.setVisibility(View.GONE);
		long currentPosition = videoView.getCurrentPosition();	//获取当前播放的时间
		long duration = videoView.getDuration();
		seekDirectionText.setText(fraction > 0 ? "" : "");
		// Example: current position 60000 ms, fraction 0.25 and duration 200000 ms give 110000 ms;
		// the result is then clamped to 0..duration.
		double targetPosition = currentPosition + (double) fraction * duration;
		if (targetPosition < 0) {
			targetPosition = 0;
		} else if (targetPosition > duration) {
			targetPosition = duration;
		}
		String curTimeStr = StringUtil.formatTime((int)targetPosition);
		String totalTimeStr = StringUtil.formatTime((int)duration);
		seekPositionText.setText(curTimeStr + "/" + totalTimeStr);
		seekLayout.setVisibility(View.VISIBLE);
		seekTargetPosition = (long) targetPosition;
	}
	
	/**
	 * The intent extras are read first, since every later branch depends on whether VIDEO_PATH
	 * names an existing file. maxVolume is read before any view exists so that the key and drag
	 * handlers have their bound.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);
		context = this;
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		Intent intent=getIntent();
		videoPath=intent.getStringExtra("VIDEO_PATH");		//缓存路径
		videoName=intent.getStringExtra("VIDEO_NAME"); 
		
		if(!StringUtil.isEmpty(videoPath) && new File(videoPath).isFile() && new File(videoPath).exists()){ //判断是否存在视频文件		
			findViews();
			setListeners();
			
			// When the hint shows, playback waits for a tap on it; that tap records the hint as
			// seen and calls startPlayback.
			if (ActivityRouter.shouldShowHint()) {
				bigPlayLayout.setVisibility(View.GONE);
				progressLayout.setVisibility(View.GONE);
				hintLayout.setVisibility(View.VISIBLE);
				firstHintShowing = true;			
				hintLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						List<Object> list = new ArrayList<>();
						list.add(v);
						MobileDispatcher.monitorListener(list, "", "onClick",
								"onClick(Landroid/view/View;)V");
						if (firstHintShowing) {
							SharedData.getInstance().put("FIRST_MOVIE_HINT",UpgradeManager.getVersion());
							hintLayout.setVisibility(View.GONE);
							firstHintShowing = false;	
							startPlayback();
						}
					}
				});
			} else {
				startPlayback();
			}
			
		}else{//缓存的影片被删除了
			// This dialog is built without findViews having run, so its exit goes through
			// exitPlayer with videoView still null.
			TextView tip = new TextView(context);
			tip.setTextSize(16);
			tip.setTextColor(context.getResources().getColorStateList(R.color.black));
			tip.setLineSpacing(1.0f, 1.5f);
			tip.setGravity(Gravity.LEFT);
			tip.setText("缓存的影片被删除了~\n点击确定后退出播放");
			CustomDialogHelper.showDialog(context, "", tip, R.string.ok, 
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							List<Object> list = new ArrayList<>();
							list.add(v);
							MobileDispatcher.monitorListener(list, "", "onClick",
									"onClick(Landroid/view/View;)V");
							CustomDialogHelper.dismissDialog();
							exitPlayer();
						}
					}, 0, null, false);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Volume keys change the music stream by one step with the system panel shown, and also show
	 * the controls unless locked; both keys are consumed. Example: Volume Down turns 5 into 4 and
	 * keeps 0 at 0, and Volume Up at maxVolume stays at maxVolume.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean result;
		if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
			if (!locked) {
				setControlsVisible(true);
			}
			int volume = getVolume();
			setVolume(volume > 0 ? --volume : 0, true);
			soundButton
					.setBackgroundResource((volume <= 0) ? R.drawable.sound_off
							: R.drawable.sound_on);
			result = true;
		}else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP){
			if (!locked) {
				setControlsVisible(true);
			}
			int volume = getVolume();
			setVolume(volume < maxVolume ? ++volume : maxVolume, true);
			soundButton
					.setBackgroundResource((volume <= 0) ? R.drawable.sound_off
							: R.drawable.sound_on);
			result = true;
		}else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (locked) {
				setUnlockVisible(true);
				result = true;
			} else {
				exitPlayer();
				// Back while unlocked releases the player, then lets the base class handle the
				// key.
				result = super.onKeyDown(keyCode, event);
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	/**
	 * Stops the ticks first so no hide or progress message arrives while paused, then remembers
	 * the position of a player that is not stopped.
	 */
	@Override
	public void onPause() {
		super.onPause();
		stopProgressTimer();
		if(null != videoView && !videoView.IsPlayerStop()){
			savedPosition = videoView.getCurrentPosition();
			videoView.pause();
		}
	}
	
	/**
	 * Also runs on first start. The timer begins, and while savedPosition is still 0 only play()
	 * is called; after a pause, playback seeks back to the saved position.
	 */
	@Override
	public void onResume() {
		super.onResume();
		startProgressTimer();
		if(null != videoView && !videoView.IsPlayerStop()){
			if(!videoView.IsPlayerPrepared()){
			}
			resumePlayback();
			if (savedPosition != 0) {
				videoView.seekTo((int)savedPosition);
			}
		}
	}

}
