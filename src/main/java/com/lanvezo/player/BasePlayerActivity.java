/*
 * Builds a video player screen on top of VideoViewShell: it binds the overlay views, wires buttons
 * and touch gestures to playback, volume and brightness, switches between full-screen landscape
 * and a half-screen portrait layout, and reacts to network changes. bindViews must run before
 * setupControls, setEpisode and the other view methods, because they use the bound fields without
 * binding anything themselves. A Timer started in onResume and stopped in onPause runs
 * ProgressTask once a second. It reads the static timestamps that touches, volume or brightness
 * changes and the unlock button set, and posts numbered messages to UiHandler, which does the view
 * work on the main thread. Playback events go out as messages to the optional eventHandler, and
 * callbacks go through PlayerListener and BitrateListener.
 */
package com.lanvezo.player;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.lanvezo.app.MainApplication;
import com.lanvezo.app.R;
import com.lanvezo.app.activity.BaseActivity;
import com.lanvezo.app.adapter.OptionAdapter;
import com.lanvezo.app.bean.Episode;
import com.lanvezo.app.bean.VideoRate;
import com.lanvezo.app.dialog.CustomDialogHelper;
import com.lanvezo.app.dialog.ListDialog;
import com.lanvezo.app.dialog.LoadingDialogHelper;
import com.lanvezo.app.dialog.MessageDialog;
import com.lanvezo.app.dialog.OkCancelListener;
import com.lanvezo.app.dialog.VideoAlertHelper;
import com.lanvezo.app.download.NetStateReceiver;
import com.lanvezo.app.ienum.NET_STATE;
import com.lanvezo.app.user.UserInfoSyncThread;
import com.lanvezo.app.util.ActivityRouter;
import com.lanvezo.app.util.KeyboardUtil;
import com.lanvezo.app.util.ResourceUtil;
import com.lanvezo.app.util.StringUtil;
import com.lanvezo.app.util.SystemBarHelper;
import com.lanvezo.app.util.ToastUtil;
import com.lanvezo.app.view.VideoViewShell;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 具备播放层功能的Activity基类
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class BasePlayerActivity extends BaseActivity implements NetStateReceiver.NetStateListener {

    /**
     * Callbacks driven by UiHandler: message 1 calls onComplete, message 2 calls onMessage with
     * the message's String object and then onRefresh, and message 202 calls only onRefresh.
     */
    public interface PlayerListener {
        public void onMessage(String message);

        public void onComplete();

        public void onRefresh();
    }

    /**
     * Receives clicks on bitrate options. The index is the option's position in the list given to
     * buildBitrateOptions, read back from the label's tag. onRateNotice receives the rate's URL as
     * its message argument.
     */
    public interface BitrateListener {
        public void onRateNotice(int code, String message);

        public void onRateSelected(int index);
    }

    /**
     * Holds the views of one inflated bitrate option. buildBitrateOptions creates one per rate and
     * keeps them in bitrateItems.
     */
    class BitrateItem {
        FrameLayout container;
        RelativeLayout background;
        ImageView vipIcon;
        TextView label;
    }

    private PlayerListener listener;
    private BitrateListener bitrateListener;
    /**
     * Every timer-driven and button-driven view change is posted here so it runs on the main
     * thread. The handler reaches the activity through getOwner and drops the message when that
     * returns null.
     */
    public final Handler uiHandler = new UiHandler(this);
    private NetStateReceiver netStateReceiver;

    /**
     * Optional sink set by a subclass. Every send is guarded by a null check. The codes used are
     * 60003 when the seek bar is dragged to its end, 60004 with the seek target in milliseconds as
     * a Long object, and 60005 with the volume percent, clamped to 0..100, in arg1.
     */
    private Handler eventHandler;
    /**
     * LIVE and REPLAY block horizontal seek gestures and disable the seek bar. Any mode other than
     * DEMAND also hides the share, download, bitrate and next controls.
     */
    private PlayerStreamMode streamMode = PlayerStreamMode.DEMAND;

    protected Context context;

    /**
     * Set only by the setContentView override. A null value means the player fills the whole
     * screen, so leaving full screen finishes the activity and toggleOrientation can only enter
     * full screen.
     */
    private View contentView = null;
    /**
     * Set to true by onAdDismissed and to false by the portrait branch of toggleOrientation.
     * onConfigurationChanged does not change it.
     */
    public boolean isFullScreen;
    protected final int maxRetries = 3;
    protected final long retryIntervalMs = 1000;
    public ImageButton backButton;
    public ImageButton playPauseButton;
    public VideoViewShell videoView;
    protected String source = null;
    protected int pendingState = 0;
    protected boolean isFirstLoad = false;
    /**
     * Saved only when the player is not stopped at pause time. onResume seeks back to it when it
     * is nonzero.
     */
    protected long pausedPosition = 0;// 进入后台时记录播放位置，用于恢复

    protected FrameLayout videoFrame;
    protected RelativeLayout notPermitLayout;
    private ImageView notPermitBackButton;
    protected RelativeLayout vipLayout;
    protected ImageView vipButton;
    protected ImageView vipTipImage;
    protected ImageView vipBackButton;
    protected TextView vipTipText;
    protected RelativeLayout seekLayout;
    protected TextView seekDirectionText;
    protected TextView seekPositionText;
    protected View progressView;
    protected ImageView progressImage;
    protected TextView progressText;
    protected View bigPlayView;
    protected View maskView;
    protected TextView maskText;
    protected RelativeLayout controlBarLayout;
    protected RelativeLayout topLayout;
    protected TextView progNameText;
    protected ImageButton nextButton;
    protected LinearLayout lockLayout;
    protected ImageButton lockButton;
    protected View unlockView;
    protected LinearLayout dlnaLayout;
    protected ImageButton dlnaButton;
    protected LinearLayout shareLayout;
    protected ImageButton shareButton;
    protected LinearLayout optionSelectedLayout;
    protected TextView optionSelectedText;
    protected LinearLayout downloadLayout;
    protected ImageButton downloadButton;
    protected RelativeLayout bottomLayout;
    protected SeekBar seekBar;
    protected TextView currentTimeText;
    protected View slashView;
    protected TextView durationText;
    protected Button soundButton;
    protected ImageButton fullscreenButton;
    protected View noNextView;
    protected View vlcView;
    protected LinearLayout bitrateOptionsLayout;

    /**
     * These timestamps are static, so every instance shares them. ProgressTask reads them on the
     * Timer thread. Zero means nothing is waiting to auto-hide. Any nonzero value older than 2000
     * ms triggers its hide message, for example a control bar shown at 10 000 ms is hidden on the
     * first tick after 12 000 ms.
     */
    protected static long lastTouchTime = 0;
    protected static long lastVolumeChangeTime = 0;
    protected static long lastLockShowTime = 0;

    /**
     * While set, scroll gestures only show the unlock button, the volume keys leave the control
     * bar hidden, and Back in full screen shows the unlock button instead of leaving.
     */
    public boolean isLocked;
    protected boolean hintShown = false;

    protected AudioManager audioManager;
    /**
     * maxVolume is read in onCreate and divides every volume percentage. savedVolume holds the
     * level from before the sound button muted the stream, so the next press can restore it.
     */
    protected int maxVolume = 0;
    protected int savedVolume = 0;

    /**
     * isShowingAd blocks scroll, tap and double-tap gestures. isShowingPreAd is only recorded.
     * Both pairs of begin and end methods also set VideoViewShell's static ad flag.
     */
    protected boolean isShowingAd = false;
    protected boolean isShowingPreAd = false;

    /**
     * Starts as NO_STATE, so a MOBILE_CONNECTED event arriving before any Wi-Fi event does not
     * pause playback.
     */
    private NET_STATE netState = NET_STATE.NO_STATE;

    /**
     * Changes only when bitrate items exist. ProgressTask checks it so the control bar is not
     * auto-hidden while the option list is open.
     */
    private boolean isBitrateOptionsShown = false;

    private List<BitrateItem> bitrateItems = null;

    private Episode episode = null;

    /**
     * Set in onPause when the user had already paused the video, so onResume does not resume it.
     * onResume clears it every time.
     */
    private boolean wasPaused = false;

    /**
     * When true, setControlsVisible also hides the download and bitrate buttons in full screen.
     */
    public boolean isDownloadDisabled = false;

    private Timer progressTimer;

    /**
     * ProgressTask first runs one second after the timer starts and then runs every second.
     */
    private final long initialDelayMs = 1000, periodMs = 1000;

    /**
     * -1 marks a value not yet read. currentBrightness is read from the window only on the first
     * brightness gesture and then kept as the base that later offsets are added to. currentVolume
     * is read again on every volume gesture.
     */
    private int currentVolume = -1;
    private float currentBrightness = -1f;
    /**
     * A vertical scroll step in the right quarter must move at least this many dp, converted to
     * pixels, to change the volume by one step.
     */
    private final int swipeStepDp = 5;
    /**
     * These make a gesture one kind or the other: once seeking starts, vertical adjustments are
     * ignored, and once an adjustment starts, horizontal seeks are ignored. resetGestureState
     * clears both.
     */
    private boolean isSeeking = false;
    private boolean isAdjusting = false;
    /**
     * Calculated by previewSeek during a horizontal drag and applied by resetGestureState when the
     * drag ends.
     */
    private long seekTargetMs = 0;

    /**
     * Filled by finishPlayer from the current position just before the player is released.
     */
    protected long lastPlayPosition = 0;

    /**
     * Stops showOptionsDialog from opening a second list while one is on screen. It is set by the
     * show listener and cleared by the dismiss listener.
     */
    private boolean isDialogShowing = false;

    protected void setEventHandler(Handler eventHandler) {
        this.eventHandler = eventHandler;
    }

    /**
     * Most lookups search inside a container found in an earlier step (videoFrame, then its
     * sub-layouts), so each container must exist in v or the next lookup fails with a null.
     * seekLayout, vlcView and bitrateOptionsLayout are found through the activity's findViewById
     * instead of v. videoView and vlcView use the same id.
     */
    protected void bindViews(View v) {
        videoFrame = (FrameLayout) v.findViewById(R.id.video_v);
        notPermitLayout = (RelativeLayout) videoFrame.findViewById(R.id.video_notpermit_layout);
        notPermitBackButton = (ImageView) notPermitLayout.findViewById(R.id.video_notpermit_back);
        vipLayout = (RelativeLayout) videoFrame.findViewById(R.id.video_vip_layout);
        vipButton = (ImageView) vipLayout.findViewById(R.id.video_vip_button);
        vipTipImage = (ImageView) vipLayout.findViewById(R.id.video_vip_tip_img);
        vipBackButton = (ImageView) vipLayout.findViewById(R.id.video_vip_back);
        vipTipText = (TextView) vipLayout
                .findViewById(R.id.video_vip_tip);
        seekLayout = (RelativeLayout) findViewById(R.id.seek_v);
        seekDirectionText = (TextView) seekLayout.findViewById(R.id.seek_direction_txt);
        seekPositionText = (TextView) seekLayout.findViewById(R.id.seek_position_txt);
        progressView = videoFrame.findViewById(R.id.progress_v);
        progressImage = (ImageView) progressView.findViewById(R.id.progressImg);
        progressText = (TextView) progressView.findViewById(R.id.progressTxt);
        bigPlayView = videoFrame.findViewById(R.id.bigplay_v);

        maskView = videoFrame.findViewById(R.id.mask_v);
        maskText = (TextView) maskView.findViewById(R.id.maskContent);
        hintLayout = (RelativeLayout) videoFrame.findViewById(R.id.hint);

        unlockView = videoFrame.findViewById(R.id.unlock_v);
        noNextView = videoFrame.findViewById(R.id.nonext_v);

        videoView = (VideoViewShell) videoFrame.findViewById(R.id.vlc);
        vlcView = findViewById(R.id.vlc);

        controlBarLayout = (RelativeLayout) videoFrame.findViewById(R.id.layout_contrlbar);
        bottomLayout = (RelativeLayout) controlBarLayout.findViewById(R.id.layout_bottom);
        playPauseButton = (ImageButton) bottomLayout.findViewById(R.id.btn_playandpause);
        nextButton = (ImageButton) bottomLayout.findViewById(R.id.btn_next);
        seekBar = (SeekBar) bottomLayout.findViewById(R.id.seek);

        currentTimeText = (TextView) bottomLayout.findViewById(R.id.text_time1);
        slashView = bottomLayout.findViewById(R.id.text_slash);
        durationText = (TextView) bottomLayout.findViewById(R.id.text_time2);

        soundButton = ((Button) bottomLayout.findViewById(R.id.btn_sound));
        fullscreenButton = ((ImageButton) bottomLayout.findViewById(R.id.btn_fullscreen));

        topLayout = (RelativeLayout) controlBarLayout.findViewById(R.id.layout_top);
        progNameText = (TextView) topLayout.findViewById(R.id.player_progname);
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
     * Requires a non-null episode and bound views, because it rebuilds the bitrate list right away
     * from the episode's rates.
     */
    public void setEpisode(Episode episode) {
        this.episode = episode;
        buildBitrateOptions(this.episode.getPlayRates());
    }

    /**
     * netState is updated after the switch, so the check compares with the previous state. Only a
     * change from Wi-Fi to mobile pauses playback and starts UserInfoSyncThread. Result code 11
     * shows the exit dialog unless MainApplication.isVip is set; code 12 always shows
     * it.
     */
    @Override
    public void onNetStateChanged(NET_STATE state) {
        Log.e("player", state.toString());
        switch (state) {
            case MOBILE_CONNECTED:
                if (netState == NET_STATE.WIFI_CONNECTED) {
                    // Calls this activity's onPause directly, which stops the timer and pauses the
                    // video with its position saved. The exit dialog's OK button calls onResume to
                    // undo this.
                    onPause();
                    // The Handler is created on the thread running this callback, and the sync
                    // thread reports its result to it. Result codes other than 11 and 12 do
                    // nothing.
                    new UserInfoSyncThread(this, new Handler() {

                        @Override
                        public void handleMessage(Message msg) {
                            switch (msg.what) {
                                case 11:
                                    if (!MainApplication.isVip) {
                                        showExitDialog(ResourceUtil.getString(R.string.str_wifi_4g), "退出");
                                    }
                                    break;
                                case 12:
                                    showExitDialog(ResourceUtil.getString(R.string.str_wifi_4g), "退出");
                                    break;
                            }
                        }
                    })
                            .start();
                }
                break;
            case WIFI_CONNECTED:
                // Moving to Wi-Fi only shows a toast. Playback paused by an earlier switch stays
                // paused until the dialog is answered.
                ToastUtil.show(this, R.string.str_4g_wifi);
                break;

        }

        netState = state;
    }

    public void setPlayerListener(PlayerListener listener) {
        this.listener = listener;
    }

    public void setBitrateListener(BitrateListener bitrateListener) {
        this.bitrateListener = bitrateListener;
    }

    public void setStreamMode(PlayerStreamMode streamType) {
        this.streamMode = streamType;
    }

    /**
     * Lists the entries of a JSON array. Picking an entry sends its text through getContent with a
     * loading dialog shown, and picking the entry just past the last option opens the free-text
     * feedback dialog. Nothing happens while a list is already showing or when the context is not
     * an Activity.
     */
    protected void showOptionsDialog(final com.fasterxml.jackson.databind.JsonNode options, final Context context) {

        if (isDialogShowing || !(context instanceof Activity)) {

            return;
        }

        final ListDialog dialog = new ListDialog(this);

        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);

        OptionAdapter adapter = new OptionAdapter(options,
                context);

        dialog.setItems(adapter, new android.widget.AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Like every listener in this class, it first passes its arguments and a listener
                // descriptor to MobileDispatcher.monitorListener before doing its own work.
                List<Object> monitorArgs = new ArrayList<>();
                monitorArgs.add(parent);
                monitorArgs.add(view);
                monitorArgs.add(Integer.valueOf(position));
                monitorArgs.add(Long.valueOf(id));
                MobileDispatcher.monitorListener(monitorArgs, "com/lanvezo/player/BasePlayerActivity$12", "onItemClick",
                        "onItemClick(Landroid/widget/AdapterView;Landroid/view/View;IJ)V");

                if (options != null) {
                    // With three options, positions 0 to 2 submit that option's text and position
                    // 3 opens the feedback dialog. Any higher position does nothing.
                    if (position < options.size()) {
                        LoadingDialogHelper.showLoading(context, false);
                        getContent("https://api.example/feedback", options.get(position).asText());

                    } else if (position == options.size()) {
                        // 其他
                        showFeedbackDialog(context);

                    }
                }
                // Runs in every branch, including after the feedback dialog has opened, and fires
                // the dismiss listener that clears isDialogShowing.
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            public void onDismiss(DialogInterface dialog) {
                isDialogShowing = false;
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            public void onShow(DialogInterface dialog) {
                isDialogShowing = true;
            }
        });

        dialog.show();

    }

    /**
     * Clears the old rows and the item list first, so an empty or null list leaves bitrateItems
     * null and setBitrateOptionsVisible cannot show the panel. Each rate gets an inflated row
     * whose label carries its index as a tag for the click handler.
     */
    protected void buildBitrateOptions(List<VideoRate> rates) {
        bitrateOptionsLayout.removeAllViews();

        bitrateItems = null;

        if (rates == null || rates.size() < 1)
            return;

        bitrateItems = new ArrayList<BasePlayerActivity.BitrateItem>();

        FrameLayout layout;
        RelativeLayout bgLayout;
        TextView optionText;
        ImageView vipIcon;

        for (int j = 0; j < rates.size(); j++) {
            layout = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.cell_film_bitrate_option, null);
            bgLayout = (RelativeLayout) layout.findViewById(R.id.option_bg_layout);
            optionText = (TextView) layout.findViewById(R.id.option_txt);
            vipIcon = (ImageView) layout.findViewById(R.id.option_vip_image);
            final VideoRate rate = rates.get(j);
            optionText.setTag(j);
            // 是否有码率选择，如果没有则灰色，不可点击
            if (StringUtil.isEmpty(rate.getUrl())) {
                optionText.setTextColor(context.getResources().getColorStateList(R.color.gray));
                optionText.setEnabled(false);
            } else {
                optionText.setTextColor(context.getResources().getColorStateList(R.color.white));
                optionText.setEnabled(true);
            }
            // 判断是否为默认，如果选择则BG变红，否则隐藏BG
            if (rate.isSelected()) {
                // The selected rate's name is also written into the top-bar button. If several
                // rates are marked selected, the last one's name remains.
                optionSelectedText.setText(rate.getName());
                optionText.setTextColor(context.getResources().getColorStateList(R.color.sred));
                bgLayout.setBackground(context.getResources().getDrawable(R.drawable.film_bitrate_selected));
            } else {
                bgLayout.setBackground(null);
            }

            optionText.setText(rate.getName());
            // The checks run in priority order: no URL shows a toast, the current rate shows a
            // toast, a positive notice code goes to onRateNotice, and only the remaining case
            // reaches onRateSelected.
            optionText.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    List<Object> monitorArgs = new ArrayList<>();
                    monitorArgs.add(v);
                    MobileDispatcher.monitorListener(monitorArgs, "com/lanvezo/player/BasePlayerActivity$10", "onClick",
                            "onClick(Landroid/view/View;)V");
                    // 码率无链接则提示“没有该码率选择”
                    if (StringUtil.isEmpty(rate.getUrl())) {
                        ToastUtil.show(context, "没有该码率选择");
                        // 已选中的码率则提示“正在使用当前码率播放”
                    } else if (rate.isSelected()) {
                        ToastUtil.show(context, "正在使用当前码率播放");
                        // 网络和播放权限限制提示
                    } else if (rate.getNoticeCode() > 0) {
                        bitrateListener.onRateNotice(ActivityRouter.toInt(v.getTag()), rate.getUrl());
                        // 正常播放回调
                    } else {
                        if (bitrateListener != null) {
                            bitrateListener.onRateSelected(ActivityRouter.toInt(v.getTag()));
                        }
                    }
                }
            });

            if (rate.isVip()) {
                vipIcon.setVisibility(View.VISIBLE);
            } else {
                vipIcon.setVisibility(View.GONE);
            }

            // The rows are added in list order, so a row's position matches both its tag and its
            // index in bitrateItems.
            bitrateOptionsLayout.addView(layout);

            BitrateItem item = new BitrateItem();
            item.background = bgLayout;
            item.label = optionText;
            item.vipIcon = vipIcon;
            item.container = layout;
            bitrateItems.add(item);
        }

    }

    /**
     * Shown in landscape when ActivityRouter.shouldShowHint allows it. hintShown then records that
     * it was displayed.
     */
    protected RelativeLayout hintLayout;

    protected void setNotPermitVisible(boolean visible) {
        if (visible)
            notPermitLayout.setVisibility(View.VISIBLE);
        else
            notPermitLayout.setVisibility(View.GONE);
    }

    /**
     * The code and message arguments are not read. When visible, it always shows the tip image and
     * the pass button and hides the tip text.
     */
    protected void showVipLayout(boolean visible, int code, String... message) {
        if (!visible) {
            vipLayout.setVisibility(View.GONE);
        } else {
            vipLayout.setVisibility(View.VISIBLE);
            vipTipText.setVisibility(View.GONE);
            vipButton.setVisibility(View.GONE);

            vipTipImage.setVisibility(View.GONE);
            vipTipImage.setVisibility(View.VISIBLE);
            vipTipImage.setImageResource(R.drawable.tips);
            vipTipText.setVisibility(View.GONE);
            vipButton.setImageResource(R.drawable.pass);
            vipButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With no message it shows a fixed text about an empty video ID. Otherwise it shows only the
     * first message. Either way, confirming the dialog finishes the player.
     */
    protected void showPlayError(String... message) {
        if (message == null || message.length == 0) {
            showErrorDialog("视频播放失败", "视频ID为空\n点击确定后退出播放");
        } else {
            showErrorDialog("视频播放失败", message[0]);
        }
    }

    /**
     * Showing the unlock button stamps lastLockShowTime, so ProgressTask posts 106 to hide it
     * about two seconds later. Hiding it resets the stamp to zero so no hide is scheduled.
     */
    protected void setUnlockVisible(boolean visible) {
        if (visible) {
            unlockView.setVisibility(View.VISIBLE);
            lastLockShowTime = System.currentTimeMillis();
        } else {
            unlockView.setVisibility(View.GONE);
            lastLockShowTime = 0;
        }
    }

    /**
     * Codes 20013 and 20030 show the tip image and the pass button. Any other code shows the first
     * message, or a default text when there is none, and hides the button. The layout is made
     * visible only after its contents are set.
     */
    protected void showVipTip(boolean visible, int code, String... message) {
        if (!visible) {
            vipLayout.setVisibility(View.GONE);
        } else {
            switch (code) {
                case 20013:
                case 20030:
                    vipTipImage.setVisibility(View.VISIBLE);
                    vipTipImage.setImageResource(R.drawable.tips);
                    vipTipText.setVisibility(View.GONE);
                    vipButton.setImageResource(R.drawable.pass);
                    vipButton.setVisibility(View.VISIBLE);
                    break;
                default:
                    String str = (message == null || message.length <= 0)
                            ? "加载视频失败~"
                            : message[0];

                    vipTipText.setText(str);
                    vipTipText.setVisibility(View.VISIBLE);
                    vipButton.setVisibility(View.GONE);
                    break;
            }

            vipLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs the views bound by bindViews and the audioManager created in onCreate. It sets the
     * starting state: the control bar is visible, the other overlays are hidden, and every button
     * listener is attached.
     */
    protected void setupControls() {

        videoView.setGestureListener(new GestureHandler());

        seekLayout.setVisibility(View.GONE);

        notPermitLayout.setVisibility(View.GONE);
        notPermitBackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> monitorArgs = new ArrayList<>();
                monitorArgs.add(v);
                MobileDispatcher.monitorListener(monitorArgs, "com/lanvezo/player/BasePlayerActivity$1", "onClick",
                        "onClick(Landroid/view/View;)V");
                finish();
            }
        });
        vipLayout.setVisibility(View.GONE);
        vipBackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> monitorArgs = new ArrayList<>();
                monitorArgs.add(v);
                MobileDispatcher.monitorListener(monitorArgs, "com/lanvezo/player/BasePlayerActivity$2", "onClick",
                        "onClick(Landroid/view/View;)V");
                finish();
            }
        });

        controlBarLayout.setVisibility(View.VISIBLE);
        topLayout.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.VISIBLE);
        noNextView.setVisibility(View.GONE);
        unlockView.setVisibility(View.GONE);

        progressView.setVisibility(View.GONE);
        bigPlayView.setVisibility(View.GONE);
        ((AnimationDrawable) progressImage.getDrawable()).start();

        // 返回(如果全屏退出全屏)
        backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                List<Object> monitorArgs = new ArrayList<>();
                monitorArgs.add(v);
                MobileDispatcher.monitorListener(monitorArgs, "com/lanvezo/player/BasePlayerActivity$3", "onClick",
                        "onClick(Landroid/view/View;)V");
                // In full screen, Back leaves full screen instead of finishing the activity.
                if (isFullScreen) {

                    exitFullScreen();

                } else {
                    finishPlayer();
                }
            }
        });

        // 全屏与半屏切换
        fullscreenButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                List<Object> monitorArgs = new ArrayList<>();
                monitorArgs.add(v);
                MobileDispatcher.monitorListener(monitorArgs, "com/lanvezo/player/BasePlayerActivity$4", "onClick",
                        "onClick(Landroid/view/View;)V");
                // Routed through uiHandler: 102 runs toggleOrientation, which goes back to
                // portrait when a content view exists, and 103 runs onAdDismissed, which enters
                // landscape full screen.
                if (isFullScreen)
                    uiHandler.sendEmptyMessage(102);
                else
                    uiHandler.sendEmptyMessage(103);
            }
        });

        // 静音
        soundButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                List<Object> monitorArgs = new ArrayList<>();
                monitorArgs.add(v);
                MobileDispatcher.monitorListener(monitorArgs, "com/lanvezo/player/BasePlayerActivity$5", "onClick",
                        "onClick(Landroid/view/View;)V");
                // Decides from the stream's actual volume, not from a mute flag. A level above
                // zero is saved and muted. Otherwise savedVolume is restored and reported as a
                // percentage, for example 7 of 15 gives 700 / 15 = 46. If nothing was saved yet,
                // it restores 0.
                int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                if (volume > 0) {
                    savedVolume = volume;

                    soundButton.setBackgroundResource(R.drawable.sound_off);

                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);

                    if (eventHandler != null) {
                        Message message = new Message();

                        message.arg1 = 0;

                        message.what = 60005;

                        eventHandler.sendMessage(message);
                    }
                } else {
                    soundButton.setBackgroundResource(R.drawable.sound_on);

                    // A flags value of 1 is AudioManager.FLAG_SHOW_UI, so restoring the volume
                    // shows the system volume panel. Muting passes 0 and shows nothing.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 1);

                    int percentage = (100 * savedVolume) / maxVolume;

                    if (eventHandler != null) {
                        Message message = new Message();

                        if (percentage >= 100) {
                            message.arg1 = 100;
                        } else if (percentage < 0) {
                            message.arg1 = 0;
                        } else {
                            message.arg1 = percentage;
                        }

                        message.what = 60005;

                        eventHandler.sendMessage(message);
                    }
                }
            }
        });

        // 解锁视图
        unlockView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> monitorArgs = new ArrayList<>();
                monitorArgs.add(v);
                MobileDispatcher.monitorListener(monitorArgs, "com/lanvezo/player/BasePlayerActivity$6", "onClick",
                        "onClick(Landroid/view/View;)V");
                unlockScreen();
            }
        });

        // 加锁
        lockButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> monitorArgs = new ArrayList<>();
                monitorArgs.add(v);
                MobileDispatcher.monitorListener(monitorArgs, "com/lanvezo/player/BasePlayerActivity$7", "onClick",
                        "onClick(Landroid/view/View;)V");
                lockScreen();
            }
        });

        // The bar counts in thousandths of the duration, so progress 0 to 1000 covers the whole
        // video.
        seekBar.setMax(1000);
        seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                lastTouchTime = System.currentTimeMillis();

                // Converts progress to milliseconds, for example progress 250 of a 600 000 ms
                // video gives 150 000 ms. Dropping the thumb at 1000 stops playback, shows the big
                // play button and sends 60003 instead of seeking.
                long progress = seekBar.getProgress();
                long durationMs = videoView.getDuration();
                long wantedMs;

                if (progress < 1000) {
                    wantedMs = (progress * durationMs) / 1000;

                    videoView.seekTo((int) wantedMs);

                    if (eventHandler != null) {
                        Message msg = new Message();
                        msg.what = 60004;
                        msg.obj = wantedMs;

                        eventHandler.sendMessage(msg);
                    }

                } else {
                    videoView.stop();

                    progressView.setVisibility(View.GONE);

                    bigPlayView.setVisibility(View.VISIBLE);

                    if (eventHandler != null) {
                        eventHandler.sendEmptyMessage(60003);
                    }
                }

                // Runs after either branch, so the button shows play after a stop and keeps the
                // current state after a seek.
                updatePlayButton();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The loading spinner stays visible until something else hides it, such as the
                // stop branch above or message 108.
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }
        });

        // 选中码流按钮
        optionSelectedLayout.setVisibility(View.GONE);
        optionSelectedLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> monitorArgs = new ArrayList<>();
                monitorArgs.add(v);
                MobileDispatcher.monitorListener(monitorArgs, "com/lanvezo/player/BasePlayerActivity$9", "onClick",
                        "onClick(Landroid/view/View;)V");
                // Toggles the list. The flag changes only when option rows exist.
                setBitrateOptionsVisible(!isBitrateOptionsShown);
            }
        });
        // No rates have been built yet at this point, so this only makes sure the panel starts
        // hidden.
        setBitrateOptionsVisible(false);
    }

    /**
     * Hides the panel first. When there are no rows it stays hidden and the shown flag keeps its
     * old value.
     */
    private void setBitrateOptionsVisible(boolean visible) {
        bitrateOptionsLayout.setVisibility(View.GONE);
        if (bitrateItems != null && bitrateItems.size() >= 1) {
            if (visible)
                bitrateOptionsLayout.setVisibility(View.VISIBLE);
            else
                bitrateOptionsLayout.setVisibility(View.GONE);

            isBitrateOptionsShown = visible;
        }
    }

    /**
     * Returns early if the views are not bound. Showing the bar refreshes the sound icon, the
     * progress and the play button, and stamps lastTouchTime to start the two-second auto-hide.
     * Hiding it sets the stamp to zero, which stops ProgressTask's progress updates and its
     * repeated hide requests. In full screen the navigation bar is shown or hidden along with the
     * bar.
     */
    protected synchronized void setControlBarVisible(boolean visible) {
        if ((controlBarLayout == null) || (topLayout == null) || (bottomLayout == null))
            return;

        controlBarLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        topLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        bottomLayout.setVisibility(visible ? View.VISIBLE : View.GONE);

        if (!visible) {
            setBitrateOptionsVisible(false);
        }

        if (visible) {
            lastTouchTime = System.currentTimeMillis();
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            soundButton.setBackgroundResource(volume > 0 ? R.drawable.sound_on : R.drawable.sound_off);
            updateProgress();
            updatePlayButton();
            // 显示虚拟按键
            if (isFullScreen && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        } else {
            lastTouchTime = 0;
            // 设置navigation隐藏
            if (isFullScreen && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE);
            }
        }
    }

    private long lastBackPressTime;

    /**
     * Leaving needs two presses within two seconds. A press at 0 ms shows a toast, and a second
     * press at 1500 ms finishes the player because 1500 is not above 2000. lastBackPressTime
     * starts at 0, so the first press always shows the toast.
     */
    public void handleBack() {
        if ((System.currentTimeMillis() - lastBackPressTime) > 2000) {
            ToastUtil.show(this, R.string.touch_to_exitplay);
            lastBackPressTime = System.currentTimeMillis();
        } else {
            finishPlayer();
        }
    }

    /**
     * Unlocks first by clicking the unlock view, which runs unlockScreen. Without a content view
     * there is no half-screen layout to return to, so it finishes the player.
     */
    public void exitFullScreen() {
        if (isFullScreen) {
            if (isLocked) {
                unlockView.performClick();
            }

            if (contentView == null) {
                finishPlayer();
            } else {
                uiHandler.sendEmptyMessage(102);
            }
        }
    }

    /**
     * onScroll sorts each drag: a mostly horizontal drag previews a seek, a vertical drag in the
     * right quarter changes the volume, one in the left quarter changes the brightness, and one in
     * the middle does nothing. resetGestureState then applies or clears what onScroll set up.
     */
    public class GestureHandler extends VideoViewShell.GestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent lastEvent, MotionEvent thisEvent, float distanceX,
                                float distanceY) {

            if (isShowingAd) {
                return false;
            }

            if (isLocked) {
                setUnlockVisible(true);
                return false;
            }

            if (videoView == null || !videoView.IsPlayerPrepared()) {
                return false;
            }

            int width = videoView.getWidth();
            int height = videoView.getHeight();

            // The drag offset is measured from the first event's view-relative coordinates to the
            // current event's raw screen coordinates.
            float x = lastEvent.getX();
            float y = lastEvent.getY();

            int thisY = (int) thisEvent.getRawY();
            int thisX = (int) thisEvent.getRawX();

            if (Math.abs(distanceX) > Math.abs(distanceY) && !isAdjusting) {
                // SEEK
                boolean moveX = Math.abs(distanceX) > (width / 100);

                if (moveX) {
                    if (streamMode == PlayerStreamMode.LIVE ||
                            streamMode == PlayerStreamMode.REPLAY) {
                        return false;
                    }

                    isSeeking = true;
                    // Passes the horizontal offset as a fraction of the width. A 270 px drag on a
                    // 1080 px view gives 0.25, which previewSeek turns into a quarter of the
                    // duration.
                    previewSeek((thisX - x) / width);
                }
            } else {
                boolean moveY = Math.abs(distanceY) > (height / 100);

                if (moveY) {
                    // Only touches that start beyond three quarters of the width adjust the
                    // volume, and only those before one quarter adjust the brightness.
                    if (x > (width * 3.0) / 4.0) {
                        if (!isSeeking) {
                            isAdjusting = true;
                            adjustVolume(distanceX, distanceY);
                        }

                    } else if (x < width / 4.0) {
                        if (!isSeeking) {
                            isAdjusting = true;
                            // Dragging up gives a positive fraction of the height, which raises
                            // the brightness. A 480 px upward drag on a 1920 px view adds 0.25 to
                            // the base brightness.
                            adjustBrightness((y - thisY) / height);
                        }
                    }
                }
            }

            // Returns true only when the drag passed the checks above, even if it was too short to
            // act on.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Double-tap clicks the play/pause button and returns whether that button had a click
            // listener to run.
            if (isShowingAd || videoView == null) {
                return true;
            }

            return playPauseButton.performClick();
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (isShowingAd) {
                return true;
            }

            // A single tap is passed to the video view's own onClick. This class only blocks it
            // while an ad is showing.
            if (videoView != null) {
                videoView.onClick();
            }

            return true;
        }

        /**
         * When locked it only shows the unlock button. A pending seek is applied to seekTargetMs,
         * its overlay is hidden and 60004 is sent. A pending volume or brightness change only has
         * its mask hidden.
         */
        public void resetGestureState() {
            if (isLocked) {
                setUnlockVisible(true);
                return;
            }

            if (isSeeking) {
                seekLayout.setVisibility(View.GONE);
                videoView.seekTo((int) seekTargetMs);

                isSeeking = false;

                if (eventHandler != null) {
                    Message msg = new Message();
                    msg.what = 60004;
                    msg.obj = seekTargetMs;

                    eventHandler.sendMessage(msg);
                }
            }

            if (isAdjusting) {
                maskView.setVisibility(View.GONE);
                isAdjusting = false;
            }
        }
    }

    /**
     * VideoViewShell.setShowingAd is static, so the flag affects every VideoViewShell, not just
     * this player.
     */
    public void beginAd() {
        isShowingAd = true;

        VideoViewShell.setShowingAd(true);
    }

    public void endAd() {
        isShowingAd = false;

        VideoViewShell.setShowingAd(false);
    }

    public void beginPreAd() {
        isShowingPreAd = true;

        VideoViewShell.setShowingAd(true);
    }

    public void endPreAd() {
        isShowingPreAd = false;

        VideoViewShell.setShowingAd(false);
    }

    /**
     * Clearing lastVolumeChangeTime stops ProgressTask from posting 104 again.
     */
    protected void hideMask() {
        maskView.setVisibility(View.GONE);

        lastVolumeChangeTime = 0;
    }

    /**
     * First makes all progress views visible. LIVE then disables the bar, fills it and shows a
     * fixed label instead of times, and returns. REPLAY disables the bar but still shows the
     * times.
     */
    protected void updateProgress() {
        if (videoView != null && seekBar != null) {
            seekBar.setVisibility(View.VISIBLE);
            seekBar.setEnabled(true);
            currentTimeText.setVisibility(View.VISIBLE);
            slashView.setVisibility(View.VISIBLE);
            durationText.setVisibility(View.VISIBLE);

            switch (streamMode) {
                case LIVE:
                    seekBar.setEnabled(false);
                    seekBar.setProgress(1000);
                    slashView.setVisibility(View.GONE);
                    durationText.setVisibility(View.GONE);
                    currentTimeText.setText("LIVE");
                    return;
                case REPLAY:
                    seekBar.setEnabled(false);
                    break;
            }

            long currentMs = videoView.getCurrentPosition();
            long durationMs = videoView.getDuration();
            long positionMs;

            // Maps the position to thousandths, for example 90 000 of 600 000 ms gives 150. A zero
            // duration leaves the bar where it was.
            if (seekBar != null && durationMs > 0) {
                positionMs = (1000 * currentMs) / durationMs;
                seekBar.setProgress((int) positionMs);
            }

            currentTimeText.setText(StringUtil.formatTime((int) currentMs));
            durationText.setText(StringUtil.formatTime((int) durationMs));
        }
    }

    /**
     * Complete, stopped and paused all show the play icon. Any other state, including one still
     * preparing, shows the stop icon.
     */
    protected void updatePlayButton() {
        if (videoView != null) {
            if (videoView.IsPlayerComplete() || videoView.IsPlayerStop()) {
                playPauseButton.setImageResource(R.drawable.player_btn_play);
            } else if (videoView.IsPlayerPaused()) {
                playPauseButton.setImageResource(R.drawable.player_btn_play);
            } else {
                playPauseButton.setImageResource(R.drawable.player_btn_stop);
            }
        }
    }

    /**
     * The shell's own pausePosition is applied once and then set to zero, so a later resume does
     * not seek back to it again.
     */
    protected void resumePlayback() {
        videoView.play();
        bigPlayView.setVisibility(View.GONE);

        if (videoView.pausePosition > 0) {
            videoView.seekTo((int) videoView.pausePosition);
            videoView.pausePosition = 0;
        }
    }

    /**
     * Runs on the Timer's background thread and only posts message codes. 101 refreshes progress
     * each tick while the bar is shown, 105 hides the bar after two idle seconds unless the
     * bitrate list is open, 104 hides the mask, and 106 hides the unlock button. A code repeats
     * each tick until its handler clears the matching timestamp.
     */
    private class ProgressTask extends TimerTask {
        @Override
        public void run() {
            if (lastTouchTime != 0) {
                uiHandler.sendEmptyMessage(101);
            }

            if (lastTouchTime != 0 && System.currentTimeMillis() - lastTouchTime > 2000 && !isBitrateOptionsShown) {
                uiHandler.sendEmptyMessage(105);
            }

            if (lastVolumeChangeTime != 0 && System.currentTimeMillis() - lastVolumeChangeTime > 2000) {
                uiHandler.sendEmptyMessage(104);
            }

            if (lastLockShowTime != 0 && System.currentTimeMillis() - lastLockShowTime > 2000) {
                uiHandler.sendEmptyMessage(106);
            }
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again, so each resume creates a new one.
     */
    private void startProgressTimer() {
        progressTimer = new Timer();
        progressTimer.scheduleAtFixedRate(new ProgressTask(), initialDelayMs, periodMs);
    }

    private void stopProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
        }
    }

    /**
     * Listens for connectivity broadcasts with this activity as the listener, and also calls
     * onReceive once directly with a null intent right after registering.
     */
    private void registerNetReceiver() {

        // 注册网络状态监听
        netStateReceiver = new NetStateReceiver();
        netStateReceiver.setListener(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(netStateReceiver, filter);
        netStateReceiver.onReceive(this, null);
    }

    /**
     * Called from finishPlayer. The receiver field is kept after unregistering.
     */
    private void unregisterNetReceiver() {
        if (netStateReceiver != null)
            unregisterReceiver(netStateReceiver);
    }

    /**
     * Landscape sets the window to full screen, stretches the video frame to match its parent, may
     * show the hint, and hides the navigation bar. The cast requires the frame's parent to use
     * LinearLayout.LayoutParams. Portrait clears the full-screen flags and shows the system bars
     * again. isFullScreen is left to toggleOrientation and onAdDismissed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 全屏
            MainApplication.setPortrait(false);
            videoView.getVideoView().setVideoLayout(1, 0);
            setWindowFullScreen(this, true);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) videoFrame.getLayoutParams();
            params.height = LinearLayout.LayoutParams.MATCH_PARENT;
            params.width = LinearLayout.LayoutParams.MATCH_PARENT;
            videoFrame.setLayoutParams(params);

            if (ActivityRouter.shouldShowHint()) {
                hintLayout.setVisibility(View.VISIBLE);
                hintShown = true;
            }

            fullscreenButton.setImageResource(R.drawable.player_btn_half);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE);
            }

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 半屏
            MainApplication.isPortrait = true;

            videoView.getVideoView().setVideoLayout(1, 0);

            setWindowFullScreen(this, false);

            fullscreenButton.setImageResource(R.drawable.player_btn_full);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Turns message codes into view actions on the main thread. Code 201 needs a TextView in obj
     * and a number of seconds in arg1.
     */
    protected static class UiHandler extends WeakActivityHandler<BasePlayerActivity> {

        public UiHandler(BasePlayerActivity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            BasePlayerActivity activity = getOwner();

            if (activity == null) return;

            switch (msg.what) {
                case 1:
                    if (activity.listener != null)
                        activity.listener.onComplete();

                    break;
                case 2:
                    if (activity.listener != null) {
                        // A null obj passes null to onMessage. Any other obj must be a String or
                        // the cast fails.
                        String str = msg.obj == null ? null : (String) msg.obj;

                        activity.listener.onMessage(str);
                    }
                    // 继续执行刷新回调
                case 202:
                    if (activity.listener != null)
                        activity.listener.onRefresh();

                    break;
                case 101:
                    activity.updateProgress();

                    break;
                case 102:
                    activity.toggleOrientation();

                    break;
                case 103:
                    activity.onAdDismissed();

                    break;
                case 104:
                    activity.hideMask();

                    break;
                case 105:
                    activity.setControlBarVisible(false);

                    break;
                case 106:
                    activity.setUnlockVisible(false);

                    break;
                case 107:
                    activity.noNextView.setVisibility(View.GONE);

                    break;
                case 108:
                    activity.progressView.setVisibility(View.GONE);

                    break;
                case 201:
                    ((TextView) msg.obj).setText("会员免广告 " + msg.arg1 + "秒");

                    break;
            }
        }
    }

    /**
     * Sets or clears FLAG_FULLSCREEN through the window attributes, and adds or clears
     * FLAG_LAYOUT_NO_LIMITS so the window can extend past the system bars.
     */
    private void setWindowFullScreen(Activity activity, boolean bFullScreen) {
        if (bFullScreen) {
            WindowManager.LayoutParams WMLayoutParams = activity.getWindow().getAttributes();
            WMLayoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;

            activity.getWindow().setAttributes(WMLayoutParams);

            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        } else {
            WindowManager.LayoutParams WMLayoutParams = activity.getWindow().getAttributes();
            WMLayoutParams.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);

            activity.getWindow().setAttributes(WMLayoutParams);

            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    /**
     * The receiver is registered before audioManager is set, so network callbacks during setup do
     * not depend on audio.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        registerNetReceiver();

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void prepareTopbar() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The volume keys change the stream by one step within 0..maxVolume, update the sound icon and
     * return true, so the system does not change the volume a second time. Back in full screen
     * shows the unlock button or leaves full screen, Back while playing asks for a second press,
     * and otherwise Back finishes the player. Other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (!isLocked) {
                setControlBarVisible(true);
            }
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (volume > 0) {
                volume -= 1;
            }
            // The icon follows the new volume, so stepping down from 1 shows the muted icon.
            soundButton.setBackgroundResource(volume > 0 ? R.drawable.sound_on : R.drawable.sound_off);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 1);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (!isLocked) {
                setControlBarVisible(true);
            }
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (volume < maxVolume) {
                volume += 1;
            }
            soundButton.setBackgroundResource(volume > 0 ? R.drawable.sound_on : R.drawable.sound_off);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 1);
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isFullScreen) {
                if (isLocked) {
                    setUnlockVisible(true);
                    return true;
                }
                exitFullScreen();
                return true;
            } else if (videoView.IsPlayerPlaying()) {
                handleBack();
                return true;
            } else {
                finishPlayer();
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * Stops the timer before pausing so no tick posts view updates while in the background. A
     * video that was already paused is noted so onResume leaves it paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopProgressTimer();

        if (videoView != null) {
            if (videoView.IsPlayerPaused()) wasPaused = true;

            // Record position before pause
            if (!videoView.IsPlayerStop()) {
                pausedPosition = videoView.getCurrentPosition();
                videoView.pause();
            }
        }
    }

    /**
     * Restarts the timer, then resumes only a video that the user had not paused and that is not
     * stopped. The spinner shows while the player is still preparing.
     */
    @Override
    public void onResume() {
        super.onResume();
        startProgressTimer();

        if (!wasPaused) {
            if (videoView == null || videoView.IsPlayerStop()) return;

            if (!videoView.IsPlayerPrepared()) {
                progressView.setVisibility(View.VISIBLE);
            }

            resumePlayback();

            // Restore position after resume (skip if was paused before)
            if (pausedPosition != 0) {
                videoView.seekTo((int) pausedPosition);
            }
        }

        wasPaused = false;
    }

    /**
     * Only stores the view and does not call the superclass, so the passed view is not set as the
     * window content here. It becomes the area resized below the video in half screen.
     */
    @Override
    public void setContentView(View contentView) {
        this.contentView = contentView;
    }

    /**
     * The position is read before release. Pending uiHandler messages are removed so queued timer
     * actions do not run after the audioManager is nulled. finish() follows, and System.gc only
     * asks for a collection.
     */
    protected void finishPlayer() {

        unregisterNetReceiver();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }

        if (videoView != null) {
            lastPlayPosition = videoView.getCurrentPosition();
            videoView.release();
        }

        LoadingDialogHelper.dismissLoading();

        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }

        audioManager = null;
        isShowingAd = false;
        isShowingPreAd = false;

        finish();

        System.gc();
    }

    /**
     * Uses the protected context field, so a subclass must set it before any error is shown. The
     * dialog has only an OK button, which dismisses it and finishes the player.
     */
    private void showErrorDialog(String title, String message) {
        TextView messageView = new TextView(context);

        messageView.setTextSize(16);
        messageView.setTextColor(context.getResources().getColorStateList(R.color.black));
        messageView.setLineSpacing(1f, 1.5f);
        messageView.setPadding(15, 0, 0, 0);
        messageView.setGravity(Gravity.LEFT);
        messageView.setText(message);

        CustomDialogHelper.showDialog(context,
                title,
                messageView,
                R.string.ok,
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<Object> monitorArgs = new ArrayList<>();
                        monitorArgs.add(v);
                        MobileDispatcher.monitorListener(monitorArgs, "com/lanvezo/player/BasePlayerActivity$11",
                                "onClick", "onClick(Landroid/view/View;)V");

                        CustomDialogHelper.dismissDialog();
                        finishPlayer();
                    }
                },
                0,
                null,
                false);
    }

    protected void showExpiredUrlDialog() {
        showErrorDialog("视频播放失败", "视频播放地址失效\n点击确定后退出播放");
    }

    /**
     * Requests landscape, sizes the frame to the full screen and hides the content view, switches
     * to the full-screen backgrounds, and shows the title and the extra top controls. The next
     * button is shown only in DEMAND mode. The control bar itself is hidden until the user touches
     * the screen.
     */
    private void onAdDismissed() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        applyVideoSize(VideoSizeMode.SCREEN_FULL);

        bottomLayout.setBackgroundResource(R.drawable.player_full_ctrl_down_bg);
        topLayout.setBackgroundResource(R.drawable.player_full_ctrl_up_bg);

        progNameText.setVisibility(View.VISIBLE);

        if (streamMode == PlayerStreamMode.DEMAND) {
            nextButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.GONE);
        }

        setControlsVisible(true);
        setControlBarVisible(false);

        isFullScreen = true;
    }

    /**
     * Without a content view this only enters full screen, and does nothing if already in it. With
     * a content view it always returns to portrait at 16:9 for DEMAND and 4:3 for other modes,
     * hiding the full-screen-only controls.
     */
    private void toggleOrientation() {
        if (contentView == null) {
            if (!isFullScreen) {
                onAdDismissed();
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            if (streamMode == PlayerStreamMode.DEMAND) {
                applyVideoSize(VideoSizeMode.SCREEN_HALF_16_9);
            } else {
                applyVideoSize(VideoSizeMode.SCREEN_HALF_4_3);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }

            bottomLayout.setBackgroundResource(R.drawable.player_half_ctrl_down_bg);
            topLayout.setBackgroundResource(R.drawable.player_half_ctrl_up_bg);
            progNameText.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);

            setControlsVisible(false);
            setControlBarVisible(false);

            isFullScreen = false;
        }
    }

    /**
     * Download is always hidden here. The later checks run after the visible flag is applied, so
     * non-DEMAND modes and isDownloadDisabled can hide what the first step showed.
     */
    private void setControlsVisible(boolean visible) {
        setDlnaVisible(visible);
        downloadLayout.setVisibility(View.GONE);
        if (visible) {
            lockLayout.setVisibility(View.VISIBLE);
            shareLayout.setVisibility(View.VISIBLE);
            optionSelectedLayout.setVisibility(View.VISIBLE);
        } else {
            lockLayout.setVisibility(View.GONE);
            shareLayout.setVisibility(View.GONE);
            optionSelectedLayout.setVisibility(View.GONE);
        }

        if (streamMode != PlayerStreamMode.DEMAND) {
            shareLayout.setVisibility(View.GONE);
            downloadLayout.setVisibility(View.GONE);
            optionSelectedLayout.setVisibility(View.GONE);
        }

        if (isDownloadDisabled) {
            downloadLayout.setVisibility(View.GONE);
            optionSelectedLayout.setVisibility(View.GONE);
        }
    }

    private void setDlnaVisible(boolean visible) {
        if (visible)
            dlnaLayout.setVisibility(View.VISIBLE);
        else
            dlnaLayout.setVisibility(View.GONE);
    }

    /**
     * A negative window brightness means the system default. That case and zero both start from
     * 0.5. The result is clamped to 0.01..1.0, so a base of 0.5 plus 0.25 gives 0.75 and the mask
     * reads 75%. Stamping lastVolumeChangeTime makes ProgressTask hide the mask two seconds later.
     */
    private void adjustBrightness(float offset) {
        if (currentBrightness < 0) {
            currentBrightness = getWindow().getAttributes().screenBrightness;
            if (currentBrightness <= 0.00f) {
                currentBrightness = 0.50f;
            }
            if (currentBrightness < 0.01f) {
                currentBrightness = 0.01f;
            }
        }
        WindowManager.LayoutParams attributes = getWindow().getAttributes();

        attributes.screenBrightness = currentBrightness + offset;
        if (attributes.screenBrightness > 1.0f) {
            attributes.screenBrightness = 1.0f;
        } else if (attributes.screenBrightness < 0.01f) {
            attributes.screenBrightness = 0.01f;
        }
        getWindow().setAttributes(attributes);

        maskText.setText((int) (attributes.screenBrightness * 100) + "%");
        maskView.setBackgroundResource(R.drawable.movie_bright_bg);
        maskView.setVisibility(View.VISIBLE);

        lastVolumeChangeTime = System.currentTimeMillis();
    }

    /**
     * Acts only when the vertical part of the step is larger. A step of at least swipeStepDp up
     * raises the volume by one, and one of at least that size down lowers it, within 0..maxVolume.
     * For example 8 of 15 shows 800 / 15 = 53%, sets the stream, updates the sound icon and sends
     * that percentage as 60005.
     */
    private void adjustVolume(float distanceX, float distanceY) {
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        currentVolume = currentVolume < 0 ? 0 : currentVolume;

        int maskResourceId;
        int percentage;

        if (Math.abs(distanceY) > Math.abs(distanceX)) {
            if (distanceY >= ActivityRouter.dip2px(context, swipeStepDp)) {
                if (currentVolume < maxVolume) {
                    ++currentVolume;
                }
            } else if (distanceY <= -ActivityRouter.dip2px(context, swipeStepDp)) {
                if (currentVolume > 0) {
                    --currentVolume;
                }
            }

            percentage = (100 * currentVolume) / maxVolume;

            maskText.setText(percentage + "%");
            maskView.setBackgroundResource(currentVolume < 1 ?
                    R.drawable.movie_mute_bg : R.drawable.movie_volumn_bg);
            maskView.setVisibility(View.VISIBLE);

            lastVolumeChangeTime = System.currentTimeMillis();

            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);

            maskResourceId = currentVolume > 0 ? R.drawable.sound_on : R.drawable.sound_off;
            soundButton.setBackgroundResource(maskResourceId);

            if (eventHandler != null) {
                Message message = new Message();

                if (percentage >= 100) {
                    message.arg1 = 100;
                } else if (percentage < 0) {
                    message.arg1 = 0;
                } else {
                    message.arg1 = percentage;
                }

                message.what = 60005;

                eventHandler.sendMessage(message);
            }
        }
    }

    /**
     * The target is the current position plus the offset times the duration, clamped to
     * 0..duration. With 60 000 ms played, a 600 000 ms video and an offset of -0.2, it comes out
     * at -60 000 and is clamped to 0. Playback does not move until the gesture ends.
     */
    private void previewSeek(float offset) {
        maskView.setVisibility(View.GONE);

        long currentMs = videoView.getCurrentPosition();
        long durationMs = videoView.getDuration();

        if (offset > 0) {
            seekDirectionText.setText("正在快进");
        } else {
            seekDirectionText.setText("正在快退");
        }

        double offsetMs = currentMs + (double) offset * durationMs;

        offsetMs = offsetMs < 0 ? 0 : (offsetMs > durationMs ? durationMs : offsetMs);

        String offsetTime = StringUtil.formatTime((int) offsetMs);
        String durationTime = StringUtil.formatTime((int) durationMs);

        seekPositionText.setText(offsetTime + "/" + durationTime);

        seekLayout.setVisibility(View.VISIBLE);

        seekTargetMs = (long) offsetMs;
    }

    /**
     * Full screen takes the screen height minus the status bar. The half modes use the screen
     * width with a 16:9 or 4:3 height, for example 1080 gives 607 or 810. The content view gets
     * the remaining height, or is hidden in full screen.
     */
    private void applyVideoSize(VideoSizeMode videoSizeMode) {
        int videoViewWidth = 0, videoViewHeight = 0;

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();

        switch (videoSizeMode) {
            case SCREEN_FULL:
                int statusHeight = new SystemBarHelper(this).getConfig().getStatusBarHeight();

                videoViewHeight = screenHeight - statusHeight;
                videoViewWidth = screenWidth;
                break;
            case SCREEN_HALF_16_9:
                videoViewWidth = screenWidth;
                videoViewHeight = (videoViewWidth * 9) / 16;
                break;
            case SCREEN_HALF_4_3:
                videoViewWidth = screenWidth;
                videoViewHeight = (videoViewWidth * 3) / 4;
                break;
        }

        Log.e("BasePlayerActivity", "videoViewSize: " + videoViewWidth + ", " + videoViewHeight);

        ViewGroup.LayoutParams layoutParams = videoFrame.getLayoutParams();
        layoutParams.width = videoViewWidth;
        layoutParams.height = videoViewHeight;
        videoFrame.setLayoutParams(layoutParams);

        if (videoSizeMode == VideoSizeMode.SCREEN_FULL) {
            resizeContentView(0, 0);
        } else {
            resizeContentView(screenWidth, screenHeight - videoViewHeight);
        }
    }

    /**
     * A zero width or height hides the content view instead of sizing it. Without a content view
     * nothing happens.
     */
    private void resizeContentView(int width, int height) {
        if (contentView != null) {
            if (width == 0 || height == 0) {
                contentView.setVisibility(View.GONE);
            } else {
                contentView.setVisibility(View.VISIBLE);

                ViewGroup.LayoutParams params = contentView.getLayoutParams();
                params.width = width;
                params.height = height;
                contentView.setLayoutParams(params);
            }
        }
    }

    /**
     * The control bar is hidden before the unlock button is shown, so only the unlock button stays
     * visible, and it hides again after about two seconds.
     */
    protected void lockScreen() {
        isLocked = true;
        setControlBarVisible(false);
        setUnlockVisible(true);
    }

    /**
     * Clears the lock before showing the control bar, which restarts the bar's auto-hide timer.
     */
    protected void unlockScreen() {
        isLocked = false;
        setUnlockVisible(false);
        setControlBarVisible(true);
    }

    /**
     * The keyboard is requested 500 ms later from a Timer thread, and dismissing the dialog
     * cancels that timer if it has not run yet. Only spaces are stripped when checking for empty
     * input, so text made only of spaces is rejected. A valid entry closes the dialog, hides the
     * keyboard, shows loading and sends the text through getContent.
     */
    private void showFeedbackDialog(final Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_input, null);
        // 输入框
        final EditText input = (EditText) view.findViewById(R.id.dlg_input);
        input.setFocusableInTouchMode(true);
        input.requestFocus();
        //获取焦点后自动弹出输入法
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(input, 0);

            }
        }, 500);

        final MessageDialog dialog = new MessageDialog(this);
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        dialog.setMessage("亲，请耐心描述问题，尽量控制在20字以内哦");

        dialog.setCancelable(true);
        //确认、取消监听器
        dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                List<Object> monitorArgs = new ArrayList<>();
                monitorArgs.add(v);
                MobileDispatcher.monitorListener(monitorArgs, "com/lanvezo/player/BasePlayerActivity$16", "onClick",
                        "onClick(Landroid/view/View;)V");
                if (input.getText().toString().replace(" ", "").length() == 0) {
                    ToastUtil.show(context, "请填写问题详情");
                } else {
                    dialog.dismiss();
                    //提交时收起输入法
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    KeyboardUtil.hideKeyboard(input, context);
                    LoadingDialogHelper.showLoading(context, false);
                    getContent("https://api.example/feedback", input.getText().toString());
                }
            }
        });

        dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> monitorArgs = new ArrayList<>();
                monitorArgs.add(v);
                MobileDispatcher.monitorListener(monitorArgs, "com/lanvezo/player/BasePlayerActivity$17", "onClick",
                        "onClick(Landroid/view/View;)V");
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (timer != null)
                    timer.cancel();
            }
        });
        dialog.setBodyView(view);
        dialog.show();

    }


    /**
     * OK calls onResume directly to restart the playback paused by the network change. Cancel
     * finishes the player.
     */
    private void showExitDialog(String title, String init) {
        VideoAlertHelper.showAlertWithTexts(this, new OkCancelListener() {

            @Override
            public void onOk() {

                onResume();
            }

            @Override
            public void onCancel() {

                finishPlayer();
            }
        }, title, init, "");
    }
}
