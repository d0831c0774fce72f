/*
 * A ViewPager whose dragging is switched by one flag. While the flag is false, both touch entry
 * points return false without calling ViewPager, so the pager never intercepts or consumes a
 * touch.
 */
package com.lanvezo.app.fragments;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that pages by swiping only when its touch mode is on (off at first); pages can
 * always be selected in code, e.g. from the tab strip.
 */
public class ViewPagerCompat extends ViewPager {
    private boolean touchMode;

    public ViewPagerCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** True lets the user swipe between pages. */
    public void setViewTouchMode(boolean touchMode) {
        this.touchMode = touchMode;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The && short-circuits, so ViewPager's own interception runs only while swiping is
        // allowed.
        return touchMode && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return touchMode && super.onTouchEvent(ev);
    }
}
