/*
 * Wraps a tab strip and a more button in one horizontal row. The constructor inflates the layout
 * into this view, then looks up both children by id. Callers reach the strip through getTab and
 * toggle the button with setShowMoreBtn.
 */
package com.lanvezo.app.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.lanvezo.app.R;

/**
 * A PagerSlidingTabStrip with a "more" button at its right end.
 */
public class PagerSlidingTabStripWithMore extends LinearLayout {
    private final PagerSlidingTabStrip tabStrip;
    private final View moreButton;

    public PagerSlidingTabStripWithMore(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.view_tabs_with_more, this, true);
        // These lookups only find their views because the inflate call above has already attached
        // the layout to this view.
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs_strip);
        moreButton = findViewById(R.id.tabs_more_btn);
    }

    public PagerSlidingTabStrip getTab() {
        return tabStrip;
    }

    public void setShowMoreBtn(boolean show) {
        moreButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
