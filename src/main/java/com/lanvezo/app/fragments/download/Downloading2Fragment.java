/*
 * Shows the downloads still in progress as a list and lets the user pause, start, retry or remove
 * each one; in edit mode the user can instead select rows and delete them in a batch. onAttach
 * takes the hosting activity as the callback for dialogs and the title. onCreateView binds the
 * views, then wires the buttons, the storage bar and the list, and onStart registers the fragment
 * with FileDownloader so status events update the rows. reloadData rebuilds the rows from the
 * downloader, and every method that changes selection keeps selectedCount, isAllSelected and the
 * two button labels in step with the rows.
 */
package com.lanvezo.app.fragments.download;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvezo.app.R;
import com.lanvezo.app.adapter.DownloadingAdapter;
import com.lanvezo.app.bean.DownloadingFile;
import com.lanvezo.app.download.DownloadStats;
import com.lanvezo.app.util.Logger;
import com.lanvezo.app.util.NetworkUtil;
import com.lanvezo.app.util.StringUtil;
import com.lanvezo.app.util.ToastUtil;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.wlf.filedownloader.DownloadFileInfo;
import org.wlf.filedownloader.FileDownloader;
import org.wlf.filedownloader.listener.OnDeleteDownloadFileListener;
import org.wlf.filedownloader.listener.OnDeleteDownloadFilesListener;
import org.wlf.filedownloader.listener.OnFileDownloadStatusListener;

/**
 * Receives FileDownloader status callbacks directly, so every list change made from those
 * callbacks goes through the same downloadingFiles list and adapter that the UI handlers use.
 */
public class Downloading2Fragment extends Fragment implements OnFileDownloadStatusListener {
    private Context context;
    /**
     * Static, so one handler is shared by every instance of this fragment; onDestroy clears
     * everything pending on it.
     */
    private static Handler handler = new Handler();
    // 下载适配器
    private DownloadingAdapter adapter;
    /**
     * Set in onAttach by casting the activity, so the host must implement
     * DownloadedFragmentCallback; every dialog, the title and the deleting flag are routed through
     * it, and each use is null-guarded.
     */
    private DownloadedFragmentCallback dialogCallback = null;
    // 是否第一次可见
    private boolean isFirstVisible = true;
    /**
     * Bound in initViews; must exist before initList sets the adapter on it.
     */
    private ListView listView = null;
    // 下载列表
    private List<DownloadingFile> downloadingFiles = null;
    // 四个按钮控件
    private Button pauseAllBtn = null;
    private Button startAllBtn = null;
    private Button selectAllBtn = null;
    private Button deleteBtn = null;

    /**
     * True while rows show checkboxes; it decides whether a row tap toggles selection or acts on
     * the task.
     */
    private boolean isEditing = false;
    /**
     * Drives which label the select-all button shows and which way toggleSelectAll flips all rows.
     */
    private boolean isAllSelected = false;
    /**
     * Meant to equal the number of selected rows: reloadData and exitEditMode reset it to 0,
     * toggleSelectAll sets it to 0 or the row count, and setItemSelected moves it by one.
     */
    private int selectedCount = 0;
    // is deleting data
    // 是否正在删除任务
    private boolean isDeleting = false;

    /**
     * Container of the storage bar; its measured width becomes sizeBarWidth.
     */
    private RelativeLayout mobileSizeRoot = null;
    private TextView sizeInfoText = null;
    /**
     * Its width is set in updateSizeBar to the used share of sizeBarWidth.
     */
    private View sizeAvailableView = null;
    /**
     * Stays 0 until the first global layout pass reports the container width, so a bar drawn
     * before that has width 0.
     */
    private int sizeBarWidth = 0;
    /**
     * Read once in initSizeBar and reused by every updateSizeBar call, so only the available size
     * is re-queried later.
     */
    private long totalSize = 0L;

