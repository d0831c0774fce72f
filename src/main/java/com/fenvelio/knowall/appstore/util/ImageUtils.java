/*
 * Every load goes through load: a cache hit is shown at once; otherwise the placeholder is shown
 * and the fetch runs on the pool, and its result is handed back to the main thread. The cache, the
 * pool and the waiting map are shared by all callers through the one instance. The waiting map is
 * the only link between a view and its pending request, which is why every path through load
 * updates it.
 */
package com.fenvelio.knowall.appstore.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenvelio.knowall.appstore.http.HttpBuilder;
import com.fenvelio.knowall.appstore.http.HttpUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the store's pictures: the placeholder at once, then the picture fetched off the main
 * thread, set only if the view still waits for that URL (list rows are recycled).
 */
public class ImageUtils {
	private static final ImageUtils instance = new ImageUtils();
	/**
	 * Bounded by bitmap bytes, not by count, because sizeOf returns getByteCount; 4 MiB holds, for
	 * example, four 512×512 ARGB_8888 bitmaps at 1 MiB each.
	 */
	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	/**
	 * At most three fetches run at once and the rest queue; daemon threads do not keep the process
	 * alive.
	 */
	private static final ExecutorService pool = Executors.newFixedThreadPool(3, r -> {
		Thread t = new Thread(r, "appstore-image");
		t.setDaemon(true);
		return t;
	});
	private final Handler main = new Handler(Looper.getMainLooper());
	/** View → the URL it waits for; touched on the main thread only. */
	private final Map<ImageView, String> waiting = new WeakHashMap<ImageView, String>();

	/**
	 * Every caller gets the same instance, whatever context it passes.
	 */
	public static ImageUtils with(Context context) {
		return instance;
	}

	public void loadImage(String url, ImageView view, int defRes) {
		load(url, view, defRes);
	}

	public void loadImage(String url, ImageView view, int defRes, float round) {
		load(url, view, defRes);
	}

	public void loadListImage(String url, ImageView view, ViewGroup parent, int defRes, int a, boolean b, boolean c, int d) {
		load(url, view, defRes);
	}

	void load(final String url, final ImageView view, int defRes) {
		Bitmap cached = TextUtils.isEmpty(url) ? null : cache.get(url);
		if (cached != null) {
			// Drops any pending URL for this view, so a slower earlier fetch cannot replace the
			// cached picture.
			waiting.remove(view);
			view.setImageBitmap(cached);
			return;
		}
		view.setImageResource(defRes);
		if (TextUtils.isEmpty(url)) {
			// With no URL the placeholder stays, and an earlier pending fetch for this view is
			// also dropped.
			waiting.remove(view);
			return;
		}
		// Replaces any earlier URL for this view; that earlier fetch still runs and fills the
		// cache, but its picture is not shown here.
		waiting.put(view, url);
		pool.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = fetch(url);
				main.post(new Runnable() {
					@Override
					public void run() {
						if (bitmap != null) {
							// Cached even if the view has moved on, so a later load of the same
							// URL is a hit.
							cache.put(url, bitmap);
						}
						// Runs on the main thread, as the rule for waiting requires.
						if (url.equals(waiting.get(view))) {
							waiting.remove(view);
							if (bitmap != null) {
								view.setImageBitmap(bitmap);
							}
						}
					}
				});
			}
		});
	}

	private static Bitmap fetch(String url) {
		InputStream in = null;
		try {
			// The URL goes through HttpUtils.serverUrl and the connection setup of HttpBuilder
			// before the request is made.
			HttpURLConnection conn = HttpBuilder.openAndConfigConnection(new URL(HttpUtils.serverUrl(url)));
			conn.setDoOutput(false);
			// A non-200 status, an exception, or data that cannot be decoded all give null, which
			// leaves the placeholder in place.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			in = conn.getInputStream();
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			return null;
		} finally {
			ReleaseUtils.releaseInputstream(in);
		}
	}
}
