/*
 * Fetches a video from the server into a temp file next to the target path, then moves it into
 * place and tells a Handler the result. Because bytes go to the ".tmp" name first, the target path
 * appears only after the whole body was written. Any failure ends in one catch: a non-200 status,
 * an I/O error or a failed rename. That catch deletes the temp file and sends what=2 with the
 * error text, while success sends what=202 with no object. The connection is disconnected on every
 * path.
 */
package com.lanvezo.app.ad;

import android.os.Handler;
import android.os.Message;

import com.ixnodor.agent.app.mobile.g2.HttpInjector;
import com.lanvezo.app.util.HttpUtil;
import com.lanvezo.app.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a pre-roll video to path + ".tmp" and renames it to path when complete; then posts
 * 202 to the handler, or 2 with the error text.
 */
public class VideoDownloadThread extends Thread {

    private static final String TAG = "VideoDownloadThread";
    private final String url;
    private final String path;
    private final Handler handler;

    public VideoDownloadThread(String url, String path, Handler handler) {
        this.url = url;
        this.path = path;
        this.handler = handler;
    }

    @Override
    public void run() {
        File target = new File(path);
        File tmp = new File(path + ".tmp");
        HttpURLConnection conn = null;
        try {
            // getParentFile is null for a bare file name, and then no directories are made.
            if (target.getParentFile() != null) {
                target.getParentFile().mkdirs();
            }
            // The URL first goes through HttpUtil.serverUrl, and the connection is opened through
            // HttpInjector rather than URL.openConnection.
            conn = (HttpURLConnection) HttpInjector.openConnection(new URL(HttpUtil.serverUrl(url)));
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // Any status other than 200 goes to the failure path, including other 2xx codes such
            // as 206.
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }
            InputStream in = conn.getInputStream();
            // FileOutputStream truncates an existing file, so a temp file left by an earlier
            // attempt is overwritten, not appended to.
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            // renameTo reports failure by returning false instead of throwing, so the false result
            // becomes an exception to reach the shared cleanup.
            if (!tmp.renameTo(target)) {
                throw new IOException("cannot rename " + tmp);
            }
            send(202, null);
        } catch (Exception e) {
            Logger.debug(TAG, "download of " + url + " failed: " + e);
            // Removes partial data. It does nothing when the temp file was never created.
            tmp.delete();
            send(2, "广告视频下载失败");
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * With a null handler the result is dropped silently. Message.obtain takes the message from
     * the shared pool instead of allocating one.
     */
    private void send(int what, Object obj) {
        if (handler != null) {
            handler.sendMessage(Message.obtain(handler, what, obj));
        }
    }
}