    /*--------------------- 视图初始化约定 ---------------------------*/
    /**
     * 绑定操作按钮
     *
     * @param rootView 根视图
     */
    private void bindButtons(View rootView) {
        // The pause/start pair and the select/delete pair are swapped by setActionButtonsVisible,
        // so all four must be bound before bindClickListeners and reloadData run.
        pauseAllBtn = (Button) rootView.findViewById(R.id.pause_all_btn);
        startAllBtn = (Button) rootView.findViewById(R.id.start_all_btn);
        selectAllBtn = (Button) rootView.findViewById(R.id.select_all_btn);
        deleteBtn = (Button) rootView.findViewById(R.id.delete_btn);
    }
    /**
     * 初始化列表
     */
    private void initList() {
        // init list
        downloadingFiles = Collections.synchronizedList(new ArrayList<DownloadingFile>());
        // The adapter is created before reloadData because reloadData ends by handing it the
        // rebuilt list.
        adapter = new DownloadingAdapter(context);
        // 设置适配器相关
        listView.setAdapter(adapter);
        // Relies on bindButtons having run, because reloadData resets the select-all and delete
        // labels.
        reloadData();
        // 设置适配器的回调
        adapter.setListener(new DownloadingAdapter.OnDownloadingSelectListener() {
            @Override
            public void onSelectChanged(int position, boolean isSelected) {
                // Checkbox taps inside a row use the same counting path as row taps in edit mode.
                setItemSelected(position, isSelected);
            }
        });
        // 编辑模式下切换选中状态，否则按任务状态处理
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                List<Object> list = new ArrayList<Object>();
                list.add(parent);
                list.add(view);
                list.add(Integer.valueOf(position));
                list.add(Long.valueOf(id));
                // Each row tap is first reported to MobileDispatcher.monitorListener with the
                // parent, view, position and id, then handled.
                MobileDispatcher.monitorListener(list, "com/lanvezo/app/fragments/download/Downloading2Fragment$2",
                        "onItemClick", "onItemClick(Landroid/widget/AdapterView;Landroid/view/View;IJ)V");
                if (isEditing) {
                    // In edit mode a tap flips that row's current selection, so tapping twice
                    // returns it to unselected with the count back where it was.
                    setItemSelected(position, !downloadingFiles.get(position).isSelected());
                } else {
                    // Outside edit mode the tap acts on the task according to its download status.
                    performItemAction(position);
                }
            }
        });
    }
    private void initSizeBar() {
        // total size
        // 计算磁盘大小
        totalSize = DownloadStats.getTotalSize();
        // The listener stays registered and refreshes the width on every layout pass, so later
        // calls to updateSizeBar use the latest width.
        mobileSizeRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                sizeBarWidth = mobileSizeRoot.getWidth();
            }
        });
        // Drawing is delayed 100 ms so a layout pass can usually run first and set sizeBarWidth;
        // isAdded avoids posting when the fragment is not attached to an activity.
        if (handler != null && isAdded()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateSizeBar();
                }
            }, 100L);
        }
    }
    private void bindSizeViews(View rootView) {
        // These three views are read by initSizeBar and updateSizeBar.
        mobileSizeRoot = (RelativeLayout) rootView.findViewById(R.id.mobile_size_root);
        sizeInfoText = (TextView) rootView.findViewById(R.id.size_info_txt);
        sizeAvailableView = rootView.findViewById(R.id.size_available);
    }

    /**
     * 重新加载数据
     */
    private void reloadData() {
        // 清空列表
        downloadingFiles.clear();
        // The new rows are all unselected, so the selection count and labels start again.
        selectedCount = 0;
        isAllSelected = false;
        // The select-all label goes back to its default text because no row is selected after a
        // reload.
        selectAllBtn.setText("\u5168\u9009");
        deleteBtn.setText("\u5220\u9664(" + selectedCount + ")");
        // 加载下载列表数据
        List<DownloadFileInfo> downloadFilesTemp = FileDownloader.getDownloadFiles();
        // Rebuilds the rows in the order FileDownloader returns them, each wrapped in a new
        // DownloadingFile, so speed, remaining time, error text and selection held on the old rows
        // are dropped.
        for (int i = 0; i < downloadFilesTemp.size(); i++) {
            // 将现有的下载任务放入到列表中
            DownloadFileInfo fileInfo = downloadFilesTemp.get(i);
            // 状态为5或8的任务不在此列表中显示
            if (fileInfo.getStatus() == 5 || fileInfo.getStatus() == 8) {
                // Tasks with status 5 or 8 are left out, so they never appear as rows after a
                // reload; addDownloadFile does not apply this filter.
                continue;
            }
            // 添加当前数据
            DownloadingFile file = new DownloadingFile();
            file.setDownloadFileInfo(fileInfo);
            downloadingFiles.add(file);
        }
        // The adapter receives the same list object this fragment later edits, which is why later
        // edits need only notifyDataSetChanged.
        adapter.setFiles(downloadingFiles);
    }

    /**
     * 设置列表中某一项是否被选中
     */
    private void setItemSelected(int position, boolean isSelected) {
        // Flips one row and moves selectedCount by one, relying on the caller to pass the opposite
        // of the row's current state; with 3 rows and 2 already selected, selecting the third
        // makes the count 3, equal to the size, so the all-selected state and its label turn on.
        if (downloadingFiles != null && downloadingFiles.size() >= 1) {
            downloadingFiles.get(position).setSelected(isSelected);
            if (isSelected) {
                selectedCount++;
                if (selectedCount == downloadingFiles.size()) {
                    isAllSelected = true;
                    selectAllBtn.setText("\u5168\u4e0d\u9009");
                }
            } else {
                // Any deselection means not all rows are selected, so the flag and label are reset
                // unconditionally.
                selectedCount--;
                isAllSelected = false;
                selectAllBtn.setText("\u5168\u9009");
            }
            // The delete button shows the current count in its label, e.g. count 2 gives the
            // delete label followed by (2).
            deleteBtn.setText("\u5220\u9664(" + selectedCount + ")");
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Decides the action for a tapped row from its download status: statuses 1–4 and 9 pause, 5
     * removes the task, 6 and 7 start it on Wi-Fi, 8 asks before a restart, and any other value
     * asks before deleting the task and its file.
     */
    private void performItemAction(int position) {
        if (downloadingFiles != null && downloadingFiles.size() >= 1) {
            DownloadFileInfo fileInfo = downloadingFiles.get(position).getDownloadFileInfo();
            switch (fileInfo.getStatus()) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 9:
                    // Pausing is keyed by URL, as is every other downloader call in this fragment.
                    FileDownloader.pause(fileInfo.getUrl());
                    ToastUtil.show(context, "\u6682\u505c\u4e0b\u8f7d");
                    reloadData();
                    break;
                case 5:
                    // Removed with the flag false and no listener, so the reload right after it
                    // runs without waiting for the deletion to finish.
                    FileDownloader.delete(fileInfo.getUrl(), false, null);
                    ToastUtil.show(context, "\u5220\u9664\u4e0b\u8f7d\u4efb\u52a1");
                    reloadData();
                    break;
                case 6:
                case 7:
                    // Starting is refused unless Wi-Fi is connected; only a toast is shown in that
                    // case.
                    if (!NetworkUtil.isWifiConnected(context)) {
                        ToastUtil.show(context, "\u975eWIFI\u60c5\u51b5\u4e0b\u4e0d\u80fd\u4e0b\u8f7d");
                    } else {
                        ToastUtil.show(context, "\u5f00\u59cb\u4e0b\u8f7d");
                        FileDownloader.start(fileInfo.getUrl());
                        // The reload happens right after the start call, so the row shows whatever
                        // status the downloader reports at that moment.
                        reloadData();
                    }
                    break;
                case 8:
                    if (!NetworkUtil.isWifiConnected(context)) {
                        ToastUtil.show(context, "\u975eWIFI\u60c5\u51b5\u4e0b\u4e0d\u80fd\u4e0b\u8f7d");
                    } else {
                        // Without a host callback no dialog can be shown, so a status-8 tap does
                        // nothing.
                        if (dialogCallback != null) {
                            dialogCallback.showConfirmDialog("\u6587\u4ef6\u4e0d\u5b58\u5728\uff0c\u662f\u5426\u91cd\u65b0\u4e0b\u8f7d", null, "\u786e\u8ba4", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    List<Object> list = new ArrayList<Object>();
                                    list.add(v);
                                    MobileDispatcher.monitorListener(list,
                                            "com/lanvezo/app/fragments/download/Downloading2Fragment$3", "onClick",
                                            "onClick(Landroid/view/View;)V");
                                    // Runs only after the user confirms; the dialog is dismissed
                                    // after the reload.
                                    FileDownloader.reStart(fileInfo.getUrl());
                                    ToastUtil.show(context, "\u91cd\u65b0\u4e0b\u8f7d");
                                    reloadData();
                                    dialogCallback.dismissDialog();
                                }
                            }, "\u53d6\u6d88", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    List<Object> list = new ArrayList<Object>();
                                    list.add(v);
                                    MobileDispatcher.monitorListener(list,
                                            "com/lanvezo/app/fragments/download/Downloading2Fragment$4", "onClick",
                                            "onClick(Landroid/view/View;)V");
                                    dialogCallback.dismissDialog();
                                }
                            }, false);
                        }
                    }
                    break;
                // Any status not listed above falls here and offers deletion with the flag true
                // through a confirm dialog.
                default:
                    // 删除
                    if (dialogCallback != null) {
                        dialogCallback.showConfirmDialog("\u65e0\u6cd5\u4e0b\u8f7d\uff0c\u8bf7\u5220\u9664\u540e\u91cd\u65b0\u4e0b\u8f7d!", null, "\u786e\u8ba4", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                List<Object> list = new ArrayList<Object>();
                                list.add(v);
                                MobileDispatcher.monitorListener(list,
                                        "com/lanvezo/app/fragments/download/Downloading2Fragment$5", "onClick",
                                        "onClick(Landroid/view/View;)V");
                                // 取消正在显示的对话框
                                dialogCallback.dismissDialog();
                                // 进行操作
                                FileDownloader.delete(fileInfo.getUrl(), true, new OnDeleteDownloadFileListener() {
                                    @Override
                                    public void onDeleteDownloadFilePrepared(DownloadFileInfo downloadFileInfo) {
                                        // ignore
                                    }

                                    @Override
                                    public void onDeleteDownloadFileSuccess(DownloadFileInfo downloadFileInfo) {
                                        // Only a successful delete reloads the list; on failure
                                        // the row stays.
                                        reloadData();
                                    }

                                    @Override
                                    public void onDeleteDownloadFileFailed(DownloadFileInfo downloadFileInfo, DeleteDownloadFileFailReason failReason) {
                                        // The failure reason's message is appended to the dialog
                                        // text; the dialog has only a confirm button, since the
                                        // second label and listener are null.
                                        String failType = failReason.getLocalizedMessage();
                                        // 显示删除任务失败
                                        dialogCallback.showConfirmDialog("\u5220\u9664\u6587\u4ef6\u5931\u8d25\uff01\n" + failType, null, "\u786e\u8ba4", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                List<Object> list = new ArrayList<Object>();
                                                list.add(v);
                                                MobileDispatcher.monitorListener(list,
                                                        "com/lanvezo/app/fragments/download/Downloading2Fragment$5$1$1",
                                                        "onClick", "onClick(Landroid/view/View;)V");
                                                dialogCallback.dismissDialog();
                                            }
                                        }, null, null, false);
                                    }
                                });
                            }
                        }, "\u53d6\u6d88", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                List<Object> list = new ArrayList<Object>();
                                list.add(v);
                                MobileDispatcher.monitorListener(list,
                                        "com/lanvezo/app/fragments/download/Downloading2Fragment$6", "onClick",
                                        "onClick(Landroid/view/View;)V");
                                dialogCallback.dismissDialog();
                            }
                        }, false);
                    }
                    break;
            }
        }
    }

    /*--------------------- 按钮的相关操作 ---------------------------*/
    private void pauseAllTasks() {
        // Pauses every task regardless of network state; used both by the pause button and when
        // entering edit mode.
        FileDownloader.pauseAll();
    }
    /**
     * Resumes all tasks only on Wi-Fi; otherwise it shows a toast and leaves them paused, which
     * also applies when edit mode is left.
     */
    private void startAllTasks() {
        if (!NetworkUtil.isWifiConnected(context)) {
            ToastUtil.show(context, "\u975eWIFI\u60c5\u51b5\u4e0b\u4e0d\u80fd\u4e0b\u8f7d");
        } else {
            FileDownloader.continueAll(false);
        }
    }
    /**
     * Sets every row to the opposite of isAllSelected and makes the count match: with 4 rows and
     * none all selected, all become selected and the count becomes 4; pressing again clears all
     * and sets 0.
     */
    private void toggleSelectAll() {
        if (downloadingFiles == null || downloadingFiles.size() < 1) {
            // 没有可进行操作的列表
            return;
        }
        if (isAllSelected) {
            for (int i = 0; i < downloadingFiles.size(); i++) {
                downloadingFiles.get(i).setSelected(false);
            }
            selectedCount = 0;
            selectAllBtn.setText("\u5168\u9009");
        } else {
            for (int i = 0; i < downloadingFiles.size(); i++) {
                downloadingFiles.get(i).setSelected(true);
            }
            selectedCount = downloadingFiles.size();
            selectAllBtn.setText("\u5168\u4e0d\u9009");
        }
        // 设置删除内容
        deleteBtn.setText("\u5220\u9664(" + selectedCount + ")");
        // The flag is flipped after the labels so the branch above reads the state from before the
        // click.
        isAllSelected = !isAllSelected;
        // 更新列表显示
        adapter.notifyDataSetChanged();
    }
    // 点击删除按钮
    private void onDeleteClicked() {
        // Rejects a second delete while one is running; isDeleting is cleared only in deleteFiles.
        if (isDeleting) {
            // 正在删除
            ToastUtil.show(context, "\u6b63\u5728\u5220\u9664\u4efb\u52a1\uff0c\u8bf7\u7a0d\u540e");
            return;
        }
        // Checks run in order: empty list, then no selection, then the confirm dialog.
        if (downloadingFiles == null || downloadingFiles.size() < 1) {
            ToastUtil.show(context, "\u6ca1\u6709\u4efb\u52a1\u53ef\u4ee5\u5220\u9664");
        } else if (selectedCount < 1) {
            ToastUtil.show(context, "\u60a8\u6ca1\u6709\u9009\u62e9\u8981\u5220\u9664\u7684\u4efb\u52a1");
        } else {
            if (dialogCallback != null) {
                dialogCallback.showConfirmDialog("\u60a8\u786e\u5b9a\u8981\u5220\u9664\u6b63\u5728\u4e0b\u8f7d\u7684\u4efb\u52a1\u5417\uff1f", null, "\u786e\u8ba4", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<Object> list = new ArrayList<Object>();
                        list.add(v);
                        MobileDispatcher.monitorListener(list,
                                "com/lanvezo/app/fragments/download/Downloading2Fragment$11", "onClick",
                                "onClick(Landroid/view/View;)V");
                        // 进行删除操作
                        dialogCallback.dismissDialog();
                        // The whole list is passed; deleteFiles picks out the selected rows
                        // itself.
                        deleteFiles(downloadingFiles);
                    }
                }, "\u53d6\u6d88", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<Object> list = new ArrayList<Object>();
                        list.add(v);
                        MobileDispatcher.monitorListener(list,
                                "com/lanvezo/app/fragments/download/Downloading2Fragment$12", "onClick",
                                "onClick(Landroid/view/View;)V");
                        // 取消
                        dialogCallback.dismissDialog();
                    }
                }, true);
            }
        }
    }

    /**
     * 批量删除指定任务 多个任务删除的情况下
     */
    private void deleteFiles(List<DownloadingFile> downloadingFiles) {
        // An empty or null list just clears the deleting flag on this fragment and the host and
        // returns without calling the downloader.
        if (downloadingFiles == null || downloadingFiles.size() < 1) {
            isDeleting = false;
            if (dialogCallback != null) {
                dialogCallback.setDeleting(false);
            }
            return;
        }
        // The flag is set before the URLs are collected, and the completion callback clears it
        // again.
        isDeleting = true;
        if (dialogCallback != null) {
            dialogCallback.setDeleting(true);
        }
        List<String> urls = new ArrayList<String>();
        for (int i = 0; i < downloadingFiles.size(); i++) {
            DownloadingFile file = downloadingFiles.get(i);
            // Only selected rows with a non-empty URL are sent; unselected rows and rows without
            // download info are skipped.
            if (!file.isSelected()) {
                continue;
            }
            if (file.getDownloadFileInfo() == null || StringUtil.isEmpty(file.getDownloadFileInfo().getUrl())) {
                continue;
            }
            urls.add(file.getDownloadFileInfo().getUrl());
        }
        // 删除完成之后，有一个回调
        FileDownloader.delete(urls, true, new OnDeleteDownloadFilesListener() {
            @Override
            public void onDeleteDownloadFilesPrepared(List<DownloadFileInfo> needDeleteDownloadFileInfoList) {
            }
            @Override
            public void onDeletingDownloadFiles(List<DownloadFileInfo> needDeleteDownloadFileInfoList, List<DownloadFileInfo> deletedDownloadFileInfoList, List<DownloadFileInfo> failDeletedDownloadFileInfoList, DownloadFileInfo currentDeletingDownloadFileInfo) {
            }
            @Override
            public void onDeleteDownloadFilesCompleted(List<DownloadFileInfo> needDeleteDownloadFileInfoList, List<DownloadFileInfo> deletedDownloadFileInfoList) {
                // 完成,删除的数量
                int deletedTotal = deletedDownloadFileInfoList == null ? 0 : deletedDownloadFileInfoList.size();
                Logger.debug("DownloadingFragment", "\u5220\u9664\u4e86" + deletedTotal + "\u6761\u89c6\u9891");
                // The list is rebuilt and edit mode left only when at least one task was deleted;
                // with none deleted, selection and edit mode stay as they were.
                if (deletedTotal > 0) {
                    reloadData();
                    exitEditMode();
                }
                // 是否删除中的标记
                isDeleting = false;
                if (dialogCallback != null) {
                    dialogCallback.setDeleting(false);
                }
            }
        });
    }
    // 退出编辑模式，编辑按钮恢复显示为“编辑”
    private void exitEditMode() {
        // Clears every row's selection and resets the counters and labels so the next edit session
        // starts empty.
        for (int i = 0; i < downloadingFiles.size(); i++) {
            downloadingFiles.get(i).setSelected(false);
        }
        isAllSelected = false;
        selectedCount = 0;
        selectAllBtn.setText("\u5168\u9009");
        deleteBtn.setText("\u5220\u9664(" + selectedCount + ")");
        isEditing = false;
        // Restores the pause/start buttons before resuming tasks and turning off the adapter's
        // select mode.
        setActionButtonsVisible(true);
        // Entering edit mode paused every task; leaving it resumes them, as toggleEditMode does.
        startAllTasks();
        adapter.setSelectMode(isEditing);
        // The host title goes back to the edit label, matching toggleEditMode when it leaves edit
        // mode.
        if (dialogCallback != null) {
            dialogCallback.setTitle("\u7f16\u8f91");
        }
    }
    /**
     * 更改按钮的状态
     *
     * @param noEditMode 非编辑模式
     */
    private void setActionButtonsVisible(boolean noEditMode) {
        // Exactly one pair of buttons is visible at a time: pause/start outside edit mode,
        // select-all/delete inside it.
        if (noEditMode) {
            // show pause and start button
            pauseAllBtn.setVisibility(View.VISIBLE);
            startAllBtn.setVisibility(View.VISIBLE);
            // hide select and delete button
            selectAllBtn.setVisibility(View.GONE);
            deleteBtn.setVisibility(View.GONE);
        } else {
            // hide pause and start button
            pauseAllBtn.setVisibility(View.GONE);
            startAllBtn.setVisibility(View.GONE);
            // show select and delete button
            selectAllBtn.setVisibility(View.VISIBLE);
            deleteBtn.setVisibility(View.VISIBLE);
        }
    }

    /*-------------------- 主要的控制流程 --------------------------*/
    private void setupUi() {
        // 绑定视图点击事件
        bindClickListeners();
        // 磁盘使用情况
        initSizeBar();
        // 下载进度列表初始化
        initList();
    }

    /**
     * Starts in non-edit layout, then attaches one click handler per button; each reports the
     * click to MobileDispatcher.monitorListener before acting.
     */
    private void bindClickListeners() {
        setActionButtonsVisible(true);
        pauseAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> list = new ArrayList<Object>();
                list.add(v);
                MobileDispatcher.monitorListener(list, "com/lanvezo/app/fragments/download/Downloading2Fragment$7",
                        "onClick", "onClick(Landroid/view/View;)V");
                pauseAllTasks();
            }
        });
        startAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> list = new ArrayList<Object>();
                list.add(v);
                MobileDispatcher.monitorListener(list, "com/lanvezo/app/fragments/download/Downloading2Fragment$8",
                        "onClick", "onClick(Landroid/view/View;)V");
                startAllTasks();
            }
        });
        selectAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> list = new ArrayList<Object>();
                list.add(v);
                MobileDispatcher.monitorListener(list, "com/lanvezo/app/fragments/download/Downloading2Fragment$9",
                        "onClick", "onClick(Landroid/view/View;)V");
                toggleSelectAll();
            }
        });
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> list = new ArrayList<Object>();
                list.add(v);
                MobileDispatcher.monitorListener(list, "com/lanvezo/app/fragments/download/Downloading2Fragment$10",
                        "onClick", "onClick(Landroid/view/View;)V");
                onDeleteClicked();
            }
        });
    }
    /**
     * Switches edit mode on or off; with no rows it only shows a toast and the mode stays as it
     * is.
     */
    public void toggleEditMode() {
        if (downloadingFiles == null || downloadingFiles.size() < 1) {
            ToastUtil.show(context, "\u6ca1\u6709\u53ef\u7f16\u8f91\u7684\u6570\u636e");
        } else {
            String editStr = "\u7f16\u8f91";
            // Leaving edit mode restores pause/start and resumes tasks (Wi-Fi only); entering it
            // shows select/delete and pauses all tasks.
            if (isEditing) {
                // is editing
                // reset the views
                // 编辑状态 show not in edit mode
                setActionButtonsVisible(true);
                startAllTasks();
            } else {
                // 非编辑状态
                editStr = "\u53d6\u6d88";
                setActionButtonsVisible(false);
                pauseAllTasks();
            }
            // The adapter's select mode and the host title follow the new state; the title gets
            // the label of the action now offered.
            isEditing = !isEditing;
            adapter.setSelectMode(isEditing);
            if (dialogCallback != null) {
                dialogCallback.setTitle(editStr);
            }
        }
    }

    // 列表中没有该任务时添加，返回是否已添加
    public boolean addDownloadFile(DownloadFileInfo fileInfo) {
        // Adds a row only when no existing row has the same URL and returns true in that case; a
        // duplicate, a null argument or a list that is not yet created gives false.
        if (fileInfo != null && downloadingFiles != null) {
            // find new file
            boolean newFile = true;
            for (int j = 0; j < downloadingFiles.size(); j++) {
                DownloadFileInfo dfi = downloadingFiles.get(j).getDownloadFileInfo();
                // Rows with no download info are skipped, so they never block an addition.
                if (dfi != null && dfi.getUrl().equals(fileInfo.getUrl())) {
                    newFile = false;
                    break;
                }
            }
            // add new file
            if (!newFile) {
                // not a new file
                return false;
            } else {
                DownloadingFile dFile = new DownloadingFile();
                dFile.setDownloadFileInfo(fileInfo);
                // The new row is appended unselected without changing selectedCount, so the
                // all-selected state is not re-evaluated here.
                downloadingFiles.add(dFile);
                adapter.notifyDataSetChanged();
                return true;
            }
        }
        return false;
    }

    /*-------------------- 生命周期的函数处理逻辑 --------------------------*/
    @Override
    public void onAttach(Activity activity) {
        // Throws ClassCastException if the activity does not implement DownloadedFragmentCallback.
        dialogCallback = (DownloadedFragmentCallback) activity;
        // The application context is kept so toasts and network checks do not hold on to the
        // activity.
        context = activity.getApplicationContext();
        super.onAttach(activity);
    }
    /**
     * Views are bound before setupUi because setupUi wires listeners to them and initList reloads
     * data that writes button labels.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_downloading, container, false);
        context = getActivity().getApplicationContext();
        // 初始化控件
        initViews(rootView);
        setupUi();
        return rootView;
    }
    /**
     * Pending size-bar updates are dropped and the status listener is removed so no callbacks
     * reach this fragment after it is destroyed.
     */
    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        FileDownloader.unregisterDownloadStatusListener(this);
        super.onDestroy();
    }
    /**
     * Registration happens on every start, so status events arrive only after onStart.
     */
    @Override
    public void onStart() {
        FileDownloader.registerDownloadStatusListener(Downloading2Fragment.this);
        super.onStart();
    }
    /**
     * When hidden, leaves edit mode (which resumes tasks on Wi-Fi); when shown, refreshes the size
     * bar and list except on the first visible call.
     */
    @Override
    public void setUserVisibleHint(boolean isVisible) {
        super.setUserVisibleHint(isVisible);
        if (!isVisible) {
            // is editing
            if (isEditing) {
                // is in edit mode
                toggleEditMode();
            }
            return;
        }
        // The first visible call skips the refresh because setupUi already loaded the list and
        // scheduled the size bar.
        if (isFirstVisible) {
            isFirstVisible = false;
        } else {
            // 更新磁盘大小
            updateSizeBar();
            // 更新下载任务列表
            reloadData();
        }
    }

    /**
     * 初始化View上的各个控件
     * @param rootView 主要的View
     */
    private void initViews(View rootView) {
        // Called from onCreateView before setupUi.
        listView = (ListView) rootView.findViewById(R.id.downloading_listview);
        bindButtons(rootView);
        // storage size
        bindSizeViews(rootView);
    }

    /**
     * Width is used over total times the container width: total 64 GB, available 16 GB and width
     * 800 px give 48/64 × 800 = 600 px.
     */
    private void updateSizeBar() {
        long availableSize = DownloadStats.getAvailableSize();
        // 已用容量/全部容量*宽度
        double barWidthAvai = ((double) (totalSize - availableSize) / totalSize) * sizeBarWidth;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) barWidthAvai, RelativeLayout.LayoutParams.MATCH_PARENT);
        sizeAvailableView.setLayoutParams(params);
        // update text
        String msg = DownloadStats.formatSize(totalSize, false);
        String available = DownloadStats.formatSize(availableSize, false);
        // The string resource is formatted with the available size first and the total second.
        String usedPercent = getResources().getString(R.string.mobile_size, available, msg);
        sizeInfoText.setText(usedPercent);
    }

    /*------------------------ 下载状态监听 ----------------------------------------*/
    @Override
    public void onFileDownloadStatusWaiting(DownloadFileInfo downloadFileInfo) {
        // Every branch ends in the same refresh; a waiting task is added as a new row only when
        // Wi-Fi is connected and its URL is not listed yet, and addDownloadFile already refreshed
        // when it added one.
        if (downloadFileInfo != null) {
            if (!NetworkUtil.isWifiConnected(context)) {
                adapter.notifyDataSetChanged();
            } else if (!addDownloadFile(downloadFileInfo)) {
                adapter.notifyDataSetChanged();
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }
    @Override
    public void onFileDownloadStatusPreparing(DownloadFileInfo downloadFileInfo) {

    }
    @Override
    public void onFileDownloadStatusPrepared(DownloadFileInfo downloadFileInfo) {
        // ignore
    }
    /**
     * Finds the first row with the same URL, stores its speed and remaining time, and refreshes;
     * events for URLs not in the list change nothing.
     */
    @Override
    public void onFileDownloadStatusDownloading(DownloadFileInfo downloadFileInfo, float downloadSpeed,
                                                long remainingTime) {
        if (downloadFileInfo == null) {
            return;
        }
        if (downloadFileInfo == null || downloadingFiles == null) {
            return;
        }
        for (int j = 0; j < downloadingFiles.size(); j++) {
            DownloadingFile file = downloadingFiles.get(j);
            DownloadFileInfo fileInfo = file.getDownloadFileInfo();
            if (fileInfo == null || !fileInfo.getUrl().equals(downloadFileInfo.getUrl())) {
                continue;
            }
            file.setRemainingTime(remainingTime);
            file.setDownloadSpeed(downloadSpeed);
            adapter.notifyDataSetChanged();
            return;
        }
    }
    /**
     * Paused rows are not changed here; the list is just redrawn from the shared download info.
     */
    @Override
    public void onFileDownloadStatusPaused(DownloadFileInfo downloadFileInfo) {
        if (downloadFileInfo != null) {
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * A finished task is removed from the downloader with the flag false and the list reloaded, so
     * completed downloads leave this list.
     */
    @Override
    public void onFileDownloadStatusCompleted(DownloadFileInfo downloadFileInfo) {
        if (downloadFileInfo != null) {
            // 删除当前任务
            FileDownloader.delete(downloadFileInfo.getUrl(), false, null);
            // 删除完成，刷新列表
            reloadData();
        }
    }
    /**
     * Builds an error text from a fixed prefix plus a suffix for each known failure type, then
     * stores it on the row with the same URL.
     */
    @Override
    public void onFileDownloadStatusFailed(String url, DownloadFileInfo downloadFileInfo,
                                           FileDownloadStatusFailReason failReason) {
        if (downloadFileInfo == null) {
            return;
        }
        String failType = "\u4e0b\u8f7d\u51fa\u9519";
        // A null reason or a type not matched below keeps the bare prefix.
        if (failReason != null) {
            if (FileDownloadStatusFailReason.TYPE_NETWORK_DENIED.equals(failReason.getType())) {
                // 下载失败 -  网络被禁止
                failType += "(\u8bf7\u68c0\u67e5\u7f51\u7edc)";
            } else if (FileDownloadStatusFailReason.TYPE_URL_ILLEGAL.equals(failReason.getType())) {
                // 下载失败 - url不合法
                failType += "(Url\u4e0d\u5408\u6cd5)";
            } else if (FileDownloadStatusFailReason.TYPE_NETWORK_TIMEOUT.equals(failReason.getType())) {
                // 下载失败 - 网络超时
                failType += "(\u7f51\u7edc\u8d85\u65f6)";
            } else if (FileDownloadStatusFailReason.TYPE_STORAGE_SPACE_IS_FULL.equals(failReason.getType())) {
                // 下载失败 - 存储空间已满
                failType += "(\u5b58\u50a8\u7a7a\u95f4\u5df2\u6ee1)";
            } else if (FileDownloadStatusFailReason.TYPE_STORAGE_SPACE_CAN_NOT_WRITE.equals(failReason.getType())) {
                // 下载失败 - 存储空间不可写
                failType += "(\u5b58\u50a8\u7a7a\u95f4\u4e0d\u53ef\u5199)";
            } else if (FileDownloadStatusFailReason.TYPE_FILE_NOT_DETECT.equals(failReason.getType())) {
                // 下载失败 - 文件没被探测到
                failType += "(\u6587\u4ef6\u6ca1\u6709\u88ab\u63a2\u6d4b\u5230)";
            } else if (FileDownloadStatusFailReason.TYPE_BAD_HTTP_RESPONSE_CODE.equals(failReason.getType())) {
                // 下载失败 - Http返回错误
                failType += "(Http \u8fd4\u56de\u9519\u8bef)";
            } else if (FileDownloadStatusFailReason.TYPE_HTTP_FILE_NOT_EXIST.equals(failReason.getType())) {
                // 下载失败 - 文件不存在
                failType += "(Http\u8bf7\u6c42\u6587\u4ef6\u4e0d\u5b58\u5728)";
            } else if (FileDownloadStatusFailReason.TYPE_SAVE_FILE_NOT_EXIST.equals(failReason.getType())) {
                // 下载失败 - 保存文件不存在
                failType += "(\u4fdd\u5b58\u6587\u4ef6\u4e0d\u5b58\u5728)";
            }
        }
        if (downloadFileInfo == null || downloadingFiles == null) {
            return;
        }
        // Only the first row with a matching URL gets the error text; a failure for an unlisted
        // URL is dropped.
        for (int j = 0; j < downloadingFiles.size(); j++) {
            DownloadingFile file = downloadingFiles.get(j);
            DownloadFileInfo fileInfo = file.getDownloadFileInfo();
            if (fileInfo == null || !fileInfo.getUrl().equals(downloadFileInfo.getUrl())) {
                continue;
            }
            file.setErrorInfo(failType);
            adapter.notifyDataSetChanged();
            return;
        }
    }
}
