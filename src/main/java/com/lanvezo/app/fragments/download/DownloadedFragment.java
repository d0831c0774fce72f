/*
 * Lists the downloaded videos found by scanning the download root on disk, lets the user select
 * and delete them, and shows a storage usage bar. onStart rebuilds the adapter and listeners,
 * schedules the size bar, then starts an AsyncTask that walks three folder levels (film folder,
 * episode folder, files) and drops entries with no .mp4; the result replaces mFilms on the UI
 * thread. Edit mode, the selection count and the all-selected flag are shared state kept in step
 * by setItemSelected, toggleSelectAll, exitEditMode and each new scan result. Deletion works on a
 * copy of mFilms in a second AsyncTask and swaps the copy in only when something was removed. The
 * hosting activity must implement DownloadedFragmentCallback, which receives titles, loading
 * state, dialogs and page starts.
 */
package com.lanvezo.app.fragments.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvezo.app.R;
import com.lanvezo.app.adapter.DownloadedFilmAdapter;
import com.lanvezo.app.activity.DownloadedEpisodeActivity;
import com.lanvezo.app.bean.DownloadedEpisode;
import com.lanvezo.app.bean.DownloadedFilm;
import com.lanvezo.app.download.DownloadFileUtils;
import com.lanvezo.app.download.DownloadStats;
import com.lanvezo.app.util.ActivityRouter;
import com.lanvezo.app.util.Logger;
import com.lanvezo.app.util.StringUtil;
import com.lanvezo.app.util.ToastUtil;
import com.lanvezo.player.CachePlayerActivity;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 已下载列表
 */
public class DownloadedFragment extends Fragment {

    private ListView mListView; // 已下载列表
    private boolean mSkipNextVisibleRefresh = true; // 启动时绕过第一次用户可见刷新，避免重复扫描

    private DownloadedFragmentCallback mCallback;
    private Context mAppContext;
    private DownloadedFilmAdapter mAdapter;
    /**
     * Only the latest scan task is kept, so onDestroy can cancel it; each startScan call replaces
     * it.
     */
    private AsyncTask<Void, Void, List<DownloadedFilm>> mScanTask = null; // 异步扫描任务
    /**
     * Set in the scan's onPreExecute and cleared in onPostExecute or onCancelled; confirmDelete
     * refuses to delete while it is true.
     */
    private boolean mScanning = false; // 扫描下载目录锁

    private LinearLayout mCtrlLayout = null; // 包含删除和全部选择按钮的布局
    private Button mDeleteBtn = null; // 删除按钮
    private Button mSelectAllBtn = null; // 全选按钮
    private boolean mEditMode = false; // 是否处于编辑状态
    private boolean mAllSelected = false; // 全部选中标志
    /**
     * Static, so it is shared by every instance of this fragment; the delayed runnable it runs
     * checks isAdded before touching views.
     */
    private static Handler mUiHandler = new Handler(); // ui线程Handler

    /**
     * Null until the first scan finishes, and null again whenever a scan finds nothing; list
     * positions in the adapter index straight into this list.
     */
    private List<DownloadedFilm> mFilms = null; // 影片数据
    /**
     * Drives the number shown on the delete button and the all-selected check; it is reset to 0 by
     * a new scan or exitEditMode and set to the list size by select-all.
     */
    private int mSelectedCount = 0; // 选中的影片数量
    private AsyncTask<List<DownloadedFilm>, Void, Integer> mDeleteTask = null; // 异步删除任务
    private boolean mDeleting = false; // 删除任务锁，防止连续调用删除操作


    private RelativeLayout mSizeRoot = null; // 存储空间占用根布局
    private TextView mSizeInfoText = null; // 显示存储空间占用的文本
    private View mSizeAvailableView = null; // 存储空间占用比例显示view
    /**
     * Stays 0 until the global layout listener reports the width of mSizeRoot; while it is 0 the
     * used part of the bar is drawn zero pixels wide.
     */
    private int mSizeBarWidth = 0; // 存储空间占用bar的实际宽度
    private long mTotalSize = 0; // 总大小

