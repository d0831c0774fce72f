/*
 * Pairs the downloader library's DownloadFileInfo with per-row list state: a selection flag, the
 * latest speed, the estimated time left and an error text. The list fills these in as the download
 * goes on.
 */
package com.lanvezo.app.bean;

import org.wlf.filedownloader.DownloadFileInfo;

import java.util.Locale;

/** A row of the downloading list: the downloader's record and what the list shows beside it. */
public class DownloadingFile {

    private DownloadFileInfo downloadFileInfo;
    private boolean selected;
    private long remainingTime;
    /**
     * Stored as a raw float, and rounding happens only when getDownloadSpeed formats it.
     */
    private float downloadSpeed;
    private String errorInfo;

    public DownloadFileInfo getDownloadFileInfo() {
        return downloadFileInfo;
    }

    public void setDownloadFileInfo(DownloadFileInfo downloadFileInfo) {
        this.downloadFileInfo = downloadFileInfo;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** Seconds left at the current speed. */
    public void setRemainingTime(long remainingTime) {
        this.remainingTime = remainingTime;
    }

    /** KB per second. */
    public void setDownloadSpeed(float downloadSpeed) {
        this.downloadSpeed = downloadSpeed;
    }

    /** The speed as shown, e.g. "12.3KB/s". */
    public String getDownloadSpeed() {
        // Locale.US keeps the decimal point a dot whatever the device locale. For example, 12.34f
        // gives "12.3KB/s" and 0 gives "0.0KB/s".
        return String.format(Locale.US, "%.1fKB/s", downloadSpeed);
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }
}
