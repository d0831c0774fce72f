/*
 * Stand-in for the wlf FileDownloader library (small working replacement): downloads over HTTP (GET, resumed
 * with "Range: bytes=<done>-") into <saveDir>/<fileName>.temp, renamed to <saveDir>/<fileName> when complete;
 * pause, resume, restart and delete; status callbacks on the main thread to every registered listener; a
 * record of the tasks kept in <filesDir>/filedownloader.json, so unfinished tasks survive a restart (tasks
 * running then come back paused); a finished task whose file was deleted outside the downloader is forgotten,
 * so its URL can be downloaded anew. HTTP follows the System property lanvezo.server, which replaces scheme,
 * host and port; the URL the app gave stays the task's key. Nothing works until init(Context) has given it its
 * storage place (MainApplication.onCreate).
 */
package org.wlf.filedownloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.wlf.filedownloader.listener.OnDeleteDownloadFileListener;
import org.wlf.filedownloader.listener.OnDeleteDownloadFileListener.DeleteDownloadFileFailReason;
import org.wlf.filedownloader.listener.OnDeleteDownloadFilesListener;
import org.wlf.filedownloader.listener.OnDetectBigUrlFileListener;
import org.wlf.filedownloader.listener.OnDetectBigUrlFileListener.DetectBigUrlFileFailReason;
import org.wlf.filedownloader.listener.OnFileDownloadStatusListener;
import org.wlf.filedownloader.listener.OnFileDownloadStatusListener.FileDownloadStatusFailReason;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FileDownloader {

    private static final Object LOCK = new Object();
    private static final List<DownloadFileInfo> records = new ArrayList<DownloadFileInfo>();
    private static final List<OnFileDownloadStatusListener> listeners = new CopyOnWriteArrayList<OnFileDownloadStatusListener>();
    private static File recordFile;

    private FileDownloader() {
    }

    /** Gives the downloader its storage place and loads the task record kept there. */
    public static void init(Context context) {
        File file = new File(context.getFilesDir(), "filedownloader.json");
        synchronized (LOCK) {
            if (file.equals(recordFile)) {
                return;
            }
            for (DownloadFileInfo info : records) {
                stop(info);
            }
            records.clear();
            recordFile = file;
            load();
        }
    }

    public static DownloadFileInfo getDownloadFileByTempPath(String tempPath) {
        if (tempPath == null) {
            return null;
        }
        String path = new File(tempPath).getPath();
        synchronized (LOCK) {
            forgetDeletedFiles();
            for (DownloadFileInfo info : records) {
                if (new File(info.getTempFilePath()).getPath().equals(path)) {
                    return info;
                }
            }
        }
        return null;
    }

    public static List<DownloadFileInfo> getDownloadFiles() {
        synchronized (LOCK) {
            return new ArrayList<DownloadFileInfo>(records);
        }
    }

    public static void registerDownloadStatusListener(OnFileDownloadStatusListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void unregisterDownloadStatusListener(OnFileDownloadStatusListener listener) {
        listeners.remove(listener);
    }

    public static void detect(final String url, final OnDetectBigUrlFileListener listener) {
        final String saveDir;
        synchronized (LOCK) {
            if (recordFile == null || listener == null) {
                return;
            }
            saveDir = recordFile.getParent();
        }
        if (find(url) != null) {
            post(() -> listener.onDetectUrlFileExist(url));
            return;
        }
        new Thread(() -> {
            try {
                HttpURLConnection conn = open(url);
                conn.setRequestMethod("HEAD");
                int code = conn.getResponseCode();
                long size = Math.max(0, conn.getContentLengthLong());
                conn.disconnect();
                if (code / 100 == 2) {
                    post(() -> listener.onDetectNewDownloadFile(url, fileNameOf(url), saveDir, size));
                } else {
                    post(() -> listener.onDetectUrlFileFailed(url, new DetectBigUrlFileFailReason("HTTP " + code, null)));
                }
            } catch (Exception e) {
                post(() -> listener.onDetectUrlFileFailed(url, new DetectBigUrlFileFailReason(e.getMessage(), e)));
            }
        }).start();
    }

    public static void createAndStart(String url, String saveDir, String fileName) {
        DownloadFileInfo info;
        synchronized (LOCK) {
            if (recordFile == null || url == null) {
                return;
            }
            info = find(url);
            if (info == null) {
                String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
                info = new DownloadFileInfo(url, saveDir, fileName, now);
                records.add(info);
            }
        }
        if (info.task == null && info.status != 5) {
            begin(info);
        }
    }

    /** Resumes a paused, failed or never-started task from the length of its temp file. */
    public static void start(String url) {
        DownloadFileInfo info = find(url);
        if (info == null || info.task != null || info.status == 5) {
            return;
        }
        if (info.downloadedSize > 0 && !info.tempFile().exists()) {
            info.status = 8;
            save();
            failed(info, FileDownloadStatusFailReason.TYPE_SAVE_FILE_NOT_EXIST, "temp file missing: " + info.getTempFilePath());
            return;
        }
        begin(info);
    }

    /** Drops what was downloaded and downloads from zero. */
    public static void reStart(String url) {
        DownloadFileInfo info = find(url);
        if (info == null) {
            return;
        }
        stop(info);
        info.tempFile().delete();
        info.downloadedSize = 0;
        begin(info);
    }

    public static void pause(String url) {
        final DownloadFileInfo info = find(url);
        if (info == null || info.task == null) {
            return;
        }
        stop(info);
        info.status = 6;
        save();
        notifyListeners(l -> l.onFileDownloadStatusPaused(info));
    }

    public static void pauseAll() {
        for (DownloadFileInfo info : getDownloadFiles()) {
            pause(info.getUrl());
        }
    }

    public static void continueAll(boolean isIncludedErrorDownloads) {
        for (DownloadFileInfo info : getDownloadFiles()) {
            if (info.status == 6 || (isIncludedErrorDownloads && info.status == 7)) {
                start(info.getUrl());
            }
        }
    }

    public static void delete(String url, boolean deleteDownloadedFile, final OnDeleteDownloadFileListener listener) {
        final DownloadFileInfo info = find(url);
        if (info == null) {
            if (listener != null) {
                post(() -> listener.onDeleteDownloadFileFailed(null, new DeleteDownloadFileFailReason("no download task for " + url)));
            }
            return;
        }
        final String problem = deleteOne(info, deleteDownloadedFile);
        if (listener != null) {
            post(() -> {
                listener.onDeleteDownloadFilePrepared(info);
                if (problem == null) {
                    listener.onDeleteDownloadFileSuccess(info);
                } else {
                    listener.onDeleteDownloadFileFailed(info, new DeleteDownloadFileFailReason(problem));
                }
            });
        }
    }

    public static void delete(List<String> urls, boolean deleteDownloadedFile, final OnDeleteDownloadFilesListener listener) {
        final List<DownloadFileInfo> need = new ArrayList<DownloadFileInfo>();
        for (String url : urls) {
            DownloadFileInfo info = find(url);
            if (info != null && !need.contains(info)) {
                need.add(info);
            }
        }
        final List<DownloadFileInfo> deleted = new ArrayList<DownloadFileInfo>();
        final List<DownloadFileInfo> failed = new ArrayList<DownloadFileInfo>();
        if (listener != null) {
            post(() -> listener.onDeleteDownloadFilesPrepared(new ArrayList<DownloadFileInfo>(need)));
        }
        for (final DownloadFileInfo info : need) {
            (deleteOne(info, deleteDownloadedFile) == null ? deleted : failed).add(info);
            if (listener != null) {
                final List<DownloadFileInfo> deletedNow = new ArrayList<DownloadFileInfo>(deleted);
                final List<DownloadFileInfo> failedNow = new ArrayList<DownloadFileInfo>(failed);
                post(() -> listener.onDeletingDownloadFiles(need, deletedNow, failedNow, info));
            }
        }
        if (listener != null) {
            post(() -> listener.onDeleteDownloadFilesCompleted(need, deleted));
        }
    }

    /** Drops the record (and the files when asked); answers null, or what went wrong. */
    private static String deleteOne(DownloadFileInfo info, boolean deleteFiles) {
        stop(info);
        synchronized (LOCK) {
            records.remove(info);
        }
        save();
        if (deleteFiles) {
            for (File f : new File[]{info.tempFile(), info.saveFile()}) {
                if (f.exists() && !f.delete()) {
                    return "cannot delete " + f.getPath();
                }
            }
        }
        return null;
    }

    private static DownloadFileInfo find(String url) {
        synchronized (LOCK) {
            forgetDeletedFiles();
            for (DownloadFileInfo info : records) {
                if (info.getUrl().equals(url)) {
                    return info;
                }
            }
        }
        return null;
    }

    private static void forgetDeletedFiles() {
        if (records.removeIf(info -> info.status == 5 && !info.saveFile().exists())) {
            save();
        }
    }

    private static void begin(final DownloadFileInfo info) {
        final Object token = new Object();
        info.task = token;
        info.status = 1;
        save();
        notifyListeners(l -> l.onFileDownloadStatusWaiting(info));
        new Thread(() -> transfer(info, token)).start();
    }

    private static void stop(DownloadFileInfo info) {
        info.task = null;
        HttpURLConnection conn = info.connection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    /** A transfer's failure, with the fail reason type that fits it. */
    private static class Failure extends Exception {
        final String type;

        Failure(String type, String message) {
            super(message);
            this.type = type;
        }
    }

    private static void transfer(final DownloadFileInfo info, Object token) {
        HttpURLConnection conn = null;
        try {
            if (!setStatus(info, token, 2)) {
                return;
            }
            notifyListeners(l -> l.onFileDownloadStatusPreparing(info));
            File temp = info.tempFile();
            long done = temp.exists() ? temp.length() : 0;
            conn = open(info.getUrl());
            info.connection = conn;
            if (done > 0) {
                conn.setRequestProperty("Range", "bytes=" + done + "-");
            }
            int code = conn.getResponseCode();
            if (code == 404) {
                throw new Failure(FileDownloadStatusFailReason.TYPE_HTTP_FILE_NOT_EXIST, "HTTP 404");
            } else if (code / 100 != 2) {
                throw new Failure(FileDownloadStatusFailReason.TYPE_BAD_HTTP_RESPONSE_CODE, "HTTP " + code);
            }
            boolean append = code == 206;
            if (!append) {
                done = 0;
            }
            long length = conn.getContentLengthLong();
            info.fileSize = length < 0 ? 0 : done + length;
            info.downloadedSize = done;
            if (!setStatus(info, token, 3)) {
                return;
            }
            save();
            notifyListeners(l -> l.onFileDownloadStatusPrepared(info));
            File dir = temp.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                throw new Failure(FileDownloadStatusFailReason.TYPE_STORAGE_SPACE_CAN_NOT_WRITE, "cannot create " + dir);
            }
            if (!setStatus(info, token, 4)) {
                return;
            }
            InputStream in = conn.getInputStream();
            OutputStream out;
            try {
                out = new FileOutputStream(temp, append);
            } catch (IOException e) {
                throw new Failure(FileDownloadStatusFailReason.TYPE_STORAGE_SPACE_CAN_NOT_WRITE, e.getMessage());
            }
            try {
                byte[] buf = new byte[8192];
                long lastReport = System.nanoTime();
                long lastDone = done;
                int n;
                while ((n = in.read(buf)) > 0) {
                    if (info.task != token) {
                        return;
                    }
                    try {
                        out.write(buf, 0, n);
                    } catch (IOException e) {
                        String msg = String.valueOf(e.getMessage());
                        throw new Failure(msg.contains("ENOSPC") || msg.contains("No space")
                                ? FileDownloadStatusFailReason.TYPE_STORAGE_SPACE_IS_FULL
                                : FileDownloadStatusFailReason.TYPE_STORAGE_SPACE_CAN_NOT_WRITE, msg);
                    }
                    done += n;
                    info.downloadedSize = done;
                    long now = System.nanoTime();
                    if (now - lastReport >= 300000000L) {
                        final float speed = (done - lastDone) / 1024f / ((now - lastReport) / 1e9f);
                        final long left = speed > 0 && info.fileSize > done ? (long) ((info.fileSize - done) / 1024f / speed) : 0;
                        notifyListeners(l -> l.onFileDownloadStatusDownloading(info, speed, left));
                        lastReport = now;
                        lastDone = done;
                    }
                }
            } finally {
                out.close();
            }
            if (info.task != token) {
                return;
            }
            if (info.fileSize > 0 && done < info.fileSize) {
                throw new Failure(FileDownloadStatusFailReason.TYPE_NETWORK_DENIED, "connection closed early");
            }
            info.fileSize = done;
            File saved = info.saveFile();
            saved.delete();
            if (!temp.renameTo(saved)) {
                throw new Failure(FileDownloadStatusFailReason.TYPE_STORAGE_SPACE_CAN_NOT_WRITE, "cannot write " + saved);
            }
            if (setStatus(info, token, 5)) {
                info.task = null;
                save();
                notifyListeners(l -> l.onFileDownloadStatusCompleted(info));
            }
        } catch (Failure f) {
            failedRun(info, token, f.type, f.getMessage());
        } catch (MalformedURLException | IllegalArgumentException e) {
            failedRun(info, token, FileDownloadStatusFailReason.TYPE_URL_ILLEGAL, e.getMessage());
        } catch (SocketTimeoutException e) {
            failedRun(info, token, FileDownloadStatusFailReason.TYPE_NETWORK_TIMEOUT, e.getMessage());
        } catch (IOException e) {
            failedRun(info, token, FileDownloadStatusFailReason.TYPE_NETWORK_DENIED, e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** Sets the status only while the transfer is still the task's own; false once it was paused or deleted. */
    private static boolean setStatus(DownloadFileInfo info, Object token, int status) {
        synchronized (LOCK) {
            if (info.task != token) {
                return false;
            }
            info.status = status;
            return true;
        }
    }

    private static void failedRun(DownloadFileInfo info, Object token, String type, String message) {
        if (setStatus(info, token, 7)) {
            info.task = null;
            save();
            failed(info, type, message);
        }
    }

    private static void failed(final DownloadFileInfo info, String type, String message) {
        final FileDownloadStatusFailReason reason = new FileDownloadStatusFailReason(message, type);
        notifyListeners(l -> l.onFileDownloadStatusFailed(info.getUrl(), info, reason));
    }

    private interface ListenerCall {
        void call(OnFileDownloadStatusListener listener);
    }

    private static void notifyListeners(final ListenerCall call) {
        post(() -> {
            for (OnFileDownloadStatusListener l : listeners) {
                call.call(l);
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl(url)).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        return conn;
    }

    private static String fileNameOf(String url) {
        String path = url.replaceFirst("[?#].*$", "");
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The lanvezo.server base replaces scheme, host and port; path and query stay. */
    private static String serverUrl(String url) {
        // The lanvezo.server property is read only in this stub; the wlf FileDownloader library
        // has no such setting and sends its requests to the URL the app passed in.
        String base = System.getProperty("lanvezo.server");
        int hostStart = url.indexOf("://");
        if (base == null || base.isEmpty() || hostStart < 0) {
            return url;
        }
        int rest = hostStart + 3;
        while (rest < url.length() && "/?#".indexOf(url.charAt(rest)) < 0) {
            rest++;
        }
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + url.substring(rest);
    }

    private static void save() {
        synchronized (LOCK) {
            if (recordFile == null) {
                return;
            }
            try {
                JSONArray array = new JSONArray();
                for (DownloadFileInfo info : records) {
                    array.put(new JSONObject()
                            .put("url", info.getUrl())
                            .put("saveDir", info.getSaveDir())
                            .put("fileName", info.getFileName())
                            .put("created", info.getCreateDatetime())
                            .put("fileSize", info.fileSize)
                            .put("downloaded", info.downloadedSize)
                            .put("status", info.status));
                }
                File tmp = new File(recordFile.getPath() + ".new");
                Files.write(tmp.toPath(), array.toString().getBytes(StandardCharsets.UTF_8));
                if (!tmp.renameTo(recordFile)) {
                    android.util.Log.e("FileDownloader", "cannot write " + recordFile);
                }
            } catch (Exception e) {
                android.util.Log.e("FileDownloader", "cannot save the task record", e);
            }
        }
    }

    private static void load() {
        if (!recordFile.isFile()) {
            return;
        }
        try {
            JSONArray array = new JSONArray(new String(Files.readAllBytes(recordFile.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                DownloadFileInfo info = new DownloadFileInfo(o.getString("url"), o.getString("saveDir"),
                        o.getString("fileName"), o.getString("created"));
                info.fileSize = o.getLong("fileSize");
                int status = o.getInt("status");
                if (status == 5) {
                    if (!info.saveFile().exists()) {
                        continue;
                    }
                    info.downloadedSize = info.saveFile().length();
                } else {
                    info.downloadedSize = info.tempFile().length();
                    if (status != 7 && status != 8) {
                        status = 6;
                    }
                    if (o.getLong("downloaded") > 0 && !info.tempFile().exists()) {
                        status = 8;
                    }
                }
                info.status = status;
                records.add(info);
            }
        } catch (Exception e) {
            android.util.Log.e("FileDownloader", "cannot read the task record", e);
        }
    }
}
