/*
 * Fetches picture bytes, decodes them and sets them on image views using a pool of four background
 * threads, then posts the results back to the main thread. Both display paths first check a bitmap
 * cache shared by all callers. loadBitmap and loadData then go to a local file, to the on-disk
 * copy named by the URL's MD5, or to a download that is saved to disk afterwards. A per-view map
 * holds the last requested URL and is read and written only on the main thread, so a late result
 * for an earlier request is dropped once the view has asked for another. The static path reports
 * the start and outcome of each load to one global LoadCallback.
 */
package com.lanvezo.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.ixnodor.agent.app.mobile.g2.HttpInjector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads pictures from http(s) URLs or local file paths into image views, with a memory cache and a
 * disk cache in ActivityRouter.getImageCacheDir(). The current LoadCallback hears about each load of
 * the static displayImage. An instance shows a default picture at once, then the loaded one (animated
 * for GIFs) when it arrives.
 */
public class ImageLoader {

    private static final String TAG = "ImageLoader";

    private final Context context;
    private int defaultImage;
    /** The URL each view waits for (UI thread only). */
    private final Map<ImageView, String> pending = new WeakHashMap<ImageView, String>();

    public ImageLoader(Context context) {
        this.context = context;
    }

    /** 0 = none. */
    public void setDefaultImage(int resId) {
        defaultImage = resId;
    }

