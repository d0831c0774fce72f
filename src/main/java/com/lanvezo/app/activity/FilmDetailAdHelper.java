/*
 * Drives the pre-roll, pause and banner advertisements on the film detail screen. parseAds fills
 * preAd, pauseAd and detailAd from a JSON response. The activity's player callbacks (onMessage,
 * onComplete, onRefresh) then show or hide the pre-roll, while showPauseAd and showBannerAd are
 * called directly. A pre-roll shows an image, or an MP4 from the app cache directory that is
 * downloaded first if absent; onPreAdShown then starts a CountdownThread that posts ticks to
 * activity.uiHandler, reports the impression and wires the click handlers. pausePlayback and
 * resumePlayback share the paused flag with the countdown thread, and release stops both the
 * countdown and the ad video.
 */
package com.lanvezo.app.activity;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.lanvezo.app.R;
import com.lanvezo.app.ad.AdMplus;
import com.lanvezo.app.ad.AdMplusParser;
import com.lanvezo.app.ad.AdUrlReportThread;
import com.lanvezo.app.ad.AdMaterial;
import com.lanvezo.app.ad.VideoDownloadThread;
import com.lanvezo.app.dialog.MessageDialog;
import com.lanvezo.app.record.PlayRecordManager;
import com.lanvezo.app.util.ActivityRouter;
import com.lanvezo.app.util.FileNameUtil;
import com.lanvezo.app.util.ImageLoader;
import com.lanvezo.app.util.ScreenUtil;
import com.lanvezo.app.util.StringUtil;
import com.lanvezo.player.BasePlayerActivity;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FilmDetailAdHelper implements BasePlayerActivity.PlayerListener {

	public interface AdDismissListener {
		public void onAdDismissed();
	}

	/**
	 * Ad slots filled by parseAds; each is null when the response has no matching key or the whole
	 * response is null.
	 */
	protected AdMplus preAd = null;
	protected AdMplus pauseAd = null;
	protected AdMplus detailAd = null;
	private FilmDetailActivity activity = null;
	private Context context = null;
	/**
	 * Seconds to count down for the pre-roll: showPreRollAd sets 10, and for a video onPrepared
	 * replaces it with the media length.
	 */
	private int adDuration = 0;
	private VideoDownloadThread downloadThread = null;
	/**
	 * Volatile because stopCountdown writes it on the calling thread while the CountdownThread
	 * loop reads it.
	 */
	private volatile boolean countdownStopped = false;
	/**
	 * Read by the countdown thread, which sleeps in one-second steps without counting down while
	 * this is true.
	 */
	private boolean paused = false;
	private CountdownThread countdownThread = null;
	/**
	 * Milliseconds captured by pausePlayback and restored by resumePlayback only when above zero;
	 * nothing here resets it.
	 */
	private int savedPosition = 0;
	private AdDismissListener listener;
	private ImageLoader imageLoader;
	/**
	 * These four views are looked up from activity.adPreView in showPreRollAd and stay null until
	 * then, which is why playVideo and onPreAdShown check them before use.
	 */
	private ImageView prePosterView;
	private VideoView videoView;
	private TextView countdownView;
	private TextView detailView;

	/**
	 * Registers itself as the activity's player listener, so the activity's onMessage, onComplete
	 * and onRefresh callbacks arrive in this helper.
	 */
	public FilmDetailAdHelper(FilmDetailActivity activity, Context context, AdDismissListener listener) {
		this.activity = activity;
		this.context = context;
		this.listener = listener;
		activity.setPlayerListener(this);
		imageLoader = new ImageLoader(this.context);
	}

	/**
	 * A thread is created only when none exists; a second call while one runs just clears the stop
	 * flag and keeps that thread's remaining count. stopCountdown nulls the field so the next call
	 * starts fresh.
	 */
	private void startCountdown(TextView timeText, int duration) {
		countdownStopped = false;
		if (countdownThread == null) {
			countdownThread = new CountdownThread(timeText, duration);
			countdownThread.start();
		}
	}

	private void playVideo(String url, final AdMplus ad) {
		// Does nothing before showPreRollAd has looked up the video view, or while an ad video
		// already plays.
		if (videoView == null || videoView.isPlaying()) {
			return;
		}
		prePosterView.setVisibility(View.GONE);

		videoView.setVisibility(View.VISIBLE);
		videoView.setVideoPath(url);
		videoView.requestFocus();
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Rounds the length up to whole seconds: a 15400 ms video gives 15400 / 1000 = 15,
				// plus 1 = 16 seconds of countdown.
				adDuration = mp.getDuration() / 1000 + 1;
				mp.start();
				// For video, the countdown and impression reporting wait until the media is
				// prepared, not until the path is set.
				onPreAdShown(ad);
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				videoView.clearFocus();
				videoView.setVisibility(View.GONE);
				// Calling showPreRollAd with show false hides the pre-roll view and calls
				// activity.endPreAd, then returns before looking at the ad.
				showPreRollAd(ad, false);
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				showPreRollAd(ad, false);
				// Returning false makes MediaPlayer also call the completion listener, so the
				// pre-roll is hidden a second time after an error.
				return false;
			}
		});
	}

	private void downloadVideo(String url, String path) {
		// The thread receives the activity's UI handler; nothing in this class plays the file once
		// it arrives, so it is only played by a later showPreRollAd call that finds it cached.
		downloadThread = new VideoDownloadThread(url, path, activity.uiHandler);
		downloadThread.start();
	}

	/**
	 * Shared by the pre-roll area and detail text: leaves fullscreen, opens the click-through URL,
	 * records a "pre" click, and fires the click tracking URLs on a background thread when there
	 * are any.
	 */
	private void handleAdClick(AdMplus ad) {
		activity.exitFullScreen();
		ActivityRouter.openUrl(activity, ad.getClickThroughUrl());
		PlayRecordManager.reportClick("pre");
		List<String> clickList = AdMplusParser.getClickUrls(ad);
		if (clickList != null && clickList.size() > 0) {
			AdUrlReportThread clickThread = new AdUrlReportThread(clickList, null);
			clickThread.start();
		}
	}

	/**
	 * Runs right after an image is displayed, or from onPrepared for a video; the countdown starts
	 * only if the countdown view was found.
	 */
	private void onPreAdShown(final AdMplus ad) {
		if (countdownView != null) {
			startCountdown(countdownView, adDuration);
		}
		PlayRecordManager.reportShow("pre");
		List<String> impressionList = AdMplusParser.getImpressionUrls(ad);
		if (impressionList != null && impressionList.size() > 0) {
			AdUrlReportThread impressionThread = new AdUrlReportThread(impressionList, null);
			impressionThread.start();
		}
		// pre trackers end

		if (!StringUtil.isEmpty(ad.getClickThroughUrl()) && detailView != null) {
			activity.adPreView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					List<Object> monitored = new ArrayList<Object>();
					monitored.add(v);
					MobileDispatcher.monitorListener(monitored, "com/lanvezo/app/activity/FilmDetailActivityAdHelper$1",
							"onClick", "onClick(Landroid/view/View;)V");
					handleAdClick(ad);
				}
			});
			detailView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					List<Object> monitored = new ArrayList<Object>();
					monitored.add(v);
					MobileDispatcher.monitorListener(monitored, "com/lanvezo/app/activity/FilmDetailActivityAdHelper$2",
							"onClick", "onClick(Landroid/view/View;)V");
					handleAdClick(ad);
				}
			});
		}

		if (countdownView != null) {
			// Tapping the countdown opens a non-cancelable dialog with a membership button and a
			// continue button.
			countdownView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					List<Object> monitored = new ArrayList<Object>();
					monitored.add(v);
					MobileDispatcher.monitorListener(monitored, "com/lanvezo/app/activity/FilmDetailActivityAdHelper$3",
							"onClick", "onClick(Landroid/view/View;)V");
					final MessageDialog dialog = new MessageDialog(activity);
					dialog.setMessage("开通会员免广告");
					dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
					dialog.setCancelable(false);
					dialog.setPositiveButton("开通会员", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							List<Object> monitoredInner = new ArrayList<Object>();
							monitoredInner.add(v);
							MobileDispatcher.monitorListener(monitoredInner,
									"com/lanvezo/app/activity/FilmDetailActivityAdHelper$3$1", "onClick",
									"onClick(Landroid/view/View;)V");
							dialog.dismiss();
							// In fullscreen it clicks back and play/pause, then sets pendingLogin
							// so the activity can handle login later; otherwise it opens login
							// through the presenter, but only while the activity is alive.
							if (activity.isFullScreen) {
								activity.backButton.performClick();
								activity.playPauseButton.performClick();
								activity.pendingLogin = true;
							} else {
								if (activity == null || activity.isFinishing() || activity.presenter == null) {
									return;
								}
								activity.presenter.openLoginOrXinJiang();
							}
						}
					});
					dialog.setNegativeButton("继续观看", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							List<Object> monitoredInner = new ArrayList<Object>();
							monitoredInner.add(v);
							MobileDispatcher.monitorListener(monitoredInner,
									"com/lanvezo/app/activity/FilmDetailActivityAdHelper$3$2", "onClick",
									"onClick(Landroid/view/View;)V");
							dialog.dismiss();
						}
					});
					dialog.show();
				}
			});
		}
	}

	/**
	 * Either the flag or the interrupt ends the loop at its next check; SystemClock.sleep does not
	 * throw on interrupt, so the thread finishes its current second first.
	 */
	private void stopCountdown() {
		if (countdownThread != null && countdownThread.isAlive()) {
			countdownStopped = true;
			countdownThread.interrupt();
		}
		// Cleared even when the thread already ended, so startCountdown can create a new one.
		countdownThread = null;
	}

	/**
	 * Posts one message per second to activity.uiHandler. With duration 3, it sends what 201 with
	 * arg1 3, 2 and 1 a second apart, then what 202, and exits.
	 */
	class CountdownThread extends Thread {
		private TextView label;
		private int remainingSeconds;

		public CountdownThread(TextView label, int duration) {
			this.label = label;
			this.remainingSeconds = duration;
		}

		@Override
		public void run() {
			while (!isInterrupted() && !countdownStopped) {
				// While paused, remainingSeconds is not decremented, so the countdown freezes
				// where it was.
				if (paused) {
					SystemClock.sleep(1000);
					continue;
				}
				if (remainingSeconds < 1) {
					Message stopMessage = Message.obtain();
					stopMessage.what = 202;
					activity.uiHandler.sendMessage(stopMessage);
					break;
				} else {
					Message tickMessage = Message.obtain();
					tickMessage.what = 201;
					tickMessage.obj = label;
					tickMessage.arg1 = remainingSeconds;
					activity.uiHandler.sendMessage(tickMessage);
					remainingSeconds--;
					SystemClock.sleep(1000);
				}
			}
		}
	}

	/**
	 * Dropping videoView makes playVideo, pausePlayback and resumePlayback do nothing until
	 * showPreRollAd looks the view up again.
	 */
	protected void release() {
		stopCountdown();
		if (videoView != null) {
			videoView.clearFocus();
			videoView.stopPlayback();
			videoView = null;
		}
	}

	protected void showBannerAd(final AdMplus ad) {
		// The banner is hidden first, so every early return leaves it hidden; only the first
		// material is used.
		activity.adLayout.setVisibility(View.GONE);
		if (ad == null || ad.getMaterials() == null || ad.getMaterials().size() < 1) {
			return;
		}
		AdMaterial mtr = ad.getMaterials().get(0);

		if (mtr == null || mtr.getType() == null || StringUtil.isEmpty(mtr.getUrl())) {
			return;
		}

		final ImageView adImg = (ImageView) activity.adLayout.findViewById(R.id.image_ad);

		if (adImg == null)
			return;
		int w = mtr.getW();
		int h = mtr.getH();
		if (w > 0 && h > 0) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

			int adWidth = ScreenUtil.getScreenWidth(context);
			// Height keeps the material's aspect ratio at full screen width: a 640x100 material on
			// a 1080 px screen gives 100 * 1080 / 640 = 168 px. Multiplying before dividing avoids
			// losing integer precision.
			int adHeight = (h * adWidth) / w;
			params.width = adWidth;
			params.height = adHeight;
			adImg.setLayoutParams(params);
		}

		switch (mtr.getType()) {

		case GIF:
			imageLoader.setDefaultImage(0);
			imageLoader.displayImage(mtr.getUrl(), adImg, true);
			break;
		case PNG:
		case JPG:
			imageLoader.setDefaultImage(0);
			imageLoader.displayImage(mtr.getUrl(), adImg, false);
			break;
		// Types other than GIF, PNG and JPG leave the banner hidden and report no impression.
		default:
			return;
		}

		activity.adLayout.setVisibility(View.VISIBLE);

		// banner trackers
		List<String> impressionList = AdMplusParser.getImpressionUrls(ad);
		if (impressionList != null && impressionList.size() > 0) {
			AdUrlReportThread impressionThread = new AdUrlReportThread(impressionList, null);
			impressionThread.start();
		}
		// banner trackers end

		if (StringUtil.isEmpty(ad.getClickThroughUrl())) {
			return;
		}

		activity.adLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				List<Object> monitored = new ArrayList<Object>();
				monitored.add(v);
				MobileDispatcher.monitorListener(monitored,
						"com/lanvezo/app/activity/FilmDetailActivityAdHelper$10", "onClick",
						"onClick(Landroid/view/View;)V");
				ActivityRouter.openUrl(activity, ad.getClickThroughUrl());
				List<String> clickList = AdMplusParser.getClickUrls(ad);
				if (clickList != null && clickList.size() > 0) {
					AdUrlReportThread clickThread = new AdUrlReportThread(clickList, null);
					clickThread.start();
				}
			}
		});
		return;

	}

	/**
	 * Every call first hides the pre-roll and calls endPreAd, so show false is the hide path; with
	 * show true a usable first material is then displayed by type.
	 */
	protected void showPreRollAd(final AdMplus ad, boolean show) {
		activity.adPreView.setVisibility(View.GONE);
		activity.endPreAd();
		if (!show || ad == null || ad.getMaterials() == null || ad.getMaterials().size() < 1) {
			return;
		}

		AdMaterial mtr = ad.getMaterials().get(0);

		if (mtr == null || mtr.getType() == null || StringUtil.isEmpty(mtr.getUrl())) {
			return;
		}

		prePosterView = (ImageView) activity.adPreView.findViewById(R.id.ad_pre_image);
		videoView = (VideoView) activity.adPreView.findViewById(R.id.adPlayer);
		countdownView = (TextView) activity.adPreView.findViewById(R.id.ad_time_textview);
		detailView = (TextView) activity.adPreView.findViewById(R.id.ad_detail_textview);

		activity.beginPreAd();
		// Images count down 10 seconds; the MP4 branch replaces this in onPrepared.
		adDuration = 10;
		prePosterView.setVisibility(View.VISIBLE);
		videoView.setVisibility(View.GONE);

		activity.adPreView.setVisibility(View.VISIBLE);

		switch (mtr.getType()) {

		case GIF:
			imageLoader.setDefaultImage(R.drawable.ad_pre_video_default);
			imageLoader.displayImage(mtr.getUrl(), prePosterView, true);
			break;
		case PNG:
		case JPG:
			imageLoader.setDefaultImage(R.drawable.ad_pre_video_default);
			imageLoader.displayImage(mtr.getUrl(), prePosterView, false);
			break;
		// The cache file name comes from the material URL. A cached file is played and an absent
		// one is downloaded; both paths return before onPreAdShown, because a video calls it from
		// onPrepared and a download shows nothing yet.
		case MP4:
			String videoName = FileNameUtil.getFileName(mtr.getUrl());
			String videoPath = ActivityRouter.getAppCacheDir() + File.separator + videoName;
			final File videoFile = new File(videoPath);
			if (videoFile.exists() && videoFile.isFile()) {
				playVideo(videoPath, ad);
			} else {
				downloadVideo(mtr.getUrl(), videoPath);
			}
			return;
		default:
			return;
		}
		onPreAdShown(ad);
	}

	/**
	 * Each slot is parsed on its own; Jackson's findValue searches the whole tree and returns the
	 * first match, and a missing key clears that slot.
	 */
	protected void parseAds(JsonNode jsonNode) {
		if (jsonNode == null || jsonNode.isNull()) {
			preAd = null;
			pauseAd = null;
			detailAd = null;
			return;
		}

		JsonNode preNode = jsonNode.findValue("_AID_PLAYER_PRE");
		if (preNode == null || preNode.isNull()) {
			preAd = null;
		} else {
			preAd = AdMplusParser.parse(preNode);
		}

		JsonNode pauseNode = jsonNode.findValue("_AID_PLAYER_PAUSE");
		if (pauseNode == null || pauseNode.isNull()) {
			pauseAd = null;
		} else {
			pauseAd = AdMplusParser.parse(pauseNode);
		}

		JsonNode detaiNode = jsonNode.findValue("_AID_PLAYER_DETAIL");
		if (detaiNode == null || detaiNode.isNull()) {
			detailAd = null;
		} else {
			detailAd = AdMplusParser.parse(detaiNode);
		}
	}

	@Override
	public void onMessage(String message) {
		// Any player message shows the pre-roll; the message text is ignored.
		showPreRollAd(preAd, true);
	}

	@Override
	public void onComplete() {
		showPreRollAd(preAd, false);
	}

	protected void showPauseAd(final AdMplus ad, boolean show) {
		// Like the pre-roll, the pause ad is hidden and endAd called before anything else, so show
		// false just hides it.
		activity.adPauseView.setVisibility(View.GONE);
		activity.endAd();
		if (!show || ad == null || ad.getMaterials() == null || ad.getMaterials().size() < 1) {
			return;
		}
		AdMaterial mtr = ad.getMaterials().get(0);

		if (mtr == null || mtr.getType() == null || StringUtil.isEmpty(mtr.getUrl())) {
			return;
		}

		final ImageView adImage = (ImageView) activity.adPauseView.findViewById(R.id.ad_pause_image);
		ImageView playButton = (ImageView) activity.adPauseView.findViewById(R.id.ad_play_image);
		ImageView closeButton = (ImageView) activity.adPauseView.findViewById(R.id.ad_close_image);

		int w = mtr.getW();
		int h = mtr.getH();
		if (w > 0 && h > 0) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			// Fits the image to the player height less a 10 dp margin top and bottom: a 600 px
			// player with 10 dp = 30 px gives 540 px, so a 300x200 material becomes 540 * 300 /
			// 200 = 810 px wide.
			int adHeight = activity.videoView.getHeight() - 2 * ActivityRouter.dip2px(context, 10);
			int adWidth = (adHeight * w) / h;
			params.width = adWidth;
			params.height = adHeight;
			adImage.setLayoutParams(params);
		}

		switch (mtr.getType()) {

		case GIF:
			imageLoader.setDefaultImage(R.drawable.banner_default);
			imageLoader.displayImage(mtr.getUrl(), adImage, true);
			break;
		case PNG:
		case JPG:
			imageLoader.setDefaultImage(R.drawable.banner_default);
			imageLoader.displayImage(mtr.getUrl(), adImage, false);
			break;
		default:
			return;
		}

		activity.adPauseView.setVisibility(View.VISIBLE);
		activity.beginAd();
		PlayRecordManager.reportShow("pau");

		// pause trackers
		List<String> impressionList = AdMplusParser.getImpressionUrls(ad);
		if (impressionList != null && impressionList.size() > 0) {
			AdUrlReportThread impressionThread = new AdUrlReportThread(impressionList, null);
			impressionThread.start();
		}
		// pause trackers end

		if (!StringUtil.isEmpty(ad.getClickThroughUrl())) {
			activity.adPauseView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					List<Object> monitored = new ArrayList<Object>();
					monitored.add(v);
					MobileDispatcher.monitorListener(monitored,
							"com/lanvezo/app/activity/FilmDetailActivityAdHelper$7", "onClick",
							"onClick(Landroid/view/View;)V");
					activity.exitFullScreen();
					ActivityRouter.openUrl(activity, ad.getClickThroughUrl());
					PlayRecordManager.reportClick("pau");
					List<String> clickList = AdMplusParser.getClickUrls(ad);
					if (clickList != null && clickList.size() > 0) {
						AdUrlReportThread clickThread = new AdUrlReportThread(clickList, null);
						clickThread.start();
					}
				}
			});
		}

		if (listener != null && playButton != null) {
			playButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					List<Object> monitored = new ArrayList<Object>();
					monitored.add(v);
					MobileDispatcher.monitorListener(monitored,
							"com/lanvezo/app/activity/FilmDetailActivityAdHelper$8", "onClick",
							"onClick(Landroid/view/View;)V");
					// Play hides the ad, calls endAd again and tells the listener to resume; the
					// close button below only hides it.
					showPauseAd(ad, false);
					activity.endAd();
					listener.onAdDismissed();
				}
			});
		}

		if (closeButton != null) {
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					List<Object> monitored = new ArrayList<Object>();
					monitored.add(v);
					MobileDispatcher.monitorListener(monitored,
							"com/lanvezo/app/activity/FilmDetailActivityAdHelper$9", "onClick",
							"onClick(Landroid/view/View;)V");
					showPauseAd(ad, false);
				}
			});
		}
	}

	/**
	 * Position is saved only if the ad video was playing; the paused flag is set either way,
	 * freezing the countdown.
	 */
	public void pausePlayback() {
		paused = true;
		if (videoView != null && videoView.isPlaying()) {
			videoView.pause();
			savedPosition = videoView.getCurrentPosition();
		}
	}

	public void resumePlayback() {
		paused = false;
		if (videoView != null) {
			// Starts before seeking, and seeks only when a position above zero was saved.
			videoView.start();
			if (savedPosition > 0) {
				videoView.seekTo(savedPosition);
			}
		}
	}

	/**
	 * Hides the pre-roll, stops the countdown and ad video, waits 100 ms on the calling thread,
	 * then plays the activity's main video.
	 */
	@Override
	public void onRefresh() {
		showPreRollAd(preAd, false);
		stopCountdown();
		if (videoView != null) {
			videoView.stopPlayback();
			videoView.clearFocus();
			videoView.setVisibility(View.GONE);
		}
		SystemClock.sleep(100);
		if (activity.videoView != null) {
			activity.videoView.play();
		}
	}
}
