/*
 * Clips every draw to the largest circle that fits the view. Web image addresses go to
 * ImageLoader, while other URIs go to ImageView as usual.
 */
package com.lanvezo.app.image;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lanvezo.app.util.ImageLoader;

/**
 * An ImageView drawn as a circle. setImageURI also takes http(s) addresses, loaded through
 * ImageLoader.
 */
public class RoundImageView extends ImageView {
    /**
     * One Path is reused and reset on each draw rather than allocated per frame.
     */
    private final Path clip = new Path();

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageURI(Uri uri) {
        String scheme = uri == null ? null : uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            ImageLoader.displayImage(uri.toString(), this);
        } else {
            super.setImageURI(uri);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clip.reset();
        // For a 200 by 100 view, the circle is centred at (100, 50) with radius 50, so the wider
        // axis is cropped.
        clip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f,
                Path.Direction.CW);
        // save and restore limit the clip to this view's own drawing.
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