    public void displayImage(final String url, final ImageView view, final boolean gif) {
        if (view == null) {
            return;
        }
        // The placeholder goes in first so a reused view never keeps showing its previous picture
        // while the new one loads.
        if (defaultImage != 0) {
            view.setImageResource(defaultImage);
        } else {
            view.setImageDrawable(null);
        }
        if (StringUtil.isEmpty(url)) {
            // Removing the entry drops interest in any load still running for this view, so its
            // result will not be set later.
            pending.remove(view);
            return;
        }
        // GIFs skip the bitmap cache because a cached bitmap would show only a static frame; the
        // animated path also never stores into it.
        Bitmap cached = gif ? null : MEMORY.get(url);
        if (cached != null) {
            pending.remove(view);
            view.setImageBitmap(cached);
            return;
        }
        // The last call wins: a later call for the same view replaces the URL, and the earlier
        // load's result then fails the equals check below.
        pending.put(view, url);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Drawable drawable = gif ? loadAnimated(url) : toDrawable(loadBitmap(url));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This check runs on the main thread, the only thread that touches
                        // pending. A null drawable leaves both the placeholder and the entry in
                        // place.
                        if (drawable != null && url.equals(pending.get(view))) {
                            pending.remove(view);
                            view.setImageDrawable(drawable);
                            // Animated drawables from ImageDecoder do not play until started.
                            if (drawable instanceof Animatable) {
                                ((Animatable) drawable).start();
                            }
                        }
                    }
                });
            }
        });
    }

    private Drawable toDrawable(Bitmap bitmap) {
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    private Drawable loadAnimated(String url) {
        byte[] data = loadData(url);
        if (data == null) {
            return null;
        }
        // ImageDecoder exists from API 28 and yields an animated drawable for animated GIFs. On
        // older systems, or after a decode error, only the first frame is decoded, as a plain
        // bitmap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                return ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(data)));
            } catch (Throwable e) {
                Logger.debug(TAG, "animated decode of " + url + " failed: " + e);
            }
        }
        return toDrawable(BitmapFactory.decodeByteArray(data, 0, data.length));
    }

    public interface LoadCallback {
        void onLoadStart();

        void onLoadFailed();

        void onLoadComplete();
    }

    /**
     * Four daemon threads are shared by both display paths and loadBytes, so at most four loads
     * run at once and the pool never keeps the process alive.
     */
    static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "image-loader");
            t.setDaemon(true);
            return t;
        }
    });
    /**
     * Capacity is counted in bytes: an eighth of the heap limit, capped at 32 MiB. For example, a
     * 192 MiB heap gives 24 MiB, and a 512 MiB heap hits the 32 MiB cap. sizeOf must return the
     * same unit.
     */
    static final LruCache<String, Bitmap> MEMORY = new LruCache<String, Bitmap>(
            (int) Math.min(Runtime.getRuntime().maxMemory() / 8, 32L * 1024 * 1024)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /** The URL each view waits for (UI thread only). */
    private static final Map<ImageView, String> PENDING = new WeakHashMap<ImageView, String>();
    /**
     * One listener for every static displayImage call in the app; setting a new one replaces the
     * old one.
     */
    private static LoadCallback loadCallback;

    public static void setLoadCallback(LoadCallback callback) {
        loadCallback = callback;
    }

    public static void displayImage(final String urlOrPath, final ImageView view) {
        // Every call fires onLoadStart first and later exactly one of onLoadComplete or
        // onLoadFailed, even for a null view or an empty URL.
        if (loadCallback != null) {
            loadCallback.onLoadStart();
        }
        if (view == null || StringUtil.isEmpty(urlOrPath)) {
            report(false);
            return;
        }
        Bitmap cached = MEMORY.get(urlOrPath);
        if (cached != null) {
            PENDING.remove(view);
            view.setImageBitmap(cached);
            report(true);
            return;
        }
        PENDING.put(view, urlOrPath);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = loadBitmap(urlOrPath);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null && urlOrPath.equals(PENDING.get(view))) {
                            PENDING.remove(view);
                            view.setImageBitmap(bitmap);
                        }
                        // The outcome is reported even when the view has moved on to another URL
                        // and this bitmap was not shown.
                        report(bitmap != null);
                    }
                });
            }
        });
    }

    /** The picture's bytes, from the cache when present; null on failure. Waits off the UI thread. */
    public static byte[] loadBytes(final String url) {
        // Off the main thread the load simply runs here. On the main thread the load runs on the
        // pool while this thread blocks in get, so the disk and network work leave the main thread
        // but the caller still waits.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return loadData(url);
        }
        try {
            return EXECUTOR.submit(new Callable<byte[]>() {
                @Override
                public byte[] call() {
                    return loadData(url);
                }
            }).get();
        } catch (Exception e) {
            Logger.debug(TAG, "loadBytes " + url + " failed: " + e);
            return null;
        }
    }

    private static void report(boolean ok) {
        // Reading the listener into a local means a setLoadCallback(null) between the check and
        // the call cannot cause a NullPointerException.
        LoadCallback callback = loadCallback;
        if (callback != null) {
            if (ok) {
                callback.onLoadComplete();
            } else {
                callback.onLoadFailed();
            }
        }
    }

    static void runOnUiThread(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Memory, then disk or network; decoded and kept in memory. Null on failure. */
    static Bitmap loadBitmap(String urlOrPath) {
        Bitmap bitmap = MEMORY.get(urlOrPath);
        if (bitmap != null) {
            return bitmap;
        }
        byte[] data = loadData(urlOrPath);
        if (data != null) {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        if (bitmap != null) {
            MEMORY.put(urlOrPath, bitmap);
        }
        return bitmap;
    }

    /** The bytes of a local file, or of a URL from the disk cache or the network. Null on failure. */
    static byte[] loadData(String urlOrPath) {
        if (StringUtil.isEmpty(urlOrPath)) {
            return null;
        }
        try {
            String lower = urlOrPath.toLowerCase();
            if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
                String path = lower.startsWith("file://") ? urlOrPath.substring(7) : urlOrPath;
                return HttpUtil.readAll(new FileInputStream(path));
            }
            File dir = ActivityRouter.getImageCacheDir();
            // With no cache directory the bytes are downloaded every time and never stored.
            File file = dir == null ? null : new File(dir, cacheName(urlOrPath));
            if (file != null && file.isFile()) {
                return HttpUtil.readAll(new FileInputStream(file));
            }
            // download throws on failure, which reaches the catch before any file is created.
            byte[] data = download(urlOrPath);
            if (file != null) {
                // The bytes go to a .tmp file that is renamed afterwards, so the isFile check
                // above never sees a half-written picture under the final name.
                File tmp = new File(dir, file.getName() + ".tmp");
                FileOutputStream out = new FileOutputStream(tmp);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                tmp.renameTo(file);
            }
            return data;
        } catch (Exception e) {
            Logger.debug(TAG, "load " + urlOrPath + " failed: " + e);
            return null;
        }
    }

    private static byte[] download(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) HttpInjector.openConnection(new URL(HttpUtil.serverUrl(url)));
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            // Uses the same timeouts and the same 200-only rule as HttpUtil.requestGet, but sends
            // no headers; the caller logs the URL.
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }
            return HttpUtil.readAll(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }

    private static String cacheName(String url) throws Exception {
        // The MD5 of the URL's UTF-8 bytes, written as two lowercase hex digits per byte, always
        // gives 32 characters, so any URL maps to a legal file name.
        byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
