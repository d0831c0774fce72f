/*
 * Lists a program's episodes for offline caching and starts or resumes downloads with
 * FileDownloader. It also shows a bar for free versus used download space. On each resume,
 * updateEpisodeState checks the cache folder and the downloader for every episode and stores a
 * load state on the shared Episode objects: 0 for none, 1 for complete, 2 for partial or in
 * progress. onItemClick acts on that state. A state-0 tap on Wi-Fi runs requestDownloadRates,
 * which fetches the rate list on a background AsyncTask, picks a URL by selectedRateIndex and
 * hands it to FileDownloader.detect. The requesting flag allows only one such request at a time,
 * and every finished path clears it.
 */
package com.lanvezo.app.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvezo.app.MainApplication;
import com.lanvezo.app.R;
import com.lanvezo.app.adapter.DownloadSelectAdapter;
import com.lanvezo.app.adapter.RateAdapter;
import com.lanvezo.app.bean.Episode;
import com.lanvezo.app.bean.ProgramDetail;
import com.lanvezo.app.bean.VideoRate;
import com.lanvezo.app.dialog.LoadingDialogHelper;
import com.lanvezo.app.download.DownloadFileUtils;
import com.lanvezo.app.download.DownloadStats;
import com.lanvezo.app.user.UserSession;
import com.lanvezo.app.util.ImageLoader;
import com.lanvezo.app.util.Logger;
import com.lanvezo.app.util.NetworkUtil;
import com.lanvezo.app.util.StringUtil;
import com.lanvezo.app.util.ToastUtil;
import com.lanvezo.app.util.HttpUtil;
import com.lanvezo.app.view.MyGridView;
import com.lanvezo.player.CachePlayerActivity;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.wlf.filedownloader.FileDownloader;
import org.wlf.filedownloader.listener.OnDetectBigUrlFileListener;

public class DownloadSelectActivity extends BaseActivity implements DownloadSelectAdapter.OnEpisodeClickListener {
    private final String TAG = "DownloadSelectActivity";

    private Context context;
    private MyGridView gridView;

    private RelativeLayout rootLayout;
    private TextView sizeInfoText;
    private View availableView;

    private PopupWindow popupWindow = null;
    /**
     * Read once when the activity is constructed, so this screen works on the episode list held by
     * the application; load states and rates written here change those shared Episode objects in
     * place.
     */
    private final ProgramDetail programDetail = MainApplication.getInstance().getProgramDetail();

    private DownloadSelectAdapter episodeAdapter;

    /**
     * Set in onPreExecute and cleared on each finishing path of the request, including the detect
     * callbacks; while true, both onItemClick and requestDownloadRates refuse a new request.
     */
    private boolean requesting = false;

    /**
     * Rate position copied into each episode by updateEpisodeState and used as the index into the
     * fetched rate list; with the value 0 the first rate that has a URL is picked.
     */
    private int selectedRateIndex = 0;
    private VideoRate selectedRate = null;
    private List<VideoRate> rates = null;
    private RateAdapter rateAdapter = null;

    /**
     * Stays 0 until the global layout listener runs, so a size bar computed before the first
     * layout gets zero width.
     */
    private int rootWidth = 0;
    /**
     * Captured once at construction; updateSizeInfo divides by it to get the free fraction.
     */
    private long totalSize = DownloadStats.getTotalSize();