    /**
     * Flips edit mode, showing or hiding the delete bar and switching the adapter's select mode.
     * The title is set to the action the next tap performs: "取消" while editing, "编辑" after
     * leaving. Unlike exitEditMode, it leaves the selection flags and mSelectedCount as they are.
     */
    public void toggleEditMode() {
        if (mFilms == null || mFilms.size() < 1) {
            ToastUtil.show(mAppContext, "没有可编辑的数据");
            return;
        }

        String title = "编辑";

        if (mEditMode) {
            mCtrlLayout.setVisibility(View.GONE);
        } else {
            title = "取消";
            mCtrlLayout.setVisibility(View.VISIBLE);
        }

        // Flipped only after the branch above, because the branch reads the old state.
        mEditMode = !mEditMode;

        mAdapter.setSelectMode(mEditMode);

        if (mCallback != null) {
            mCallback.setTitle(title);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // Throws ClassCastException if the activity does not implement DownloadedFragmentCallback;
        // the application context is kept for toasts and the adapter.
        mCallback = (DownloadedFragmentCallback) activity;
        mAppContext = getActivity().getApplicationContext();
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View v = inflater.inflate(R.layout.fragment_downloaded, container,
                false);

        initViews(v);

        return v;
    }

    @Override
    public void onDestroy() {
        // cancel(true) may interrupt the worker; AsyncTask then calls onCancelled instead of
        // onPostExecute, which clears the lock flag and hides the loading view.
        if (mScanTask != null && !mScanTask.isCancelled()) {
            mScanTask.cancel(true);
        }

        if (mDeleteTask != null && !mDeleteTask.isCancelled()) {
            mDeleteTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Runs on every start, so returning to this fragment rebuilds the adapter and reloads the list
     * from disk.
     */
    @Override
    public void onStart() {
        // 初始化ui
        initUi();

        // 开始扫描下载目录文件
        startScan();

        super.onStart();
    }

    /**
     * Becoming hidden leaves edit mode; becoming visible refreshes the size bar and rescans,
     * except on the first visible call, which onStart has already covered.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (!isVisibleToUser) {
            // 如果处于编辑状态，退出编辑状态
            if (mEditMode) {
                toggleEditMode();
            }
        } else {
            // 绕过启动阶段第一次的用户可见刷新，避免和onStart中的扫描重复
            if (mSkipNextVisibleRefresh) {
                mSkipNextVisibleRefresh = false;
                return;
            }
            // 重新标记bar
            updateSizeBar();

            // 重新读取下载目录数据
            startScan();
        }
    }

    /**
     * Only looks views up; adapters and listeners are attached later in onStart through initUi.
     */
    private void initViews(View v) {
        mListView = (ListView) v.findViewById(R.id.downloaded_listview);

        // 初始化控制view
        bindControlViews(v);

        // 初始化存储空间占用view
        bindSizeViews(v);
    }

    /**
     * 初始化ui
     */
    private void initUi() {
        // 设置列表adapter和事件监听
        setupAdapterAndListeners();
        // 标记存储空间占用bar
        setupSizeBar();
    }

    /**
     * 开始扫描下载目录文件
     */
    private void startScan() {
        // A fresh task is built per call because an AsyncTask instance can execute only once.
        mScanTask = new AsyncTask<Void, Void, List<DownloadedFilm>>() {

            @Override
            protected void onPreExecute() {
                if (!mScanning) {
                    mScanning = true;

                    if (mCallback != null) {
                        mCallback.showLoading(true);
                    }
                    super.onPreExecute();
                }

            }

            @Override
            protected List<DownloadedFilm> doInBackground(Void... params) {
                // rst stays null when the task is cancelled before the scan begins.
                List<DownloadedFilm> rst = null;

                if (!this.isCancelled()) {
                    List<DownloadedFilm> result = scanDownloadDir();
                    rst = filterFilms(result);
                }

                // Checked again after the work, because a cancel can arrive while the disk is
                // being scanned.
                if (this.isCancelled()) {
                    rst = null;
                }

                return rst;
            }

            @Override
            protected void onCancelled() {
                mScanning = false;

                if (mCallback != null) {
                    mCallback.showLoading(false);
                }

                super.onCancelled();
            }

            @Override
            protected void onPostExecute(List<DownloadedFilm> result) {
                // The result can be null when the directory is missing, empty or unreadable.
                // toggleEditMode and confirmDelete guard against that. The fresh films are all
                // unselected, so the selection count and labels start again from none.
                mFilms = result;
                mSelectedCount = 0;
                mAllSelected = false;
                mSelectAllBtn.setText("全选");
                mDeleteBtn.setText("删除(" + mSelectedCount + ")");
                mAdapter.setFilms(mFilms);
                mScanning = false;

                if (mCallback != null) {
                    mCallback.showLoading(false);
                }
                super.onPostExecute(result);
            }
        };

        mScanTask.execute();
    }




    /**
     * 扫描下载目录下的文件
     */
    private List<DownloadedFilm> scanDownloadDir() {
        List<DownloadedFilm> resultFilms = null;

        try {
            File downloadRoot = new File(DownloadFileUtils.rootDir);

            if (!downloadRoot.exists() || !downloadRoot.isDirectory()) {
                Logger.debug("DownloadedFragment", "下载目录不存在");
                return resultFilms;
            }

            // listFiles returns null on an I/O error, which the check below treats like an empty
            // folder.
            File[] filmDirs = downloadRoot.listFiles();

            if (filmDirs == null || filmDirs.length < 1) {
                Logger.debug("DownloadedFragment", "下载目录为空");
                return resultFilms;
            }
            resultFilms = new ArrayList<DownloadedFilm>();

            for (int i = 0; i < filmDirs.length; i++) {
                File filmDir = filmDirs[i];

                if (filmDir.isDirectory()) {
                    String filmFileName = filmDir.getName();
                    // 影片数据
                    DownloadedFilm film = new DownloadedFilm();
                    film.setFilmVid(filmFileName);

                    scanFilmDir(filmDir.getAbsolutePath(), film);

                    resultFilms.add(film);
                }
            }

        } catch (Exception e) {
            // Any exception throws away every film collected so far, not only the one that failed.
            Logger.debug("DownloadedFragment", "scanDownloadFiles catch exception:" + e.getMessage());
            resultFilms = null;
        }

        return resultFilms;
    }

    /**
     * 扫描二级目录
     */
    private void scanFilmDir(String filmDirPath, DownloadedFilm curFilm) {
        File filmDir = new File(filmDirPath);
        if (!filmDir.exists() || !filmDir.isDirectory()) {
            Logger.debug("DownloadedFragment", "二级目录不存在");

            return;
        }

        File[] files = filmDir.listFiles();

        if (files == null || files.length < 1) {
            Logger.debug("DownloadedFragment", "二级目录为空");

            return;
        }

        // 集数
        List<DownloadedEpisode> episodes = new ArrayList<DownloadedEpisode>();
        // Attached before the loop, so the film holds this list even when no subfolder is found.
        curFilm.setEpisodes(episodes);

        for (int i = 0; i < files.length; i++) {
            File file = files[i];

            if (file.isDirectory()) {
                // 当前为集数目录，解析集数
                DownloadedEpisode episode = new DownloadedEpisode();
                String epNum = file.getName();
                episode.setEpNum(epNum);
                scanEpisodeDir(file.getAbsolutePath(), episode);
                episodes.add(episode);
            } else if (file.isFile()) {

                // 当前为缩略图或播放文件，直接设置在影片数据中
                String fileName = file.getName();
                // The suffix match is case-sensitive, so a file ending in ".MP4" is not taken as
                // the play file.
                if (fileName.endsWith(".mp4")) {
                    curFilm.setFilmPlayUrl(file.getAbsolutePath());
                    curFilm.setFilmName(file.getName());
                    curFilm.setFilmSize(file.length());
                } else if (DownloadFileUtils.isImageFile(file.getAbsolutePath())) {
                    curFilm.setFilmImageUrl(file.getAbsolutePath());
                }
            }
        }
    }

    /**
     * 扫描三级目录
     */
    private void scanEpisodeDir(String episodeDirPath, DownloadedEpisode curEp) {
        File episodeDir = new File(episodeDirPath);
        if (!episodeDir.exists() || !episodeDir.isDirectory()) {
            Logger.debug("DownloadedFragment", "三级目录不存在");

            return;
        }

        File[] files = episodeDir.listFiles();

        if (files == null || files.length < 1) {
            Logger.debug("DownloadedFragment", "三级目录为空");

            return;
        }

        for (int i = 0; i < files.length; i++) {
            File file = files[i];

            if (!file.isDirectory() && file.isFile()) {
                String fileName = file.getName();
                if (fileName.endsWith(".mp4")) {
                    curEp.setEpName(file.getName());
                    curEp.setEpPlayUrl(file.getAbsolutePath());
                    curEp.setEpSize(file.length());

                } else if (DownloadFileUtils.isImageFile(file.getAbsolutePath())) {
                    curEp.setEpImageUrl(file.getAbsolutePath());
                }
            }
        }
    }

    /**
     * 去除非法的剧集数据
     *
     * @return 第一个有效剧集的名称
     */
    private String removeEmptyEpisodes(List<DownloadedEpisode> episodes) {
        String firstEpName = null;

        if (episodes != null && episodes.size() >= 1) {

            for (int i = 0; i < episodes.size(); i++) {
                DownloadedEpisode episode = episodes.get(i);

                if (StringUtil.isEmpty(episode.getEpName())) {
                    episodes.remove(i);
                    i--;
                } else if (firstEpName == null) {
                    firstEpName = episode.getEpName();
                }
            }

        }

        return firstEpName;
    }

    /**
     * 去除非法的影片数据
     */
    private List<DownloadedFilm> filterFilms(List<DownloadedFilm> films) {
        List<DownloadedFilm> rst = null;
        if (films != null && films.size() >= 1) {
            rst = new ArrayList<DownloadedFilm>();
            for (int i = 0; i < films.size(); i++) {
                DownloadedFilm film = films.get(i);

                if (StringUtil.isEmpty(film.getFilmName())) {
                    // 去除空的剧集数据
                    String epName = removeEmptyEpisodes(film.getEpisodes());

                    // A series left with no playable episode is not added to the result.
                    if (!StringUtil.isEmpty(epName)) {
                        film.setFilm(false);
                        film.setFilmName(epName);
                        rst.add(film);
                    }
                } else {
                    film.setFilm(true);
                    rst.add(film);
                }
            }
        }

        return rst;
    }

    /**
     * 初始化控制view
     */
    private void bindControlViews(View fView) {
        mCtrlLayout = (LinearLayout) fView.findViewById(R.id.ctrl_layout);
        mDeleteBtn = (Button) fView.findViewById(R.id.delete_btn);
        mSelectAllBtn = (Button) fView.findViewById(R.id.select_all_btn);
    }

    /**
     * 设置adapter和事件监听
     */
    private void setupAdapterAndListeners() {
        // 初始隐藏删除栏，编辑状态下（重新onStart时）保持显示
        mCtrlLayout.setVisibility(mEditMode ? View.VISIBLE : View.GONE);

        // Restores the count label when the view is recreated while a selection is kept.
        mDeleteBtn.setText("删除(" + mSelectedCount + ")");

        // The new adapter gets its films only from the scan's onPostExecute, which runs after
        // this.
        mAdapter = new DownloadedFilmAdapter(mAppContext);
        mAdapter.setSelectMode(mEditMode);

        mListView.setAdapter(mAdapter);

        // Each click handler in this fragment first passes its arguments to
        // MobileDispatcher.monitorListener, then does its own work.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                List<Object> args = new ArrayList<>();
                args.add(parent);
                args.add(view);
                args.add(Integer.valueOf(position));
                args.add(Long.valueOf(id));
                MobileDispatcher.monitorListener(args, "com/lanvezo/app/fragments/download/DownloadedFragment$2",
                        "onItemClick", "onItemClick(Landroid/widget/AdapterView;Landroid/view/View;IJ)V");

                // In edit mode a tap flips that row's selection; otherwise it opens the player for
                // a film or the episode list for a series.
                if (mEditMode) {
                    // 编辑模式下
                    boolean selected = !mFilms.get(position).isSelected();

                    setItemSelected(position, selected);

                } else {
                    // 非编辑模式下
                    DownloadedFilm curFilm = mFilms.get(position);

                    if (curFilm.isFilm()) {
                        // 当前为电影，直接跳到播放视频页面
                        if (mCallback != null) {
                            Intent intent = new Intent();
                            // The player receives the .mp4 file name and its absolute path.
                            intent.putExtra("VIDEO_NAME", curFilm.getFilmName());
                            intent.putExtra("VIDEO_PATH", curFilm.getFilmPlayUrl());
                            mCallback.startPage(intent, CachePlayerActivity.class);
                        }

                    } else {
                        // 当前为剧集，跳到剧集列表页面
                        if (mCallback != null) {
                            Intent intent = new Intent();
                            intent.putExtra("EPNAME", curFilm.getFilmName());
                            // The episodes list is the ArrayList built in scanFilmDir, so the
                            // extra can be written only if DownloadedEpisode is Serializable as
                            // well.
                            intent.putExtra("EPISODES", (Serializable) curFilm.getEpisodes());
                            mCallback.startPage(intent, DownloadedEpisodeActivity.class);
                        }
                    }
                }
            }

        });

        // Selection changes made inside a row go through setItemSelected too, keeping the count
        // and button labels in step.
        mAdapter.setListener(new DownloadedFilmAdapter.OnFilmSelectListener() {

            @Override
            public void onSelectChanged(int position, boolean selected) {

                setItemSelected(position, selected);
            }

        });

        // 全选按钮事件监听
        mSelectAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> args = new ArrayList<>();
                args.add(v);
                MobileDispatcher.monitorListener(args, "com/lanvezo/app/fragments/download/DownloadedFragment$4",
                        "onClick", "onClick(Landroid/view/View;)V");
                toggleSelectAll();
            }

        });

        // 删除按钮事件监听
        mDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> args = new ArrayList<>();
                args.add(v);
                MobileDispatcher.monitorListener(args, "com/lanvezo/app/fragments/download/DownloadedFragment$5",
                        "onClick", "onClick(Landroid/view/View;)V");
                confirmDelete();
            }

        });
    }

    /**
     * 设置项目选中状态
     */
    private void setItemSelected(int position, boolean selected) {
        if (mFilms != null) {
            mFilms.get(position).setSelected(selected);

            if (selected) {
                mSelectedCount++;

                if (mSelectedCount == mFilms.size()) {
                    mAllSelected = true;
                    mSelectAllBtn.setText("全不选");
                }
            } else {
                mSelectedCount--;

                mAllSelected = false;
                mSelectAllBtn.setText("全选");
            }

            mDeleteBtn.setText("删除(" + mSelectedCount + ")");

            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 设置全部影片的选中状态,影响全选按钮状态
     */
    private void toggleSelectAll() {
        if (mFilms != null) {
            if (mAllSelected) {
                // 全部选中,执行全不选操作
                for (int i = 0; i < mFilms.size(); i++) {
                    mFilms.get(i).setSelected(false);
                }

                mSelectedCount = 0;
                mSelectAllBtn.setText("全选");

            } else {
                // 未全部选中,执行全选操作
                for (int i = 0; i < mFilms.size(); i++) {
                    mFilms.get(i).setSelected(true);
                }

                mSelectedCount = mFilms.size();
                mSelectAllBtn.setText("全不选");
            }

            mDeleteBtn.setText("删除(" + mSelectedCount + ")");

            // 反转全部选中标志
            mAllSelected = !mAllSelected;
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 删除操作之前的确认
     */
    private void confirmDelete() {
        if (mScanning) {
            ToastUtil.show(mAppContext, "正在扫描已下载的视频，请稍后");
            return;
        }

        if (mDeleting) {
            ToastUtil.show(mAppContext, "正在删除视频，请稍后");
            return;
        }

        if (mFilms == null || mFilms.size() < 1) {
            ToastUtil.show(mAppContext, "没有视频可以删除");
            return;
        }

        if (mSelectedCount < 1) {
            ToastUtil.show(mAppContext, "您没有选择要删除的视频");
            return;
        }

        if (mCallback != null) {
            mCallback.showConfirmDialog("您确定要删除已下载好的视频吗？", null, "确认", new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    List<Object> args = new ArrayList<>();
                    args.add(v);
                    MobileDispatcher.monitorListener(args, "com/lanvezo/app/fragments/download/DownloadedFragment$6",
                            "onClick", "onClick(Landroid/view/View;)V");
                    mCallback.dismissDialog();
                    // 开始删除操作
                    startDeleteTask();
                }

            }, "取消", new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    List<Object> args = new ArrayList<>();
                    args.add(v);
                    MobileDispatcher.monitorListener(args, "com/lanvezo/app/fragments/download/DownloadedFragment$7",
                            "onClick", "onClick(Landroid/view/View;)V");
                    mCallback.dismissDialog();
                }

            }, true);

        } else {
            startDeleteTask();
        }

    }

    /**
     * 开始删除任务
     */
    @SuppressWarnings("unchecked")
    private void startDeleteTask() {
        // The worker deletes from a copy, so the list the adapter shows changes only on the UI
        // thread.
        final List<DownloadedFilm> remaining = new ArrayList<DownloadedFilm>(mFilms);
        // Built per call and handed the copy as params[0]. The copy is shallow, so the film
        // objects and their selected flags are shared with mFilms.
        mDeleteTask = new AsyncTask<List<DownloadedFilm>, Void, Integer>() {

            @Override
            protected void onPreExecute() {
                // The lock is taken here on the UI thread; confirmDelete checks it to refuse a
                // second delete.
                if (!mDeleting) {
                    mDeleting = true;

                    if (mCallback != null) {
                        mCallback.showLoading(true);
                    }
                    super.onPreExecute();
                }

            }

            @Override
            protected Integer doInBackground(List<DownloadedFilm>... params) {
                int count = 0;

                if (!this.isCancelled()) {
                    // params[0] is a copy of mFilms, so the deleted entries leave only that copy
                    // here. onPostExecute then hands the copy to the adapter as mFilms.
                    count = deleteSelectedFilms(params[0]);
                    Logger.debug("DownloadedFragment", "删除了" + count + "条视频");
                }

                if (this.isCancelled()) {
                    count = 0;
                }

                return count;
            }

            @Override
            protected void onCancelled() {
                mDeleting = false;

                if (mCallback != null) {
                    mCallback.showLoading(false);
                }

                super.onCancelled();
            }

            @Override
            protected void onPostExecute(Integer result) {
                // When at least one film was removed, the copy without those films replaces mFilms
                // and edit mode ends. Example: 5 films with 2 selected, both deleted, leaves 3; if
                // one failed, 4 remain, including the failed one. When nothing was deleted,
                // mFilms, the selection and edit mode stay as they were.
                if (result > 0) {
                    mFilms = remaining;
                    mAdapter.setFilms(mFilms);

                    exitEditMode();
                }

                // The lock is released only after the list has been updated.
                mDeleting = false;
                if (mCallback != null) {
                    mCallback.showLoading(false);
                }
                super.onPostExecute(result);
            }

        };

        mDeleteTask.execute(remaining);
    }

    /**
     * 删除选中的项目
     *
     * @param films 项目集合
     * @return 实际删除的数量
     */
    private int deleteSelectedFilms(List<DownloadedFilm> films) {
        int count = 0;

        if (films != null && films.size() >= 1) {

            for (int i = 0; i < films.size(); i++) {
                DownloadedFilm film = films.get(i);

                try {
                    if (film.isSelected()) {

                        if (deleteFilmFiles(film)) {
                            count++;
                            films.remove(i);
                            i--;
                        }
                    }
                } catch (Exception e) {
                    // 删除文件
                    Logger.debug("DownloadedFragment", "删除文件" + film.getFilmName() + "捕获异常:" + e.getMessage());
                }
            }
        }

        return count;
    }

    /**
     * 删除影片文件
     *
     * @param film 影片数据
     * @return 是否成功删除
     */
    private boolean deleteFilmFiles(DownloadedFilm film) throws Exception {
        boolean success = true;

        if (film.isFilm()) {
            // 当前是电影
            File fileDir = new File(film.getFilmPlayUrl());
            // For rootDir/<vid>/name.mp4 the parent is rootDir/<vid>, the film's own folder.
            fileDir = fileDir.getParentFile();
            boolean currSuccess = ActivityRouter.deleteDirectory(fileDir);

            if (!currSuccess) {
                success = false;
            }

        } else {
            // 当前是剧集

            List<DownloadedEpisode> episodes = film.getEpisodes();

            if (episodes != null && episodes.size() >= 1) {

                for (int i = 0; i < episodes.size(); i++) {
                    DownloadedEpisode episode = episodes.get(i);

                    // 删除剧集文件
                    File fileDir = new File(episode.getEpPlayUrl());
                    fileDir = fileDir.getParentFile();
                    boolean currSuccess = ActivityRouter.deleteDirectory(fileDir);

                    if (!currSuccess) {
                        success = false;
                    }
                }
            }
        }

        return success;
    }

    /**
     * 退出编辑状态
     */
    private void exitEditMode() {
        // 清除所有已选中项目
        for (int i = 0; i < mFilms.size(); i++) {
            mFilms.get(i).setSelected(false);
        }

        mAllSelected = false;
        mSelectedCount = 0;

        mSelectAllBtn.setText("全选");

        mDeleteBtn.setText("删除(" + mSelectedCount + ")");

        mEditMode = false;

        mCtrlLayout.setVisibility(View.GONE);

        mAdapter.setSelectMode(mEditMode);

        if (mCallback != null) {
            mCallback.setTitle("编辑");
        }
    }

    private void bindSizeViews(View v) {
        mSizeRoot = (RelativeLayout) v.findViewById(R.id.mobile_size_root);
        mSizeInfoText = (TextView) v.findViewById(R.id.size_info_txt);
        mSizeAvailableView = v.findViewById(R.id.size_available);
    }

    /**
     * 设置存储空间占用bar
     */
    private void setupSizeBar() {
        mTotalSize = DownloadStats.getTotalSize();

        mSizeRoot.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mSizeBarWidth = mSizeRoot.getWidth();
                    }
                });

        // 需要延迟标注bar,等待mSizeRoot宽度
        if (mUiHandler != null && isAdded()) {
            mUiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The fragment may have been detached during the delay.
                    if (isAdded()) {
                        updateSizeBar();
                    }
                }
            }, 100);
        }
    }

    /**
     * 更新存储空间占用bar上的显示
     */
    private void updateSizeBar() {
        long availableSize = DownloadStats.getAvailableSize();

        // 标记Bar
        double availableRatio = (double) (mTotalSize - availableSize) / mTotalSize;
        double availableWidth = availableRatio * mSizeBarWidth;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int) availableWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
        mSizeAvailableView.setLayoutParams(params);

        // 更新文字信息
        String totalSizeStr = DownloadStats.formatSize(mTotalSize, false);
        String availableSizeStr = DownloadStats.formatSize(availableSize, false);
        String infoStr = getResources().getString(
                R.string.mobile_size, availableSizeStr, totalSizeStr);
        mSizeInfoText.setText(infoStr);
    }
}
