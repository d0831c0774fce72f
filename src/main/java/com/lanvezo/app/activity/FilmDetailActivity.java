/*
 * Runs a film or series detail page with an embedded player, driven by a chain of requests:
 * program detail, then either the episode list or a single episode, then the bitrate list for the
 * current episode, and finally playback and recommendations. Each request is started with
 * getContent and a URL key. taskWorking builds and runs the matching request, and taskComplete
 * sends the JSON to parseProgramDetail, parseEpisodes or parseRates, each of which first filters
 * it through getDataNode. These parsers share programDetail, episodeIndex, lastEpisodeIndex,
 * rateLoaded and the inherited source field. Player callbacks, episode-grid taps, bitrate choices
 * and ad dismissal all lead back into playEpisode, playNext or the big play button.
 */
package com.lanvezo.app.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.lanvezo.app.MainApplication;
import com.lanvezo.app.R;
import com.lanvezo.app.adapter.GridAdapter;
import com.lanvezo.app.adapter.RecommendAdapter;
import com.lanvezo.app.record.PlayRecordManager;
import com.lanvezo.app.bean.Episode;
import com.lanvezo.app.bean.ProgramDetail;
import com.lanvezo.app.bean.RecommendBean;
import com.lanvezo.app.bean.TaskResult;
import com.lanvezo.app.bean.VideoRate;
import com.lanvezo.app.data.FavStore;
import com.lanvezo.app.dialog.LoadingDialogHelper;
import com.lanvezo.app.dialog.MessageDialog;
import com.lanvezo.app.dialog.OkCancelListener;
import com.lanvezo.app.dialog.VideoAlertHelper;
import com.lanvezo.app.request.FeedbackOptionsTask;
import com.lanvezo.app.request.FeedbackTask;
import com.lanvezo.app.request.ProgramDetailRequest;
import com.lanvezo.app.request.ProgramEpisodesTask;
import com.lanvezo.app.request.RecommendTask;
import com.lanvezo.app.request.VideoRateTask;
import com.lanvezo.app.task.TaskExecutor;
import com.lanvezo.app.user.UserInfoSyncThread;
import com.lanvezo.app.user.UserSession;
import com.lanvezo.app.upgrade.UpgradeManager;
import com.lanvezo.app.util.Logger;
import com.lanvezo.app.util.NetworkUtil;
import com.lanvezo.app.util.ResourceUtil;
import com.lanvezo.app.util.SharedData;
import com.lanvezo.app.util.StringUtil;
import com.lanvezo.app.util.TaskListener;
import com.lanvezo.app.util.ToastUtil;
import com.lanvezo.app.view.MyGridView;
import com.lanvezo.app.view.VideoViewShell;
import com.lanvezo.dlna.controller.DlnaController;
import com.lanvezo.player.BasePlayerActivity;
import com.lanvezo.player.PlayerEventListener;
import com.lanvezo.player.PlayerStreamMode;
import com.ixnodor.agent.app.mobile.delegate.CalledByWebview17;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.fasterxml.jackson.databind.JsonNode;

import io.vov.vitamio.widget.VideoView;

import java.util.ArrayList;
import java.util.List;

import middleware.dlna.DMC;