    /**
     * Static, so it is shared by every instance of this screen; onDestroy clears all its pending
     * posts, not only this instance's.
     */
    private static Handler uiHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_downloadselect);
        context = this;

        // Views must be bound before setupViews attaches adapters and listeners to them.
        bindViews();
        setupViews();
        // Runs after setup so the toast and finish() can use a ready context; finish() here makes
        // the framework skip onResume, so refreshEpisodeStates never sees a null or empty list.
        validateEpisodes();
    }

    @Override
    protected void prepareTopbar() {
        // 加载左边图片
        Drawable ld = getResources().getDrawable(
                R.drawable.topbar_back);
        // The left top-bar button only closes this screen.
        setTopbarLeftbtn(ld, "选择要缓存的剧集", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> list = new ArrayList<>();
                list.add(v);
                // Reports the click, with its listener class and method descriptor, to the event
                // dispatcher before the click is handled; the same pattern is used in the other
                // click listeners.
                MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/DownloadSelectActivity$8", "onClick",
                        "onClick(Landroid/view/View;)V");
                // 点击左边按钮时
                finish();
            }
        });
    }

    private void bindViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.mobile_size_root);
        sizeInfoText = (TextView) findViewById(R.id.size_info_txt);
        availableView = findViewById(R.id.size_available);
        gridView = (MyGridView) findViewById(R.id.select_gridview);
    }

    private void setupViews() {
        rateAdapter = new RateAdapter(context);
        episodeAdapter = new DownloadSelectAdapter(context);
        gridView.setAdapter(episodeAdapter);
        episodeAdapter.setListener(this);

        // Records the container width after each layout pass, because updateSizeInfo scales the
        // free-space bar from this width.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootWidth = rootLayout.getWidth();
            }
        });

        // 此处延时
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 100 ms after setup, which gives the first layout time to fill rootWidth;
                // the call from onResume may still see 0.
                updateSizeInfo();
            }
        }, 100);

        // Tapping the size bar opens the download list screen.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<Object> list = new ArrayList<>();
                list.add(view);
                MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/DownloadSelectActivity$4", "onClick",
                        "onClick(Landroid/view/View;)V");
                startActivity(new Intent(
                        DownloadSelectActivity.this, DownloadActivity.class));
            }
        });
    }

    private void validateEpisodes() {
        // A null detail, a null episode list and an empty list are treated the same way: a toast,
        // then the screen closes.
        if (null == programDetail || null == programDetail.getEpisodes() || programDetail.getEpisodes().size() < 1) {
            // 下载链接为空
            ToastUtil.show(context, "下载链接为空");

            finish();
        }
    }

    private void updateSizeInfo() {
        long sSize = DownloadStats.getUsedSize();

        // Free fraction of the download space: with totalSize 1000 and used size 250, weight is
        // 0.75, and with rootWidth 400 the free view becomes 300 px wide.
        double weight = (double) (totalSize - sSize) / totalSize;
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams((int) (weight * rootWidth), RelativeLayout.LayoutParams.MATCH_PARENT);
        availableView.setLayoutParams(param);

        // The formatted used size fills the mobile_size2 string resource, which becomes the label.
        String size = DownloadStats.formatSize(sSize, false);

        String usedSzieText = context.getResources().getString(
                R.string.mobile_size2, size);
        sizeInfoText.setText(usedSzieText);
    }

    @Override
    public void onResume() {
        // Recomputes space and episode states on every return, so downloads finished or deleted
        // elsewhere show up here; this runs before super.onResume.
        updateSizeInfo();
        refreshEpisodeStates();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Drops the delayed size update so it cannot run against views of a destroyed activity.
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void refreshEpisodeStates() {
        // Updates each Episode in place, then hands the same list back to the adapter so the grid
        // redraws with the new states.
        List<Episode> episodeList = programDetail.getEpisodes();
        for (int i = 0; i < episodeList.size(); i++) {
            updateEpisodeState(episodeList.get(i));
        }

        episodeAdapter.setEpisodes(episodeList);
    }


    /**
     * Sets the episode's rate index and load state from local files. Movies (attr 1) are looked up
     * by title; series (attr 2) are looked up by episode number and title. A finished file sets
     * state 1 and records its path. A partial file, or a downloader record for the matching temp
     * path, sets state 2. Anything else sets 0.
     */
    private void updateEpisodeState(Episode episode) {
        // With no fdn code there is nothing to request, so the rate index becomes -1 and the load
        // state is left as it was.
        if (StringUtil.isEmpty(episode.getFdnCode())) {
            // 无链接
            episode.setDownloadRateSelectedIndex(-1);
        } else {
            // Every episode that has a code takes the screen-wide rate index; requestDownloadRates
            // later uses it to index the fetched rates.
            episode.setDownloadRateSelectedIndex(selectedRateIndex);

            String videoId = programDetail.getVid();
            String name = programDetail.getTitle();
            int attr = programDetail.getAttr();
            // Only movie (1) and series (2) attributes are cached; any other value resets both
            // index and state in the else branch.
            if (attr == 1 || attr == 2) {
                String playDir = DownloadFileUtils.getVideoDir(videoId);
                // With no video folder there can be no cached file, so the episode counts as not
                // loaded.
                if (null == playDir) {
                    episode.setLoadedOrLoading(0);
                } else {
                    String playUrl = null;
                    switch (attr) {
                        case 1:
                            // 电影
                            playUrl = DownloadFileUtils.findCompletedFile(playDir, name);
                            if (null != playUrl) {
                                // 已在缓存文件夹中
                                episode.setLoadedOrLoading(1);
                                episode.setLocalPath(playUrl);
                            } else {
                                // With no finished file, a partial file found by the helper still
                                // means a download is under way.
                                playUrl = DownloadFileUtils.findPartialFile(playDir, name);
                                if (null != playUrl) {
                                    episode.setLoadedOrLoading(2);
                                } else {
                                    // This temp path follows the cacheDir/title.mp4 layout used
                                    // for movies in onDetectNewDownloadFile, plus the ".temp"
                                    // suffix; a downloader record for it means the download was
                                    // created even if no partial file was found.
                                    String tempPath = playDir + File.separator + name + ".mp4.temp";
                                    if (null != FileDownloader.getDownloadFileByTempPath(tempPath)) {
                                        episode.setLoadedOrLoading(2);
                                    } else {
                                        episode.setLoadedOrLoading(0);
                                    }
                                }
                            }
                            break;
                        case 2:
                            // 电视剧
                            playUrl = DownloadFileUtils.findCompletedFile(playDir, episode.getNum(), name);
                            if (null != playUrl) {
                                // 已在缓存文件夹中
                                episode.setLoadedOrLoading(1);
                                episode.setLocalPath(playUrl);
                            } else {
                                playUrl = DownloadFileUtils.findPartialFile(playDir, episode.getNum(), name);
                                if (null != playUrl) {
                                    episode.setLoadedOrLoading(2);
                                } else {
                                    // Same as the movie case, one folder deeper: playDir, then the
                                    // episode number, then title.mp4.temp.
                                    String tempPath = playDir + File.separator + episode.getNum() + File.separator + name + ".mp4.temp";
                                    if (null != FileDownloader.getDownloadFileByTempPath(tempPath)) {
                                        episode.setLoadedOrLoading(2);
                                    } else {
                                        episode.setLoadedOrLoading(0);
                                    }
                                }
                            }
                            break;
                        default:
                            episode.setLoadedOrLoading(0);
                            break;
                    }
                }
            } else {
                // Unsupported attribute: no rate can be chosen and nothing is treated as cached.
                episode.setDownloadRateSelectedIndex(-1);
                episode.setLoadedOrLoading(0);
            }
        }
    }

    @SuppressLint("DefaultLocale")
    private void requestDownloadRates(final int position) {

        // Second guard besides onItemClick, so no code path can start a second AsyncTask while one
        // is running.
        if (requesting) {
            ToastUtil.show(context, "正在请求数据");

            return;
        }

        final List<Episode> episodeList = programDetail.getEpisodes();
        // The episode and list are captured as finals so the task and the detect callbacks update
        // the same objects the adapter shows.
        final Episode episode = episodeList.get(position);
        String requestUrl = String.format("https://api.example/video/video_rate?fdn_code=%s&vid=%s&token=%s",
                episode.getFdnCode(), programDetail.getVid(), UserSession.getToken());

        // 日志中不输出token
        Logger.debug(TAG, requestUrl.substring(0, requestUrl.indexOf("&token=")));

        AsyncTask<String, Integer, String> asyncTask = new AsyncTask<String, Integer, String>() {
            @Override
            protected void onPreExecute() {
                // execute() calls onPreExecute on the calling thread before it returns, so the
                // flag is already set before another tap can be handled.
                requesting = true;

                LoadingDialogHelper.showLoading(context, false);
            }

            @Override
            protected String doInBackground(String... urls) {
                String result = null;

                // 请求数据，失败时最多重试两次
                int count = 0;
                // One attempt plus at most two retries. After the first failure count becomes 1,
                // and after the second it becomes 2. The third failure finds count > 1 and returns
                // "HTTP_ERROR". Cancellation ends the loop with a null result.
                while (!isCancelled()) {
                    try {
                        result = HttpUtil.requestGet(urls[0], null);

                        break;
                    } catch (Exception ex) {
                        Logger.debug(TAG,
                                "reqUrlByFdnCode#doInBackground catch exception:"
                                        + ex.getMessage());

                        if (count > 1) {
                            result = "HTTP_ERROR";

                            break;
                        }
                        count++;
                    }
                }

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                Logger.debug(TAG, "reqUrlByFdnCode#onPostExecute result is:"
                        + result);

                boolean parseOK = false;

                // Both the "HTTP_ERROR" marker and a null result from cancellation reach this
                // check.
                if (!HttpUtil.isValidResponse(result)) {
                    // 请求失败
                    LoadingDialogHelper.dismissLoading();
                    requesting = false;

                    ToastUtil.show(context, "请求下载地址失败");

                    return;
                }

                List<VideoRate> rates = null;
                try {
                    ObjectMapper objMapper = new ObjectMapper();
                    JsonNode rootNode = objMapper.readTree(result);
                    if (null == rootNode || rootNode.isNull()) {
                        Logger.debug(TAG, "parseRootNode is null");

                        return;
                    }

                    // findValue searches the node and all its descendants for the first field with
                    // that name, so "data" and "download" do not have to sit at fixed depths.
                    JsonNode dataNode = rootNode.findValue("data");
                    if (null == dataNode || dataNode.isNull()) {
                        Logger.debug(TAG, "parseDataNode is null");

                        return;
                    }
                    JsonNode downloadNode = dataNode.findValue("download");
                    if (null == downloadNode || downloadNode.isNull()) {
                        Logger.debug(TAG, "parseDownloadNode is null");

                        return;
                    }

                    rates = new ArrayList<VideoRate>();

                    VideoRate rate = null;
                    for (int j = 0; j < downloadNode.size(); j++) {
                        rate = new VideoRate();

                        // Each download entry must contain name, bitrate, is_vip and url; if one
                        // is absent, findValue returns null, and the exception is handled by the
                        // catch and finally below.
                        rate.setName(downloadNode.get(j).findValue("name").asText());
                        rate.setBitrate(downloadNode.get(j).findValue("bitrate").asInt());
                        rate.setVip(downloadNode.get(j).findValue("is_vip").asBoolean());

                        rate.setUrl(downloadNode.get(j).findValue("url").asText());

                        // Entries without a URL are dropped, so rate indices count only the usable
                        // entries.
                        if (!StringUtil.isEmpty(rate.getUrl())) {
                            rates.add(rate);
                        }
                    }

                    parseOK = true;
                } catch (Exception ex) {
                    Logger.debug(TAG, "reqUrlByFdnCode parse result catch exception:" + ex.getMessage());
                } finally {
                    // The early returns above leave rates null, so this block also closes the
                    // dialog, clears requesting and shows the failure toast for them.
                    if (null == rates || rates.size() < 1) {
                        LoadingDialogHelper.dismissLoading();
                        requesting = false;

                        ToastUtil.show(context, "请求下载地址失败");

                        return;
                    }
                }

                if (parseOK) {
                    // 解析成功
                    if (null != rates && rates.size() >= 1) {
                        episode.setDownloadRates(rates);

                        // The episode's selected index comes from selectedRateIndex via
                        // updateEpisodeState and must be a valid position in rates. A failed try
                        // left it at -1, so a new try takes selectedRateIndex again.
                        if (episode.getDownloadRateSelectedIndex() < 0) {
                            episode.setDownloadRateSelectedIndex(selectedRateIndex);
                        }
                        // Picks the URL at the episode's rate index inside the filtered list.
                        String downloadUrl = rates.get(episode.getDownloadRateSelectedIndex()).getUrl();
                        // The lowercase prefix test accepts both http and https; anything else
                        // resets the episode so a later tap can try again.
                        if (StringUtil.isEmpty(downloadUrl)
                                || !downloadUrl.toLowerCase(
                                Locale.getDefault()).startsWith("http")) {
                            ToastUtil.show(context, "下载链接为空");

                            episode.setLoadedOrLoading(0);
                            episode.setDownloadRateSelectedIndex(-1);

                            episodeAdapter.setEpisodes(episodeList);

                            LoadingDialogHelper.dismissLoading();
                            requesting = false;

                            return;
                        }

                        // Asks the downloader whether this URL is new, already known, or
                        // unreachable; each callback refreshes the grid and releases the request
                        // lock itself.
                        FileDownloader.detect(downloadUrl, new OnDetectBigUrlFileListener() {

                            @Override
                            public void onDetectNewDownloadFile(String url,
                                                                String fileName, String saveDir, long fileSize) {
                                Logger.debug(TAG, "探测文件，新建下载：" + url);

                                // Each program gets its own folder, named by its vid, under the
                                // download root.
                                String cacheDir = DownloadFileUtils.rootDir
                                        + File.separator
                                        + programDetail.getVid();

                                if (!DownloadFileUtils.createDir(cacheDir)) {
                                    ToastUtil.show(context, "创建下载文件夹失败");

                                    LoadingDialogHelper.dismissLoading();
                                    requesting = false;

                                    return;
                                }
                                // 影片图片
                                if (!StringUtil.isEmpty(programDetail
                                        .getImage())) {
                                    // 下载图片
                                    String picName = cacheDir
                                            + File.separator
                                            + programDetail.getTitle()
                                            + ".png";
                                    File picFile = new File(picName);
                                    // The poster is fetched only when no file exists at that path,
                                    // so repeat downloads from one program reuse it.
                                    if (picFile.exists() && picFile.isFile()) {
                                        // 图片已经存在
                                        Logger.debug(TAG, "影片图片已经存在");
                                    } else {
                                        byte[] byteStream = ImageLoader
                                                .loadBytes(programDetail
                                                        .getImage());
                                        DownloadFileUtils.saveBytes(picName,
                                                byteStream);
                                    }
                                }

                                String dowloadPath = null;
                                String downloadName = null;
                                // Movies save title.mp4 straight into the program folder; any
                                // other attribute gets a per-episode subfolder, matching the
                                // lookups in updateEpisodeState.
                                if (programDetail.getAttr() == 1) {
                                    // 电影
                                    dowloadPath = cacheDir;
                                    downloadName = programDetail.getTitle()
                                            + ".mp4";
                                } else {
                                    dowloadPath = cacheDir
                                            + File.separator
                                            + episode.getNum();
                                    if (!DownloadFileUtils
                                            .createDir(dowloadPath)) {
                                        ToastUtil.show(
                                                context, "创建下载文件夹失败");

                                        LoadingDialogHelper.dismissLoading();
                                        requesting = false;

                                        return;
                                    }
                                    downloadName = programDetail.getTitle()
                                            + ".mp4";
                                }

                                // 创建下载
                                FileDownloader.createAndStart(url,
                                        dowloadPath, downloadName);

                                ToastUtil.show(context, "开始下载");

                                // State 2 makes a second tap show the downloading toast instead of
                                // starting a new request.
                                episode.setLoadedOrLoading(2);

                                episodeAdapter.setEpisodes(episodeList);

                                LoadingDialogHelper.dismissLoading();
                                requesting = false;
                            }

                            @Override
                            public void onDetectUrlFileExist(String url) {
                                Logger.debug(TAG, "探测文件，继续下载：" + url);

                                // The URL is already known to the downloader, so this resumes that
                                // download instead of creating a new one.
                                FileDownloader.start(url);

                                ToastUtil.show(context, "开始下载");

                                episode.setLoadedOrLoading(2);

                                episodeAdapter.setEpisodes(episodeList);

                                LoadingDialogHelper.dismissLoading();
                                requesting = false;
                            }

                            @Override
                            public void onDetectUrlFileFailed(String url,
                                                              DetectBigUrlFileFailReason failReason) {

                                String msg = null;
                                // Uses the reason's own message and falls back to the message of
                                // its cause when that is empty; msg stays null if there is no
                                // reason.
                                if (null != failReason) {
                                    msg = failReason.getMessage();
                                    if (StringUtil.isEmpty(msg)) {
                                        Throwable thr = failReason.getCause();
                                        if (null != thr) {
                                            msg = thr.getLocalizedMessage();
                                        }
                                    }
                                }

                                Logger.debug(TAG, "出错回调，探测文件出错："
                                        + msg + "," + url);

                                ToastUtil.show(context, "下载地址失效");

                                // Resets to "not loaded" with index -1, so updateEpisodeState or
                                // the -1 check in onPostExecute restores the rate index on the
                                // next try.
                                episode.setLoadedOrLoading(0);
                                episode.setDownloadRateSelectedIndex(-1);

                                episodeAdapter.setEpisodes(episodeList);

                                LoadingDialogHelper.dismissLoading();
                                requesting = false;
                            }

                        });
                    } else {
                        LoadingDialogHelper.dismissLoading();
                        requesting = false;

                        ToastUtil.show(context, "请求下载地址失败");
                    }
                } else {
                    LoadingDialogHelper.dismissLoading();
                    requesting = false;

                    ToastUtil.show(context, "请求下载地址失败");
                }
            }

            @Override
            protected void onCancelled() {
                // Cancellation skips onPostExecute, so the lock and the dialog have to be released
                // here.
                requesting = false;

                LoadingDialogHelper.dismissLoading();
            }
        };

        // The URL, which includes the token, is passed as the task's only parameter and read in
        // doInBackground as urls[0].
        asyncTask.execute(requestUrl);
    }

    @Override
    public void onItemClick(int position) {
        Logger.debug(TAG, "position:" + position);

        // A tap during a request is rejected here, before any state is read.
        if (requesting) {
            ToastUtil.show(context, "你点太快了~");

            return;
        }

        List<Episode> episodeList = programDetail.getEpisodes();
        Episode episode = episodeList.get(position);
        if (null != episode) {
            // State 0 starts a request, state 1 plays the cached file, state 2 only reports
            // progress; other values do nothing.
            switch (episode.getLoadedOrLoading()) {
                case 0:
                    // Only new downloads require Wi-Fi; playing cached files and the state-2
                    // message work on any network.
                    if (!NetworkUtil.isWifiConnected(context)) {
                        // 非WIFI条件，不下载
                        ToastUtil.show(context, "非WIFI条件下，不能下载");

                        return;
                    }
                    // 未加载,开始网络请求
                    requestDownloadRates(position);
                    break;
                case 1:
                    // 已加载成功,播放
                    if (null != episode && !StringUtil.isEmpty(episode.getLocalPath())) {
                        // The title shown is the program title plus the episode number, and the
                        // player reads the local path from VIDEO_PATH.
                        Intent intent = new Intent(this, CachePlayerActivity.class);
                        intent.putExtra("VIDEO_NAME", programDetail.getTitle() + " 第" + episode.getNum() + "集");
                        intent.putExtra("VIDEO_PATH", episode.getLocalPath());
                        startActivity(intent);
                    }
                    break;
                case 2:
                    // 正在下载
                    ToastUtil.show(context, "该视频正在下载");
                    break;
                default:
                    break;
            }
        }
    }
}
