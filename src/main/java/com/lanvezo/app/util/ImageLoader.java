package com.lanvezo.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.ImageView;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.WeakHashMap;

/** Shows a default picture at once, then the loaded one (animated for GIFs) when it arrives. */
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
        if (defaultImage != 0) {
            view.setImageResource(defaultImage);
        } else {
            view.setImageDrawable(null);
        }
        if (StringUtil.isEmpty(url)) {
            pending.remove(view);
            return;
        }
        Bitmap cached = gif ? null : ImageLoader2.MEMORY.get(url);
        if (cached != null) {
            pending.remove(view);
            view.setImageBitmap(cached);
            return;
        }
        pending.put(view, url);
        ImageLoader2.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Drawable drawable = gif ? loadAnimated(url) : toDrawable(ImageLoader2.loadBitmap(url));
                ImageLoader2.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (drawable != null && url.equals(pending.get(view))) {
                            pending.remove(view);
                            view.setImageDrawable(drawable);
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
        byte[] data = ImageLoader2.loadData(url);
        if (data == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                return ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(data)));
            } catch (Throwable e) {
                Logger.debug(TAG, "animated decode of " + url + " failed: " + e);
            }
        }
        return toDrawable(BitmapFactory.decodeByteArray(data, 0, data.length));
    }
}
