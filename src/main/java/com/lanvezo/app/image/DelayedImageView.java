/*
 * A plain ImageView subclass with no added behaviour. Its only constructor takes layout
 * attributes, so it is created from XML.
 */
package com.lanvezo.app.image;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The icon of a history or favourite row; ImageLoader fills it once the picture is loaded.
 */
public class DelayedImageView extends ImageView {

    public DelayedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
