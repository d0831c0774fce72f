/*
 * Stand-in for the wlf FileDownloader library's batch delete listener (small working replacement):
 * FileDownloader.delete(List, ...) answers through it on the main thread.
 */
package org.wlf.filedownloader.listener;

import org.wlf.filedownloader.DownloadFileInfo;

import java.util.List;

public interface OnDeleteDownloadFilesListener {

    void onDeleteDownloadFilesPrepared(List<DownloadFileInfo> downloadFilesNeedDelete);

    void onDeletingDownloadFiles(List<DownloadFileInfo> downloadFilesNeedDelete, List<DownloadFileInfo> downloadFilesDeleted,
                                 List<DownloadFileInfo> downloadFilesSkip, DownloadFileInfo downloadFileDeleting);

    void onDeleteDownloadFilesCompleted(List<DownloadFileInfo> downloadFilesNeedDelete, List<DownloadFileInfo> downloadFilesDeleted);
}
