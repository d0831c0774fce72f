/*
 * Lists the downloaded episodes of one series passed in the launching intent, sorted by episode
 * number, and lets the user play one or, in edit mode, select several and delete them. onCreate
 * finds the views, wires the list and buttons through setupList, then reads the EPNAME and
 * EPISODES extras, sorts the list and hands it to the adapter. Selection lives in each
 * DownloadedEpisode's flag plus the counters selectedCount and allSelected, which setItemSelected,
 * toggleSelectAll and resetSelection keep in step with the button labels. A confirmed delete runs
 * an AsyncTask that removes each selected episode's folder on a worker thread against a copy of
 * the list, then swaps the copy in on the UI thread and leaves edit mode.
 */
package com.lanvezo.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lanvezo.app.R;
import com.lanvezo.app.adapter.DownloadedEpisodeAdapter;
import com.lanvezo.app.bean.DownloadedEpisode;
import com.lanvezo.app.dialog.CustomDialogHelper;
import com.lanvezo.app.dialog.LoadingDialogHelper;
import com.lanvezo.app.util.ActivityRouter;
import com.lanvezo.app.util.Logger;
import com.lanvezo.app.util.StringUtil;
import com.lanvezo.app.util.ToastUtil;
import com.lanvezo.player.CachePlayerActivity;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DownloadedEpisodeActivity extends BaseActivity {
    private final String TAG = "DownloadedEpisodeActivity";
    private ListView listView = null;
    private LinearLayout controlLayout = null;
    private Button deleteButton = null;
    private Button selectAllButton = null;
    /**
     * When true, list taps toggle selection instead of starting playback.
     */
    private boolean editMode = false;
    /**
     * Number of episodes whose selected flag is set; shown in the delete button label.
     */
    private int selectedCount = 0;
    private List<DownloadedEpisode> episodes;
    private String episodeName;
    /**
     * Decides whether the select-all button selects every episode or clears them all.
     */
    private boolean allSelected = false;
    /**
     * Kept so onDestroy can cancel a delete still running.
     */
    private AsyncTask<List<DownloadedEpisode>, Void, Integer> deleteTask = null;
    /**
     * Set while the delete task runs; confirmDelete refuses to start another while it is true.
     */
    private boolean deleting = false;
    private Context context;
    private DownloadedEpisodeAdapter adapter;

    /**
     * For each selected episode, deletes the directory holding its play file (the parent of
     * getEpPlayUrl read as a path) and drops the episode from the given list only when that delete
     * succeeds, so episodes whose folder cannot be removed stay listed. Returns how many were
     * removed; a null or empty list returns 0. It changes the list in place and is called on the
     * delete task's worker thread.
     */
    private int removeSelectedEpisodes(List<DownloadedEpisode> episodeList) {
        int remove = 0;
        if (episodeList != null && episodeList.size() >= 1) {
            int i = 0;
            while (i < episodeList.size()) {
                DownloadedEpisode episode = episodeList.get(i);
                if (episode.isSelected() && ActivityRouter.deleteDirectory(new File(episode.getEpPlayUrl()).getParentFile())) {
                    remove++;
                    episodeList.remove(i);
                    // Undoes the i++ below so the element that shifted into slot i is checked
                    // next; e.g. with selected items at 0 and 1, removing index 0 moves the second
                    // to 0, and i returns to 0 to check it.
                    i--;
                }
                i++;
            }
        }
        return remove;
    }

    private void init() {
        setupList();
    }

    /**
     * Each call moves selectedCount by exactly one, so callers pass the opposite of the episode's
     * current flag, as the item tap does.
     */
    private void setItemSelected(int pos, boolean isSelected) {
        DownloadedEpisode episode = this.episodes.get(pos);
        episode.setSelected(isSelected);
        if (isSelected) {
            this.selectedCount++;
            // allSelected turns true only when the count reaches the list size; e.g. with 3
            // episodes the third selection makes the count 3 and switches the button to its
            // select-none label.
            if (this.selectedCount == this.episodes.size()) {
                this.allSelected = true;
                this.selectAllButton.setText("全不选");
            }
        } else {
            this.selectedCount--;
            // Any deselection means not everything is selected, so the button goes back to its
            // select-all label.
            this.allSelected = false;
            this.selectAllButton.setText("全选");
        }
        this.deleteButton.setText("删除(" + this.selectedCount + ")");
        this.adapter.notifyDataSetChanged();
    }

    private void findViews() {
        this.listView = (ListView) findViewById(R.id.downloaded_episode_listview);
        this.controlLayout = (LinearLayout) findViewById(R.id.ctrl_layout);
        this.deleteButton = (Button) findViewById(R.id.delete_btn);
        this.selectAllButton = (Button) findViewById(R.id.select_all_btn);
    }

    /**
     * Runs before onCreate reads the episodes, so the adapter starts with no data and the delete
     * label shows 0.
     */
    private void setupList() {
        // The select-all and delete bar stays hidden until edit mode is entered.
        this.controlLayout.setVisibility(View.GONE);
        this.adapter = new DownloadedEpisodeAdapter(this.context);
        this.listView.setAdapter(this.adapter);
        this.deleteButton.setText("删除(" + this.selectedCount + ")");
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                List<Object> list = new ArrayList<>();
                list.add(adapterView);
                list.add(view);
                list.add(Integer.valueOf(pos));
                list.add(Long.valueOf(id));
                // Each listener in this class first hands its arguments to
                // MobileDispatcher.monitorListener, then does its own work.
                MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/DownloadedEpisodeActivity$1",
                        "onItemClick", "onItemClick(Landroid/widget/AdapterView;Landroid/view/View;IJ)V");
                if (DownloadedEpisodeActivity.this.editMode) {
                    DownloadedEpisodeActivity.this.setItemSelected(pos, !DownloadedEpisodeActivity.this.episodes.get(pos).isSelected());
                    return;
                }
                DownloadedEpisode episode = DownloadedEpisodeActivity.this.episodes.get(pos);
                if (episode != null) {
                    Intent intent = new Intent(DownloadedEpisodeActivity.this, CachePlayerActivity.class);
                    // The title joins the series name and the episode number in the form "<name>
                    // 第<num>集".
                    intent.putExtra("VIDEO_NAME", episode.getEpName() + " 第" + episode.getEpNum() + "集");
                    intent.putExtra("VIDEO_PATH", episode.getEpPlayUrl());
                    DownloadedEpisodeActivity.this.startActivity(intent);
                }
            }
        });
        // Selection changes reported by the adapter go through setItemSelected as taps do, so
        // counters and labels stay in step either way.
        this.adapter.setListener(new DownloadedEpisodeAdapter.OnEpisodeSelectListener() {
            @Override
            public void onSelectChanged(int pos, boolean isSelected) {
                DownloadedEpisodeActivity.this.setItemSelected(pos, isSelected);
            }
        });
        this.selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> list = new ArrayList<>();
                list.add(v);
                MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/DownloadedEpisodeActivity$3", "onClick",
                        "onClick(Landroid/view/View;)V");
                DownloadedEpisodeActivity.this.toggleSelectAll();
            }
        });
        this.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> list = new ArrayList<>();
                list.add(v);
                MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/DownloadedEpisodeActivity$4", "onClick",
                        "onClick(Landroid/view/View;)V");
                DownloadedEpisodeActivity.this.confirmDelete();
            }
        });
    }

    /**
     * Flips editMode; the button shows the next action, so entering edit mode shows the cancel
     * label and the control bar, and leaving shows the edit label and hides the bar. Selection
     * flags are not cleared here.
     */
    private void toggleEditMode() {
        boolean nextMode = true;
        if (this.editMode) {
            this.btn_right.setText("编辑");
            this.controlLayout.setVisibility(View.GONE);
        } else {
            this.btn_right.setText("取消");
            this.controlLayout.setVisibility(View.VISIBLE);
        }
        if (this.editMode) {
            nextMode = false;
        }
        // nextMode is computed from the old value, so this is a plain negation.
        this.editMode = nextMode;
        this.adapter.setSelectMode(this.editMode);
    }

    /**
     * Reads allSelected to pick the direction, sets every flag the same way and sets selectedCount
     * to 0 or the list size; e.g. 4 episodes with 1 selected and allSelected false end with all 4
     * flagged, count 4 and allSelected true. With an empty list the count stays 0 while
     * allSelected still flips.
     */
    private void toggleSelectAll() {
        int i;
        boolean nextAllSelected = true;
        if (this.allSelected) {
            for (i = 0; i < this.episodes.size(); i++) {
                this.episodes.get(i).setSelected(false);
            }
            this.selectedCount = 0;
            this.selectAllButton.setText("全选");
        } else {
            for (i = 0; i < this.episodes.size(); i++) {
                this.episodes.get(i).setSelected(true);
            }
            this.selectedCount = this.episodes.size();
            this.selectAllButton.setText("全不选");
        }
        this.deleteButton.setText("删除(" + this.selectedCount + ")");
        if (this.allSelected) {
            nextAllSelected = false;
        }
        this.allSelected = nextAllSelected;
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Checks, in order, a delete already running, an empty or null list and an empty selection,
     * each showing a toast and stopping; only then asks for confirmation. OK dismisses the dialog
     * and starts the delete task; cancel only dismisses.
     */
    private void confirmDelete() {
        if (this.deleting) {
            ToastUtil.show(this.context, "正在删除视频，请稍后");
        } else if (this.episodes == null || this.episodes.size() < 1) {
            ToastUtil.show(this.context, "没有视频可以删除");
        } else if (this.selectedCount < 1) {
            ToastUtil.show(this.context, "您没有选择要删除的视频");
        } else {
            CustomDialogHelper.showDialog(this.context,
                    "您确定要删除已下载好的视频吗？", null, R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            List<Object> list = new ArrayList<>();
                            list.add(v);
                            MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/DownloadedEpisodeActivity$5",
                                    "onClick", "onClick(Landroid/view/View;)V");
                            CustomDialogHelper.dismissDialog();
                            DownloadedEpisodeActivity.this.startDeleteTask();
                        }
                    }, R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            List<Object> list = new ArrayList<>();
                            list.add(v);
                            MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/DownloadedEpisodeActivity$6",
                                    "onClick", "onClick(Landroid/view/View;)V");
                            CustomDialogHelper.dismissDialog();
                        }
                    }, true);
        }
    }

    private void startDeleteTask() {
        // The worker deletes from a copy, so the list the adapter shows changes only on the UI
        // thread.
        final List<DownloadedEpisode> remaining = new ArrayList<DownloadedEpisode>(this.episodes);
        this.deleteTask = new AsyncTask<List<DownloadedEpisode>, Void, Integer>() {
            @Override
            protected void onPreExecute() {
                // Marks the delete as running and shows the loading dialog, which onDeleteFinished
                // or onCancelled dismiss.
                if (!DownloadedEpisodeActivity.this.deleting) {
                    DownloadedEpisodeActivity.this.deleting = true;
                    LoadingDialogHelper.showLoading(DownloadedEpisodeActivity.this.context, false);
                    super.onPreExecute();
                }
            }

            @Override
            protected Integer doInBackground(List<DownloadedEpisode>... params) {
                int result = 0;
                if (!isCancelled()) {
                    // The list passed in is a copy of this.episodes; onDeleteFinished makes it
                    // the activity's own list on the UI thread.
                    result = DownloadedEpisodeActivity.this.removeSelectedEpisodes(params[0]);
                }
                // A cancel seen at either check reports 0, so onDeleteFinished would keep the
                // current list.
                if (isCancelled()) {
                    return Integer.valueOf(0);
                }
                return Integer.valueOf(result);
            }

            @Override
            protected void onPostExecute(Integer result) {
                onDeleteFinished(result);
            }

            @Override
            protected void onCancelled() {
                DownloadedEpisodeActivity.this.deleting = false;
                LoadingDialogHelper.dismissLoading();
                super.onCancelled();
            }

            protected void onDeleteFinished(Integer result) {
                // The copy replaces the shown list only when at least one episode was removed;
                // resetSelection then runs in every case.
                if (result.intValue() > 0) {
                    DownloadedEpisodeActivity.this.episodes = remaining;
                    DownloadedEpisodeActivity.this.adapter.setEpisodes(DownloadedEpisodeActivity.this.episodes);
                }
                DownloadedEpisodeActivity.this.resetSelection();
                DownloadedEpisodeActivity.this.deleting = false;
                LoadingDialogHelper.dismissLoading();
                super.onPostExecute(result);
            }
        };
        // The copy is passed as params[0], the list doInBackground works on.
        this.deleteTask.execute(new List[]{remaining});
    }

    /**
     * Clears every flag and counter, restores both button labels and leaves edit mode with the
     * control bar hidden; runs after each delete whether or not anything was removed.
     */
    private void resetSelection() {
        for (int i = 0; i < this.episodes.size(); i++) {
            this.episodes.get(i).setSelected(false);
        }
        this.allSelected = false;
        this.selectedCount = 0;
        this.selectAllButton.setText("全选");
        this.deleteButton.setText("删除(" + this.selectedCount + ")");
        this.editMode = false;
        this.btn_right.setText("编辑");
        this.controlLayout.setVisibility(View.GONE);
        this.adapter.setSelectMode(this.editMode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views and listeners are set up before the extras are read, so the adapter exists when
        // setEpisodes is called.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloaded_episode);
        this.context = this;
        findViews();
        init();
        try {
            this.episodeName = getIntent().getStringExtra("EPNAME");
            // Unchecked cast of the serializable extra; a missing list makes the sort below throw
            // into the catch.
            this.episodes = (List) getIntent().getSerializableExtra("EPISODES");
            if (!StringUtil.isEmpty(this.episodeName)) {
                setTopbarTitle(this.episodeName);
            }
            // Sorts in place, ascending by parsed episode number.
            Collections.sort(this.episodes, new EpisodeComparator());
            this.adapter.setEpisodes(this.episodes);
        } catch (Exception e) {
            Logger.debug(this.TAG, "获取电视剧信息，捕获异常:" + e.getMessage());
            ToastUtil.show(this.context, "获取电视剧信息失败");
        }
    }

    @Override
    public void onDestroy() {
        // Cancels only a task that exists and is not already cancelled; cancel(true) may interrupt
        // the worker thread.
        if (!(this.deleteTask == null || this.deleteTask.isCancelled())) {
            this.deleteTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    protected void prepareTopbar() {
        // The left button closes the screen; the right button toggles edit mode.
        setTopbarLeftbtn(R.drawable.topbar_back, R.string.download, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> list = new ArrayList<>();
                list.add(v);
                MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/DownloadedEpisodeActivity$8", "onClick",
                        "onClick(Landroid/view/View;)V");
                DownloadedEpisodeActivity.this.finish();
            }
        });
        setTopbarRightbtn(null, "编辑", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> list = new ArrayList<>();
                list.add(v);
                MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/DownloadedEpisodeActivity$9", "onClick",
                        "onClick(Landroid/view/View;)V");
                DownloadedEpisodeActivity.this.toggleEditMode();
            }
        });
    }

    /**
     * Orders episodes by episode number parsed as an int; e.g. "2" against "10" gives 2 - 10 = -8,
     * so episode 2 comes first, where string order would put "10" first. A non-numeric number
     * throws NumberFormatException.
     */
    class EpisodeComparator implements Comparator {
        EpisodeComparator() {
        }

        public int compareByEpNum(DownloadedEpisode d1, DownloadedEpisode d2) {
            return Integer.parseInt(d1.getEpNum()) - Integer.parseInt(d2.getEpNum());
        }

        @Override
        public int compare(Object first, Object second) {
            return compareByEpNum((DownloadedEpisode) first, (DownloadedEpisode) second);
        }
    }
}