/**
 * 电影详情页。
 *
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class FilmDetailActivity extends BasePlayerActivity
        implements GridAdapter.EpisodeSelectListener, FilmDetailAdHelper.AdDismissListener, TaskListener,
        BasePlayerActivity.BitrateListener
{
    public TextView titleText;
    public ImageView collectButton;
    public ImageView detailShareButton;
    public ImageView expandImage;
    public TextView expandText;
    public RelativeLayout recommendLayout;
    public LinearLayout recommendView;
    public TextView recommendAllText;
    /**
     * Backs the recommendation grid. The grid's item click handler and the show-all button both
     * read it and do nothing when it is empty or the tapped position is past its end.
     */
    public ArrayList<RecommendBean> recommendList;
    public LinearLayout webViewLayout;
    /**
     * Set by the confirm button of the rate-notice dialog. onConfigurationChanged waits until the
     * screen is back in portrait, opens login or XinJiangActivity, and then clears this flag. It
     * is volatile because it is read inside a posted runnable.
     */
    public volatile boolean pendingLogin = false;

    private final String tag = "FilmDetailActivity";
    /**
     * Set to true whenever the detail, episode or rate request comes back without data, and reset
     * by the next successful one. While it is true, retryPlay requests program detail again
     * instead of replaying source.
     */
    private boolean hasLoadError = false;
    /**
     * Stays true until the first onPrepared. Meanwhile parseEpisodes selects the episode that
     * matches presenter.favorite, and onPrepared seeks to that favorite's saved position rather
     * than to resumePosition.
     */
    private boolean firstPlay = true;
    private View rootLayout;
    private ScrollView scrollView;
    private View contentView;
    private TextView lengthText;
    private ImageView detailDownloadButton;
    private LinearLayout filmRootLayout;
    private RelativeLayout introLayout;
    private MyGridView episodeGrid;
    private TextView allEpisodesText;
    private RecommendAdapter recommendAdapter;
    private MyGridView recommendGrid;
    private LinearLayout allRecommendLayout;
    private ImageView recommendCollapseImage;
    private GridAdapter episodeAdapter;
    private WebView webView;
    protected FilmDetailActivityHelper presenter = null;
    protected LinearLayout adLayout;
    protected FrameLayout adPauseView;
    protected FrameLayout adPreView;
    /**
     * Copied from presenter.vid in onCreate and attached to every request built in taskWorking.
     */
    private String vid = null;
    /**
     * Created empty in onCreate, filled by the parse methods, and set to null when a parser throws
     * and again in onDestroy.
     */
    private ProgramDetail programDetail = null;
    private DlnaController dlnaManager;
    /**
     * Index of the episode that was playing before the last playEpisode switch, or -1 before any
     * switch. parseRates reads its selected rate so the new episode can keep a matching bitrate.
     */
    private int lastEpisodeIndex = -1;
    /**
     * Position of the current episode in programDetail's episode list. It is also the selected
     * cell in the episode grid and the target of every rate request.
     */
    private int episodeIndex = 0;
    private FilmDetailAdHelper adManager = null;
    /**
     * Request codes used by startActivityForResult in onConfigurationChanged. onActivityResult
     * reloads program detail when either activity returns RESULT_OK.
     */
    protected final int REQUEST_LOGIN = 1;
    protected final int REQUEST_XINJIANG = 2;
    /**
     * Each branch of taskWorking replaces this with a new TaskResult, and taskComplete passes it
     * to TaskExecutor.handleResult. A rate request without an episode code leaves it null.
     */
    private TaskResult taskResult = null;
    /**
     * False until the first successful parseRates. While false, parsed rates go to startPlay;
     * afterwards they go to playNext as an episode switch.
     */
    private boolean rateLoaded = false;
    /**
     * Watches the player when there is no pre-roll ad. It is interrupted before a new one starts
     * and told to stop through stopPoll in onPause.
     */
    private Thread pollThread;
    private volatile boolean stopPoll = false;
    /**
     * Playback position captured by onRateSelected just before switching URLs. onPrepared seeks
     * back to it and clears it, and taskComplete zeroes it whenever a response arrives.
     */
    private int resumePosition = 0;

    /**
     * 解析码率返回的json
     *
     * @param task_result
     */
    private void parseRates(JsonNode task_result) {
        // Carry on only for a successful response whose data node has at least two fields.
        // getDataNode has already shown the error layout for failed responses and returned null.
        JsonNode data = getDataNode(task_result);
        if (data == null || data.size() < 2)
        {
            return;
        }
        // Jackson's findValue searches the whole tree and returns the first field with that name,
        // so these keys are also found when nested deeper in data.
        JsonNode livestreamNodes = data.findValue("livestream");
        JsonNode downloadNodes = data.findValue("download");

        // Without a livestream array there is nothing to play, so the expired-URL dialog is shown
        // along with a toast.
        if (livestreamNodes == null || !livestreamNodes.isArray())
        {
            super.showExpiredUrlDialog();
            ToastUtil.show(context, "播放地址为空");
            return;
        }

        // An entry is kept only when it has a non-empty name and a bitrate of zero or more. A
        // missing is_vip becomes false, a missing url becomes null and a missing notice_code
        // becomes -1. For example, {"name":"HD","bitrate":800} becomes a non-VIP rate of 800 with
        // a null URL and notice code -1.
        List<VideoRate> rateList = new ArrayList<>();
        for (int i = 0; i < livestreamNodes.size(); i++)
        {
            JsonNode rateNode = livestreamNodes.get(i);
            if (rateNode == null)
            {
                continue;
            }
            String name = rateNode.findValue("name") == null ? null
                    : rateNode.findValue("name").asText();
            if (StringUtil.isEmpty(name))
            {
                continue;
            }
            int bitrate = rateNode.findValue("bitrate") == null ? -1
                    : rateNode.findValue("bitrate").asInt(-1);
            if (bitrate < 0)
            {
                continue;
            }
            boolean isVip = rateNode.findValue("is_vip") == null ? false
                    : rateNode.findValue("is_vip").asBoolean(false);
            String url = rateNode.findValue("url") == null ? null
                    : rateNode.findValue("url").asText();
            int noticeCode = rateNode.findValue("notice_code") == null ? -1
                    : rateNode.findValue("notice_code").asInt(-1);
            VideoRate rate = new VideoRate();
            rate.setBitrate(bitrate);
            rate.setName(name);
            rate.setUrl(url);
            rate.setVip(isVip);
            rate.setNoticeCode(noticeCode);
            rateList.add(rate);
        }

        // The list is never null here. It is empty only when every entry was rejected by the
        // filters above.
        if (rateList == null || rateList.size() < 1)
        {
            ToastUtil.show(context, "该视频没有播放地址");
            return;
        }
        // Attaches the rates to the current episode, replacing any rates stored by an earlier
        // load.
        programDetail.getEpisodes().get(episodeIndex).setPlayRates(rateList);

        //download
        if (downloadNodes != null && downloadNodes.isArray())
        {
            // Download rates go through the same filters. They are stored only when a download
            // array exists, so otherwise the episode keeps its earlier download rates.
            List<VideoRate> rateList1 = new ArrayList<>();
            for (int i = 0; i < downloadNodes.size(); i++)
            {
                JsonNode rateNode = downloadNodes.get(i);
                if (rateNode == null)
                {
                    continue;
                }
                String name = rateNode.findValue("name") == null ? null
                        : rateNode.findValue("name").asText();
                if (StringUtil.isEmpty(name))
                {
                    continue;
                }
                int bitrate = rateNode.findValue("bitrate") == null ? -1
                        : rateNode.findValue("bitrate").asInt(-1);
                if (bitrate < 0)
                {
                    continue;
                }
                boolean isVip = rateNode.findValue("is_vip") == null ? false
                        : rateNode.findValue("is_vip").asBoolean(false);
                String url = rateNode.findValue("url") == null ? null
                        : rateNode.findValue("url").asText();
                int noticeCode = rateNode.findValue("notice_code") == null ? -1
                        : rateNode.findValue("notice_code").asInt(-1);
                VideoRate rate = new VideoRate();
                rate.setBitrate(bitrate);
                rate.setName(name);
                rate.setUrl(url);
                rate.setVip(isVip);
                rate.setNoticeCode(noticeCode);
                rateList1.add(rate);
            }
            programDetail.getEpisodes().get(episodeIndex).setDownloadRates(rateList1);
        }
        //downloadNodes

        pendingState = 0;
        // pendingState was just reset so onError can retry three more times. Clearing isFirstLoad
        // tells retryPlay that playback has already been started.
        isFirstLoad = false;
        Episode episode = programDetail.getEpisodes().get(episodeIndex);
        // On the first load, playback starts fresh with the default rate. On later loads, which
        // come from playEpisode, the player switches to the next episode.
        if (!rateLoaded)
        {
            if (episode.getDefaultPlayRate() == null)
            {
                ToastUtil.show(context, "没有可以播放的码率");
                return;
            }
            // source is the inherited current URL. The onError retry, retryPlay, the DLNA button
            // and the feedback request all reuse it.
            source = episode.getDefaultPlayRate().getUrl();
            startPlay(source, vid, programDetail.getEpisodes().get(episodeIndex).getNum());
            rateLoaded = true;
            // Recommendations are requested only once, on the first playback, and only when there
            // is no vote page. setListeners shows the vote web view in place of the recommend
            // section when voteUrl is set.
            if (presenter.voteUrl == null)
            {
                getContent("https://api.example/video/recommend");
            }
        }
        else
        {
            // Keeps the previous choice where possible. The rate selected on the last episode is
            // passed to the new episode's getNextSelectedIndex, and a result of -1, or no previous
            // rate at all, falls back to the new episode's default rate.
            VideoRate lastPlayRate = lastEpisodeIndex < 0 ? null : programDetail.getEpisodes().get(lastEpisodeIndex).getSelectedPlayRate();
            VideoRate nextPlayRate;
            if (lastPlayRate == null || episode.getNextSelectedIndex(lastPlayRate) == -1)
            {
                nextPlayRate = episode.getDefaultPlayRate();
            }
            else
            {
                int index = episode.getNextSelectedIndex(lastPlayRate);
                nextPlayRate = episode.getPlayRates().get(index);
            }
            if (nextPlayRate == null)
            {
                ToastUtil.show(context, "没有可以播放的码率");
                return;
            }
            source = nextPlayRate.getUrl();
            playNext(source, vid, programDetail.getEpisodes().get(episodeIndex).getNum());
            // The player title is the program title followed directly by the episode number: "Foo"
            // and "5" give "Foo5".
            String title = programDetail.getTitle() + ""
                    + programDetail.getEpisodes().get(episodeIndex).getNum() + "";
            progNameText.setText(title);
            episodeAdapter.selectEpisode(episodeIndex);
        }
        // The spinner stays visible until onBufferingEnd or onError hides it.
        bigPlayView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        // Hands the episode to the base player so that its bitrate menu lists this episode's
        // rates.
        super.setEpisode(programDetail.getEpisodes().get(episodeIndex));
    }

    private void startPlay(String url, String vid, String num)
    {
        // When a pre-roll ad was parsed it is shown first. onPrepared pauses the video while
        // isShowingPreAd or isShowingAd is true.
        if (adManager.preAd != null)
        {
            adManager.showPreRollAd(adManager.preAd, true);
        }

        // Initialises the player with the URL and the episode's vid and number. Later URL changes
        // go through playNext instead.
        videoView.init(this, url, vid, num, null, null, false);
    }

    /**
     * 解析剧集返回的json
     *
     * @param task_result
     */
    private void parseEpisodes(JsonNode task_result) {
        // A failed response has already shown the error layout in getDataNode. A null data node
        // means there is nothing to parse.
        JsonNode data = getDataNode(task_result);
        if (data == null || data.isNull())
            return;
        try {
            JsonNode listNode = data.findValue("list");
            // Without a list array the episode grid is cleared and the expired-URL dialog is
            // shown.
            if (listNode == null || !listNode.isArray()) {
                lengthText.setText("");
                episodeAdapter.setProgramDetail(null);
                episodeGrid.setAdapter(episodeAdapter);
                super.showExpiredUrlDialog();
                return;
            }
            // The episode list is rebuilt from scratch, and episodeIndex returns to 0 unless a
            // favorite match below moves it.
            programDetail.getEpisodes().clear();
            episodeIndex = 0;
            for (int i = 0; i < listNode.size(); i++) {
                // An entry is kept only when both its num and its code field are non-empty.
                // Skipped entries take no index, so indexes are positions in the filtered list.
                if (listNode.get(i).get("num") != null && !StringUtil.isEmpty(listNode.get(i).get("num").asText()))
                {
                    String num = listNode.get(i).get("num").asText();
                    if (listNode.get(i).get("") != null && !StringUtil.isEmpty(listNode.get(i).get("").asText()))
                    {
                        String fdnCode = listNode.get(i).get("").asText();
                        Episode episode = new Episode(vid);
                        episode.setNum(num);
                        episode.setFdnCode(fdnCode);
                        episode.setPlaying(false);
                        // Only on the first load, the entry whose num equals the saved favorite's
                        // num becomes current. The list size before the add is that entry's index:
                        // with a favorite of "3" and entries 1 to 5, episodeIndex becomes 2.
                        if (firstPlay && presenter.favorite != null)
                        {
                            if (presenter.favorite.getNum().equals(num))
                            {
                                episode.setPlaying(true);
                                episodeIndex = programDetail.getEpisodes().size();
                            }
                        }
                        programDetail.getEpisodes().add(episode);
                    }
                }
            }
            // When no favorite matched, the first episode is marked as playing. An empty filtered
            // list makes get(0) throw, and the catch below turns that into the expired-URL dialog.
            if (episodeIndex == 0)
            {
                programDetail.getEpisodes().get(episodeIndex).setPlaying(true);

            }
        } catch (Exception e) {
            // Any parsing failure discards programDetail and shows the expired-URL dialog, so the
            // code below never runs on half-built data.
            e.printStackTrace();
            programDetail = null;
            super.showExpiredUrlDialog();
            return;
        }

        // For a series, the length label shows the number of episodes, not a duration.
        lengthText.setText("" + programDetail.getEpisodes().size());
        String title = programDetail.getTitle() + ""
                + programDetail.getEpisodes().get(episodeIndex).getNum() + "";
        progNameText.setText(title);

        // Sets the selected index before attaching the detail so the grid highlights the right
        // cell when the adapter is set again.
        episodeAdapter.setSelectedIndex(episodeIndex);
        episodeAdapter.setProgramDetail(programDetail);
        episodeGrid.setAdapter(episodeAdapter);
        scrollToTop();

        LoadingDialogHelper.showLoading(context, false);
        // Continues the chain by requesting the rates for the selected episode's code; parseRates
        // takes over from there.
        getContent("https://api.example/video/video_rate", programDetail.getEpisodes().get(episodeIndex).getFdnCode());
    }

    /**
     * Switches the existing player to a new URL instead of initialising it again as startPlay
     * does.
     */
    private void playNext(String source, String vip, String idx) {
        videoView.next(source, vip, idx, null, null, false);
    }

    /**
     * Nothing plays until the rate response arrives. This only records the switch and requests
     * rates, and parseRates then calls playNext.
     */
    private void playEpisode(int i) {
        if (videoView == null) {
            return;
        }
        // An episode without a code cannot be requested, so the switch is abandoned and the
        // indexes stay unchanged.
        if (StringUtil.isEmpty(programDetail.getEpisodes().get(i).getFdnCode())) {
            ToastUtil.show(context, "");
            return;
        }
        ToastUtil.show(context, "开始播放下一集");
        // The old index is saved first so that parseRates can carry the chosen bitrate over to the
        // new episode.
        lastEpisodeIndex = episodeIndex;
        episodeIndex = i;
        LoadingDialogHelper.showLoading(context, false);
        getContent("https://api.example/video/video_rate", programDetail.getEpisodes().get(episodeIndex).getFdnCode());
    }

    /**
     * 解析节目详情返回的json
     *
     * @param task_result
     */
    private void parseProgramDetail(JsonNode task_result)
    {
        // Handles the first response in the chain and decides whether the program needs an
        // episode-list request or is a single episode.
        JsonNode data = getDataNode(task_result);
        if (data == null || data.isNull())
            return;
        try
        {
            // filmName is filled from the title only when the launch extras did not provide a
            // name.
            programDetail.setTitle(data.findValue("title") == null ? "" : data.findValue("title").asText());
            if (StringUtil.isEmpty(presenter.filmName)) presenter.filmName = programDetail.getTitle();
            programDetail.setInfo(data.findValue("info") == null ? "" : data.findValue("info").asText());
            programDetail.setAttr(data.findValue("attr") == null ? -1 : data.findValue("attr").asInt(1));

            // A missing attr field gives -1, which is treated as an unusable program.
            if (programDetail.getAttr() == -1)
            {
                super.showExpiredUrlDialog();
                return;
            }

            progNameText.setText(programDetail.getTitle());
            titleText.setText(programDetail.getTitle());
            expandText.setText(programDetail.getInfo());
            // The expand arrow is shown only when the introduction has more than two lines.
            if (expandText.getLineCount() <= 2)
            {
                expandImage.setVisibility(View.GONE);
            }
            else
            {
                expandImage.setVisibility(View.VISIBLE);
            }

            // Hands the ad block to adManager. The banner is shown when a detail ad is present,
            // and startPlay later uses the parsed pre-roll ad.
            JsonNode mplus_json = data.findValue("ad_mplus");
            adManager.parseAds(mplus_json);
            if (adManager.detailAd != null)
            {
                adManager.showBannerAd(adManager.detailAd);
            }
            // Without a pre-roll ad, a watcher thread checks every 100 ms whether the player is
            // playing. It sends message 108 to uiHandler once and then exits.
            if (adManager.preAd == null)
            {
                adManager.showPreRollAd(null, false);
                progressView.setVisibility(View.VISIBLE);
                // Any earlier watcher is interrupted before stopPoll is cleared and a new one
                // starts, so two watchers do not post the same message.
                if (pollThread != null && pollThread.isAlive())
                {
                    pollThread.interrupt();
                }
                stopPoll = false;
                // 轮询直到播放器开始播放，再通知界面
                pollThread = new Thread()
                {
                    @Override
                    public void run()
                    {
                        while (!stopPoll && !isInterrupted())
                        {
                            if (videoView != null && videoView.IsPlayerPlaying())
                            {
                                uiHandler.sendEmptyMessage(108);
                                break;
                            }
                            SystemClock.sleep(100);
                        }
                    }
                };
                pollThread.start();
            }
            // An attr of 2 goes through the episode-list request and parseEpisodes. Any other
            // valid value builds one episode from this response.
            if (programDetail.getAttr() == 2)
            {
                LoadingDialogHelper.showLoading(context, false);
                getContent("https://api.example/video/program_episodes?app=android");
                return;
            }
            // Stores the program length, or 0 when missing. getLength4Min later turns it into the
            // label text.
            programDetail.setLength(data.findValue("length") == null ? 0
                    : data.findValue("length").asInt(0));

            if (data.findValue("") == null || StringUtil.isEmpty(data.findValue("").asText()))
            {
                super.showExpiredUrlDialog();
                return;
            }
            // A single-episode program gets one episode numbered "0" that is already marked as
            // playing.
            episodeIndex = 0;
            programDetail.getEpisodes().clear();
            Episode episode = new Episode(vid);
            episode.setNum("0");
            episode.setFdnCode(data.findValue("").asText());
            episode.setPlaying(true);
            programDetail.getEpisodes().add(episode);
        }
        catch (Exception e)
        {
            programDetail = null;
            super.showExpiredUrlDialog();
            return;
        }

        // The label shows the length value from getLength4Min, and the grid selects the only
        // episode.
        lengthText.setText("" + programDetail.getLength4Min() + "");
        episodeAdapter.setSelectedIndex(0);
        episodeAdapter.setProgramDetail(programDetail);
        episodeGrid.setAdapter(episodeAdapter);
        LoadingDialogHelper.showLoading(context, false);
        // Requests the rates for episode 0, which leads to parseRates and startPlay.
        getContent("https://api.example/video/video_rate", programDetail.getEpisodes().get(0).getFdnCode());
    }

    /**
     * 获取返回的json body
     *
     * @param node
     * @return
     */
    private JsonNode getDataNode(JsonNode node)
    {
        // Defaults mark the response as failed: code -1 and no message.
        JsonNode data = null;
        int code = -1;
        String msg = "";
        try
        {
            // When code or error is missing, findValue returns null and the following call throws.
            // The catch then leaves code at -1, so a response without a code counts as a failure.
            data = node.findValue("data");
            code = node.findValue("code").asInt();
            msg = node.findValue("error").asText("");
        }
        catch (Exception e)
        {
            Logger.debug(tag, "getProgramDataNode catch exception:" + e.getMessage());
        }

        // Every nonzero code is reported, including the -1 produced by a missing code field.
        if (code != 0)
        {
            PlayRecordManager.reportError(code);
        }

        // A successful response hides the VIP layout. A failure shows it with the code, plus the
        // error message when one exists.
        if (code == 0 && data != null && !data.isNull())
        {
            super.showVipLayout(false, code, new String[0]);
        }
        else
        {// 请求失败
            // A failure also empties the episode grid so no stale episodes stay selectable.
            episodeAdapter.setProgramDetail(null);
            episodeGrid.setAdapter(episodeAdapter);
            if (msg.equals(""))
            {
                super.showVipLayout(true, code, new String[0]);
            }
            else
            {
                super.showVipLayout(true, code, new String[]{msg});
            }

            // When Wi-Fi is not connected, a user-info sync thread runs and its handler may show
            // the no-Wi-Fi dialog. Message 11 shows it only for non-VIP users, and message 12
            // always shows it.
            if (!NetworkUtil.isWifiConnected(this))
            {
                UserInfoSyncThread userInfoSyncThread = new UserInfoSyncThread(this, new Handler() {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        int what = msg.what;
                        if (what == 11)
                        {
                            if (!MainApplication.isVip)
                            {
                                showNoWifiDialog(what);
                            }
                        }
                        else if (what == 12)
                        {
                            showNoWifiDialog(what);
                        }
                    }
                });
                userInfoSyncThread.start();
            }

            // Returning null tells every caller to stop parsing.
            data = null;
        }

        return data;
    }

    /**
     * The dialog's click handler branches on the same code. Code 11 opens XinJiangActivity for
     * non-VIP users, and any other code opens LoginActivity.
     */
    private void showNoWifiDialog(final int code) {
        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(this, 3);
        sweetAlertDialog.b(ResourceUtil.getString(R.string.str_no_wifi))
                .a("").c("").d("")
                .a(true)
                .a(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        Intent intent;
                        if (code == 11) {
                            if (!MainApplication.isVip) {
                                intent = new Intent(FilmDetailActivity.this, XinJiangActivity.class);
                                FilmDetailActivity.this.startActivity(intent);
                            }
                        }
                        else {
                            intent = new Intent(FilmDetailActivity.this, LoginActivity.class);
                            FilmDetailActivity.this.startActivity(intent);
                        }
                        sweetAlertDialog.a();
                    }
                }).show();
    }

    /**
     * 初始化页面数据
     */
    private void initData()
    {
        // The episode adapter reports taps to onEpisodeSelected through this activity. The
        // recommend adapter forwards taps to the presenter.
        episodeAdapter = new GridAdapter(this);
        episodeAdapter.setEpisodeListener(this);
        episodeAdapter.setSelectable(false);
        episodeGrid.setAdapter(episodeAdapter);

        recommendList = new ArrayList<>();
        recommendAdapter = new RecommendAdapter(this);
        recommendAdapter.setListener(new RecommendAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                if (FilmDetailActivity.this.recommendList == null || pos >= recommendList.size()) {
                    return;
                }
                RecommendBean bean = recommendList.get(pos);
                presenter.openRecommendFilm(bean);
            }
        });
        recommendGrid.setAdapter(recommendAdapter);

        // Registered before loadProgramDetail issues the first request.
        setAsyncListener(this);

        // Scrolls to the top and starts the request chain. It also refreshes the collect icon,
        // registers the push receiver and subscribes to bitrate events through onRateSelected and
        // onRateNotice.
        scrollToTop();
        loadProgramDetail();
        presenter.refreshCollectState();
        presenter.registerPushReceiver();
        super.setBitrateListener(this);
    }

    /**
     * 设置vip按钮回调方法
     */
    private void loadProgramDetail()
    {
        // Besides wiring the VIP button to the presenter's login-or-XinJiang flow, this starts the
        // whole chain by requesting program detail.
        vipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<Object> list = new ArrayList<>();
                list.add(view);
                // Each click handler here and below first passes the clicked view to
                // MobileDispatcher.monitorListener and then does its own work.
                MobileDispatcher.monitorListener(list, "", "onClick", "onClick(Landroid/view/View;)V");
                presenter.openLoginOrXinJiang();
            }
        });

        LoadingDialogHelper.showLoading(context, false);
        getContent("https://api.example/video/program_detail?app=android");
    }

    private void findViews() {
        // Lookups are made under rootLayout or contentView while the layout from onCreate is still
        // set. bindViews(rootLayout) then lets the base player find its views before
        // setContentView(contentView) replaces that layout.
        rootLayout = findViewById(R.id.film_detail_root_layout);
        scrollView = (ScrollView) rootLayout.findViewById(R.id.film_detail_scroll);
        contentView = rootLayout.findViewById(R.id.content_v);
        filmRootLayout = (LinearLayout) contentView.findViewById(R.id.film_root);
        RelativeLayout infoHeadLayout = (RelativeLayout) findViewById(R.id.film_info_head_layout);
        titleText = (TextView) findViewById(R.id.film_detail_title);
        lengthText = (TextView) findViewById(R.id.film_detail_length);
        collectButton = (ImageView) findViewById(R.id.film_detail_collect);
        detailShareButton = (ImageView) findViewById(R.id.film_detail_share);
        detailDownloadButton = (ImageView) findViewById(R.id.film_detail_download);
        LinearLayout briefLayout = (LinearLayout) findViewById(R.id.film_info_brief_layout);
        expandImage = (ImageView) findViewById(R.id.film_detail_expimg);
        expandText = (TextView) findViewById(R.id.film_detail_exptxt);
        introLayout = (RelativeLayout) findViewById(R.id.film_jj_layout);
        episodeGrid = (MyGridView) findViewById(R.id.layout);
        allEpisodesText = (TextView) findViewById(R.id.film_detail_all);
        recommendLayout = (RelativeLayout) findViewById(R.id.film_xgtj_layout);
        recommendView = (LinearLayout) findViewById(R.id.xgtj_view);
        recommendAllText = (TextView) findViewById(R.id.xgtj_all);
        allRecommendLayout = (LinearLayout) contentView.findViewById(R.id.xgtj_all_root);
        recommendCollapseImage = (ImageView) findViewById(R.id.xgtj_all_expimg);
        recommendGrid = (MyGridView) findViewById(R.id.xgtj_all_gridview);
        webViewLayout = (LinearLayout) contentView.findViewById(R.id.film_webview_layout);
        webView = (WebView) webViewLayout.findViewById(R.id.web_view);
        // Pages loaded in this web view, such as the vote page, can reach the exposed object under
        // the name jsinterface.
        webView.addJavascriptInterface(new CalledByWebview17("com/lanvezo/app/activity/FilmDetailActivity"), "jsinterface");
        adLayout = (LinearLayout) findViewById(R.id.film_ad_layout);
        adPauseView = (FrameLayout) findViewById(R.id.ad_pause_v);
        adPreView = (FrameLayout) findViewById(R.id.ad_pre_v);
        bindViews(rootLayout);

        setContentView(contentView);

        // The error button requests the feedback options. taskComplete shows them in an options
        // dialog.
        Button errorBtn = (Button) findViewById(R.id.btn_error);
        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<Object> list = new ArrayList<>();
                list.add(view);
                MobileDispatcher.monitorListener(list, "", "onClick", "onClick(Landroid/view/View;)V");
                getContent("https://api.example/feedback/options");
            }
        });
    }

    /**
     * The scroll is posted 10 ms later through uiHandler instead of running at once, so it applies
     * after the grid content has just been replaced.
     */
    private void scrollToTop() {
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, 0);
            }
        };
        uiHandler.postDelayed(r, 10);
    }

    private void setListeners() {
        // Ad and recommend containers start hidden and are shown once content for them arrives.
        adPreView.setVisibility(View.GONE);
        adPauseView.setVisibility(View.GONE);
        adLayout.setVisibility(View.GONE);
        recommendLayout.setVisibility(View.GONE);
        allRecommendLayout.setVisibility(View.GONE);

        // Show-all swaps the film section for the full recommendation grid, but only when there is
        // at least one recommendation. The collapse arrow swaps them back.
        recommendAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<Object> list = new ArrayList<>();
                list.add(view);
                MobileDispatcher.monitorListener(list, "", "onClick", "onClick(Landroid/view/View;)V");
                if (recommendList != null && recommendList.size() > 0) {
                    filmRootLayout.setVisibility(View.GONE);
                    allRecommendLayout.setVisibility(View.VISIBLE);
                    recommendAdapter.setItems(recommendList);
                    recommendGrid.setAdapter(recommendAdapter);
                }
            }
        });
        recommendCollapseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<Object> list = new ArrayList<>();
                list.add(view);
                MobileDispatcher.monitorListener(list, "", "onClick", "onClick(Landroid/view/View;)V");
                filmRootLayout.setVisibility(View.VISIBLE);
                allRecommendLayout.setVisibility(View.GONE);
            }
        });
        // This listener only reports the click and changes nothing on screen.
        allEpisodesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<Object> list = new ArrayList<>();
                list.add(view);
                MobileDispatcher.monitorListener(list, "", "onClick", "onClick(Landroid/view/View;)V");
            }
        });
        expandImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<Object> list = new ArrayList<>();
                list.add(view);
                MobileDispatcher.monitorListener(list, "", "onClick", "onClick(Landroid/view/View;)V");
                presenter.toggleDescription();
            }
        });
        collectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<Object> list = new ArrayList<>();
                list.add(view);
                MobileDispatcher.monitorListener(list, "", "onClick", "onClick(Landroid/view/View;)V");
                presenter.toggleCollect();
            }
        });
        detailShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<Object> list = new ArrayList<>();
                list.add(view);
                MobileDispatcher.monitorListener(list, "", "onClick", "onClick(Landroid/view/View;)V");
                presenter.shareFilm();
            }
        });
        // The download button is hidden, but its handler still works. It pauses playback and
        // stores programDetail on the application object before opening DownloadSelectActivity.
        detailDownloadButton.setVisibility(View.GONE);
        detailDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<Object> list = new ArrayList<>();
                list.add(view);
                MobileDispatcher.monitorListener(list, "", "onClick", "onClick(Landroid/view/View;)V");
                videoView.pause();
                Intent intent = new Intent();
                intent.setClass(FilmDetailActivity.this, DownloadSelectActivity.class);
                //save program detail info
                MainApplication app = MainApplication.getInstance();
                app.setProgramDetail(programDetail);
                FilmDetailActivity.this.startActivity(intent);
            }
        });
        // DLNA casting sends whatever URL is currently in source.
        dlnaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<Object> list = new ArrayList<>();
                list.add(view);
                MobileDispatcher.monitorListener(list, "", "onClick", "onClick(Landroid/view/View;)V");
                dlnaManager.showRenderers(source);
            }
        });
        // With a vote URL the page shows the vote web view instead of the introduction and
        // recommendations. The token is appended to the URL, so "...?id=7" becomes
        // "...?id=7&token=<token>".
        if (presenter.voteUrl != null) {
            allRecommendLayout.setVisibility(View.GONE);
            introLayout.setVisibility(View.GONE);
            recommendLayout.setVisibility(View.GONE);
            webViewLayout.setVisibility(View.VISIBLE);
            presenter.setupWebView(webView);
            String voteUrl = presenter.voteUrl + "&token=" + UserSession.getToken();
            Logger.debug(tag, presenter.voteUrl);
            webView.loadUrl(voteUrl);
        }
    }

    private void setPlayerListeners() {
        // The base controls are set up first, and the listeners below then replace the base ones
        // for share, play/pause, next and the big play view.
        super.setupControls();

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<Object> list = new ArrayList<>();
                list.add(view);
                MobileDispatcher.monitorListener(list, "", "onClick", "onClick(Landroid/view/View;)V");
                presenter.showShareMenu();
            }
        });

        videoView.setPlayerEventListner(new PlayerEventListener() {
            @Override
            public void onTap(VideoView view) {
                if (hintShown) {
                    hintLayout.setVisibility(View.GONE);
                    hintShown = false;
                    SharedData.getInstance().put("FIRST_MOVIE_HINT", UpgradeManager.getVersion());
                } else if (isLocked) {
                    setUnlockVisible(true);
                } else if (lastTouchTime != 0) {
                    setControlBarVisible(false);
                } else {
                    setControlBarVisible(true);
                }
            }

            @Override
            public boolean onInfo(int what, int extra) {
                // Shows the extra value of each info event in the progress text.
                progressText.setText(extra + "");
                return false;
            }

            @Override
            public boolean onError(VideoView view, int what, int extra) {
                // pendingState is reset to 0 by parseRates and retryPlay, so errors at 0, 1 and 2
                // replay source after a 100 ms pause. The fourth consecutive error shows the
                // failed state.
                if (pendingState < 3 && !StringUtil.isEmpty(source)) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (videoView != null) {
                        playNext(source, null, null);
                        bigPlayView.setVisibility(View.GONE);
                        progressView.setVisibility(View.VISIBLE);
                    }
                    pendingState++;
                    return false;
                }
                ToastUtil.show(context, "");
                // Marking isFirstLoad sends the next play tap through retryPlay's replay path. The
                // player also leaves full screen.
                isFirstLoad = true;
                bigPlayView.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.GONE);
                exitFullScreen();
                return false;
            }

            @Override
            public void onCompletion(VideoView view) {
                onPlayComplete();
            }

            @Override
            public void onBufferingStart(VideoView view) {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onBufferingEnd(VideoView view) {
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onPrepared(VideoView view) {
                // Order matters. A paused player is left alone, and ads keep the video paused.
                // After the first playback, only a pending bitrate-switch position is restored. On
                // the first playback, the saved favorite position is restored once.
                if (videoView.IsPlayerPaused()) {
                    return;
                }
                if (isShowingPreAd || isShowingAd) {
                    videoView.pause();
                    return;
                }
                if (!firstPlay) {
                    if (resumePosition > 0) {
                        videoView.seekTo(resumePosition);
                        resumePosition = 0;
                    }
                    return;
                }
                if (presenter.favorite != null) {
                    videoView.seekTo((int) presenter.favorite.getPosition());
                }
                firstPlay = false;
            }
        });

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> list = new ArrayList<>();
                list.add(v);
                MobileDispatcher.monitorListener(list, "", "onClick", "onClick(Landroid/view/View;)V");
                // Taps are ignored while an ad shows, and on a locked screen they only reveal
                // unlock. Without a player or a URL there is nothing to toggle.
                if (VideoViewShell.isShowingAd()) {
                    return;
                }
                if (isLocked) {
                    setUnlockVisible(true);
                    return;
                }
                if (videoView == null || StringUtil.isEmpty(source)) {
                    return;
                }
                // retryPlay runs first, so a tap after a load error or playback error restarts
                // loading before the normal toggle.
                retryPlay();

                // A playing video is paused, told to DLNA with message 60001, and the pause ad is
                // shown. Otherwise playback resumes, with the spinner shown when it restarts from
                // completed or stopped, and DLNA gets 60002.
                if (!videoView.IsPlayerPaused() && !videoView.IsPlayerComplete() &&
                        !videoView.IsPlayerStop()) {
                    videoView.pause();
                    if (dlnaManager != null && dlnaManager.getHandler() != null) {
                        dlnaManager.getHandler().sendEmptyMessage(60001);
                    }
                    bigPlayView.setVisibility(View.VISIBLE);
                    progressView.setVisibility(View.GONE);

                    adManager.showPauseAd(adManager.pauseAd, true);
                } else {
                    if (videoView.IsPlayerComplete() || videoView.IsPlayerStop()) {
                        progressView.setVisibility(View.VISIBLE);
                    }
                    resumePlayback();
                    if (dlnaManager != null && dlnaManager.getHandler() != null) {
                        dlnaManager.getHandler().sendEmptyMessage(60002);
                    }
                }
                updatePlayButton();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> list = new ArrayList<>();
                list.add(v);
                MobileDispatcher.monitorListener(list, "", "onClick", "onClick(Landroid/view/View;)V");
                playNextEpisode();
            }
        });

        // The big play view only starts playback. It resumes a paused, completed or stopped player
        // and also tells the DLNA controller to play.
        bigPlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> list = new ArrayList<>();
                list.add(v);
                MobileDispatcher.monitorListener(list, "", "onClick", "onClick(Landroid/view/View;)V");
                if (isLocked) {
                    setUnlockVisible(true);
                    return;
                }
                if (videoView == null || StringUtil.isEmpty(source)) {
                    return;
                }
                retryPlay();

                if (videoView.IsPlayerPaused() || videoView.IsPlayerComplete() || videoView.IsPlayerStop()) {
                    resumePlayback();
                    DMC.DMC_Play();
                }
                updatePlayButton();
            }
        });

        updatePlayButton();
    }

    /**
     * After a load error, the whole chain restarts from program detail. After a playback error,
     * with a URL known, the current source is replayed with a fresh retry budget. In any other
     * state it does nothing.
     */
    private void retryPlay() {
        if (hasLoadError) {
            bigPlayView.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
            getContent("https://api.example/video/program_detail?app=android");
        }
        else if (isFirstLoad)
        {
            if (!StringUtil.isEmpty(source))
            {
                bigPlayView.setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);
                pendingState = 0;
                isFirstLoad = false;
                playNext(source, null, null);
            }
            else
            {
                ToastUtil.show(context, "视频播放地址为空");
            }
        }
    }

    /**
     * Playback moves on by itself only when the next episode exists and has a code. Otherwise the
     * player shows the big play view, resets the seek bar and leaves full screen.
     */
    private void onPlayComplete() {
        boolean hasNext = false;
        List<Episode> episodeList = programDetail.getEpisodes();
        if (episodeList != null && episodeIndex + 1 < episodeList.size() &&
                !StringUtil.isEmpty(episodeList.get(episodeIndex + 1).getFdnCode())) {
            hasNext = true;
        }
        if (hasNext) {
            playEpisode(episodeIndex + 1);

        } else {
            bigPlayView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
            seekBar.setProgress(0);

            exitFullScreen();
        }
    }

    /**
     * Unlike onPlayComplete, this checks only that a next episode exists. playEpisode rejects one
     * without a code.
     */
    private void playNextEpisode() {
        if (isLocked) {
            ToastUtil.show(context, "");
        } else {
            boolean hasNext = false;
            List<Episode> episodes = programDetail.getEpisodes();
            if (episodes != null && episodeIndex + 1 < episodes.size()) {
                hasNext = true;
            }
            if (hasNext) {
                playEpisode(episodeIndex + 1);

            } else {
                // With no next episode, the no-next view is shown and message 107 is posted to
                // uiHandler two seconds later.
                noNextView.setVisibility(View.VISIBLE);
                Message mes = Message.obtain();
                mes.what = 107;
                uiHandler.sendMessageDelayed(mes, 2000);
            }
        }
    }

    /**
     * Dismissing an ad clicks the big play view so playback resumes through the same lock and
     * state checks.
     */
    @Override
    public void onAdDismissed() {
        bigPlayView.performClick();
    }

    /**
     * Tapping the episode already playing only shows a toast. Any other episode goes through
     * playEpisode.
     */
    @Override
    public void onEpisodeSelected(int episodeIdx) {
        if (episodeIdx == episodeIndex) {
            ToastUtil.show(context, "正在播放当前剧集");
            return;
        }
        playEpisode(episodeIdx);
    }

    /**
     * Builds a dialog that cannot be cancelled. Its confirm button clicks back and play/pause and
     * sets pendingLogin, so onConfigurationChanged opens login once the screen is back in
     * portrait. The other button only closes the dialog.
     */
    @Override
    public void onRateNotice(int code, String message) {
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(message);
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        dialog.setCancelable(false);
        dialog.setPositiveButton("", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<Object> list = new ArrayList<>();
                list.add(view);
                MobileDispatcher.monitorListener(list, "", "onClick", "onClick(Landroid/view/View;)V");
                dialog.dismiss();
                backButton.performClick();
                playPauseButton.performClick();
                pendingLogin = true;
            }
        });
        dialog.setNegativeButton("", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<Object> list = new ArrayList<>();
                list.add(view);
                MobileDispatcher.monitorListener(list, "", "onClick", "onClick(Landroid/view/View;)V");
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Moves the selected flag from the current rate to the chosen one. It saves the playback
     * position so onPrepared can seek back after the new URL loads.
     */
    @Override
    public void onRateSelected(int rateIdx) {
        Episode episode = programDetail.getEpisodes().get(episodeIndex);
        episode.getSelectedPlayRate().setSelected(false);
        episode.getPlayRates().get(rateIdx).setSelected(true);

        super.setEpisode(episode);

        bitrateOptionsLayout.setVisibility(View.GONE);
        resumePosition = (int) videoView.getCurrentPosition();
        progressView.setVisibility(View.VISIBLE);
        playNext(episode.getPlayRates().get(rateIdx).getUrl(), null, null);
    }

    /**
     * Returning from either login or XinJiangActivity with RESULT_OK reloads program detail, which
     * re-runs the whole chain.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case REQUEST_LOGIN:
                if (resultCode == RESULT_OK)
                {
                    LoadingDialogHelper.showLoading(context, false);
                    getContent("https://api.example/video/program_detail?app=android");
                }
                break;
            case REQUEST_XINJIANG:
                if (resultCode == RESULT_OK)
                {
                    LoadingDialogHelper.showLoading(context, false);
                    getContent("https://api.example/video/program_detail?app=android");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Waits 500 ms after returning to portrait. Then it opens login when no user id is stored
        // and XinJiangActivity otherwise, and clears pendingLogin so this happens once.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && pendingLogin)
        {
            uiHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (StringUtil.isEmpty(UserSession.getUserId()))
                    {
                        Intent intent = new Intent(FilmDetailActivity.this, LoginActivity.class);
                        startActivityForResult(intent, REQUEST_LOGIN);
                    }
                    else
                    {
                        Intent intent = new Intent(FilmDetailActivity.this, XinJiangActivity.class);
                        startActivityForResult(intent, REQUEST_XINJIANG);
                    }
                    pendingLogin = false;
                }
            }, 500);
        }
        // The base class handles the new configuration on every call, whether or not the login
        // step was scheduled.
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The presenter and ad helper are created before the intent extras are read. Missing
        // extras show a play error and return before any views or data are set up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_film_detail);

        context = this;
        presenter = new FilmDetailActivityHelper(this, context);
        adManager = new FilmDetailAdHelper(this, context, this);

        if (!presenter.readIntentExtras())
        {
            showPlayError((String[]) null);
            return;
        }

        // The program is created with only its vid and image. The parsers fill in the rest.
        vid = presenter.vid;
        programDetail = new ProgramDetail();
        programDetail.setVid(vid);
        programDetail.setImage(presenter.imageUrl);

        // The DLNA controller's handler becomes the player's event handler. Play/pause also sends
        // it messages 60001 and 60002.
        dlnaManager = DlnaController.create(this);
        dlnaManager.showDialog();
        setEventHandler(dlnaManager.getHandler());

        // findViews must run before the listener setup because those steps use the fields it
        // assigns.
        findViews();

        setPlayerListeners();
        setListeners();
        setStreamMode(PlayerStreamMode.DEMAND);

        // Posts message 102 to uiHandler before the data loads.
        uiHandler.sendEmptyMessage(102);


        // A launch from a push notification loads data right away only for VIP users. Others must
        // confirm the alert, and cancelling it exits the app.
        if (presenter.fromPush) {
            if (MainApplication.isVip) {
                initData();
            } else {
                VideoAlertHelper.showAlert(this, new OkCancelListener() {
                    @Override
                    public void onCancel() {
                        MainApplication.exitApp(FilmDetailActivity.this);
                    }

                    @Override
                    public void onOk() {
                        initData();
                    }
                });
            }
        } else {
            initData();
        }
    }

    /**
     * Saves the playback position for the current episode's number before programDetail is
     * cleared. The size check skips this when the episode list is empty.
     */
    @Override
    public void onDestroy() {
        presenter.unregisterPushReceiver();

        if (videoView != null && programDetail != null && programDetail.getEpisodes() != null &&
                programDetail.getEpisodes().size() > episodeIndex) {
            FavStore.getInstance().savePosition(vid, programDetail.getEpisodes().get(episodeIndex).getNum(), lastPlayPosition);
        }
        programDetail = null;
        // The web view is detached from its parent before being destroyed, and the field is
        // cleared.
        if (webView != null)
        {
            if (webViewLayout != null)
            {
                webViewLayout.removeView(webView);
            }
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        if (adManager != null)
        {
            adManager.release();
            adManager = null;
        }
        if (dlnaManager != null)
        {
            dlnaManager.stopPlayback();
        }
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        // Stops the watcher thread at its next check, and pauses the pre-roll ad if one is
        // playing.
        if (pollThread != null && pollThread.isAlive())
        {
            stopPoll = true;
        }
        if (isShowingPreAd)
        {
            adManager.pausePlayback();
        }
        super.onPause();
    }

    /**
     * Resumes a pre-roll ad that onPause paused before the base player resumes.
     */
    @Override
    public void onResume()
    {
        if (isShowingPreAd)
        {
            adManager.resumePlayback();
        }

        super.onResume();
    }

    /**
     * Routes each response by the URL key in params[0], the same key getContent received. Each
     * branch hides the loading dialog and lets TaskExecutor.handleResult supply the JSON.
     */
    @Override
    public void taskComplete(String task_result, String[] params)
    {
        LoadingDialogHelper.dismissLoading();
        resumePosition = 0;
        if (params[0].equals("https://api.example/video/recommend"))
        {
            LoadingDialogHelper.dismissLoading();
            TaskExecutor.handleResult(context, task_result, taskResult, new TaskExecutor.ResultCallback() {
                @Override
                public void dealDataAfterTaskFinished(JsonNode task_result, JsonNode data) {
                    if (task_result != null) {
                        presenter.showRecommendList(task_result);
                    }
                }
            });
        }
        else if (params[0].equals("https://api.example/video/program_detail?app=android"))
        {
            LoadingDialogHelper.dismissLoading();
            TaskExecutor.handleResult(context, task_result, taskResult, new TaskExecutor.ResultCallback() {
                @Override
                public void dealDataAfterTaskFinished(JsonNode task_result, JsonNode data) {
                    // For detail, episode and rate responses, missing data sets hasLoadError and
                    // shows the big play view, so the next play tap retries through retryPlay.
                    if (data == null) {
                        progressView.setVisibility(View.GONE);
                        bigPlayView.setVisibility(View.VISIBLE);

                        hasLoadError = true;
                    } else {
                        hasLoadError = false;
                        parseProgramDetail(data);
                    }
                }
            });
        }
        else if (params[0].equals("https://api.example/video/program_episodes?app=android"))
        {
            LoadingDialogHelper.dismissLoading();
            TaskExecutor.handleResult(context, task_result, taskResult, new TaskExecutor.ResultCallback() {
                @Override
                public void dealDataAfterTaskFinished(JsonNode task_result, JsonNode data) {
                    if (data == null) {
                        progressView.setVisibility(View.GONE);
                        bigPlayView.setVisibility(View.VISIBLE);

                        hasLoadError = true;
                    } else {
                        hasLoadError = false;
                        parseEpisodes(data);
                    }
                }
            });
        }
        else if (params[0].equals("https://api.example/video/video_rate"))
        {
            LoadingDialogHelper.dismissLoading();
            // taskResult is null only after a rate request made without an episode code. In that
            // case the result ERROR shows a toast, and any other result goes to handleResult.
            if (taskResult == null && task_result.equals("ERROR"))
            {
                ToastUtil.show(context, "");
            }
            else
            {
                TaskExecutor.handleResult(context, task_result, taskResult,
                        new TaskExecutor.ResultCallback() {
                            @Override
                            public void dealDataAfterTaskFinished(JsonNode task_result,
                                                                  JsonNode data) {
                                if (data == null) {
                                    progressView.setVisibility(View.GONE);
                                    bigPlayView.setVisibility(View.VISIBLE);

                                    hasLoadError = true;
                                } else {
                                    hasLoadError = false;
                                    parseRates(data);
                                }
                            }
                        });
            }
        }
        else if (params[0].equals("https://api.example/feedback/options"))
        {
            LoadingDialogHelper.dismissLoading();
            TaskExecutor.handleResult(context, task_result, taskResult,
                    new TaskExecutor.ResultCallback() {
                        @Override
                        public void dealDataAfterTaskFinished(JsonNode task_result,
                                                              JsonNode data) {
                            if (task_result != null) {
                                showOptionsDialog(task_result, FilmDetailActivity.this);
                            }
                        }
                    });
        }
        else if (params[0].equals("https://api.example/feedback"))
        {
            LoadingDialogHelper.dismissLoading();
            TaskExecutor.handleResult(context, task_result, taskResult,
                    new TaskExecutor.ResultCallback() {
                        @Override
                        public void dealDataAfterTaskFinished(JsonNode task_result,
                                                              JsonNode data) {
                            if (data != null) {
                                ToastUtil.show(FilmDetailActivity.this, "感谢您的反馈，我们将在第一时间处理此故障，请您稍后再尝试播放。");
                            }
                        }
                    });

        }
    }

    /**
     * Builds the request for the URL key, gives it vid, and runs it through TaskExecutor with a
     * new TaskResult. The raw text it returns is what taskComplete receives.
     */
    @Override
    public String taskWorking(String[] params)
    {
        String task_result = null;
        if (params[0].equals("https://api.example/video/program_detail?app=android"))
        {
            ProgramDetailRequest task = new ProgramDetailRequest(context);
            task.setVid(vid);
            taskResult = new TaskResult();
            task_result = TaskExecutor.execute(context, task, taskResult);
        }
        else if (params[0].equals("https://api.example/video/program_episodes?app=android"))
        {
            ProgramEpisodesTask episodesTask = new ProgramEpisodesTask(context);
            episodesTask.setVid(vid);
            taskResult = new TaskResult();
            task_result = TaskExecutor.execute(context, episodesTask, taskResult);
        }
        else if (params[0].equals("https://api.example/video/video_rate"))
        {
            // A rate request needs the episode code in params[1]. Without it, no request is made.
            if (params.length < 2)
            {
                taskResult = null;
                task_result = "";
            }
            else
            {
                // The vid and episode code are saved to the play record before the rates are
                // fetched.
                PlayRecordManager.save(context, vid, params[1]);
                VideoRateTask rateTask = new VideoRateTask(context);
                rateTask.setParams(vid, params[1]);
                taskResult = new TaskResult();
                task_result = TaskExecutor.execute(context, rateTask, taskResult);
            }
        }
        else if (params[0].equals("https://api.example/video/recommend"))
        {
            RecommendTask task = new RecommendTask(context);
            task.setVid(vid);
            taskResult = new TaskResult();
            task_result = TaskExecutor.execute(context, task, taskResult);
        }
        else if (params[0].equals("https://api.example/feedback/options"))
        {
            FeedbackOptionsTask task = new FeedbackOptionsTask(context);
            taskResult = new TaskResult();
            task_result = TaskExecutor.execute(context, task, taskResult);
        }
        else if (params[0].equals("https://api.example/feedback"))
        {
            // The feedback request takes params[1], vid and the current source URL through its two
            // setParams calls.
            FeedbackTask task = new FeedbackTask(context);
            task.setParams((String) null, params[1]);
            task.setParams(String.valueOf(vid), "", source);
            taskResult = new TaskResult();
            task_result = TaskExecutor.execute(context, task, taskResult);
        }

        // An unrecognised key returns null.
        return task_result;
    }
}
