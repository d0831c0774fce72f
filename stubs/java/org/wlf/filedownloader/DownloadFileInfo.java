/*
 * Stand-in for the wlf FileDownloader library's task record (small working replacement). FileDownloader hands
 * out these live objects and updates them in place.
 */
package org.wlf.filedownloader;

import java.io.File;
import java.net.HttpURLConnection;

public class DownloadFileInfo {

    private final String url;
    private final String saveDir;
    private final String fileName;
    private final String createDatetime;
    volatile long fileSize;
    volatile long downloadedSize;
    volatile int status;
    /** The running transfer's token; null when none runs. A transfer whose token was replaced goes silent. */
    volatile Object task;
    volatile HttpURLConnection connection;

    DownloadFileInfo(String url, String saveDir, String fileName, String createDatetime) {
        this.url = url;
        this.saveDir = saveDir;
        this.fileName = fileName;
        this.createDatetime = createDatetime;
    }

    public String getUrl() {
        return url;
    }

    /** 0 unknown, 1 waiting, 2 preparing, 3 prepared, 4 downloading, 5 completed, 6 paused, 7 error, 8 file missing. */
    public int getStatus() {
        return status;
    }

    public String getFileName() {
        return fileName;
    }

    public String getTempFilePath() {
        return saveDir + "/" + fileName + ".temp";
    }

    public long getFileSizeLong() {
        return fileSize;
    }

    public long getDownloadedSizeLong() {
        return downloadedSize;
    }

    /** yyyy-MM-dd HH:mm:ss */
    public String getCreateDatetime() {
        return createDatetime;
    }

    String getSaveDir() {
        return saveDir;
    }

    File tempFile() {
        return new File(getTempFilePath());
    }

    File saveFile() {
        return new File(saveDir, fileName);
    }
}
