/*
 * Wraps an ExpandableListView so that a shared PullRefreshSupport adds the refresh header and
 * load-more footer and sees its touches. The done methods end a refresh or load-more that the
 * listener left running.
 */
package com.lanvezo.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView with a pull-to-refresh header (so adapter items start at position 1) and a
 * load-more footer shown while the listener can load more.
 */
public class CustomExpandableListView extends ExpandableListView {
    private final PullRefreshSupport refresh;

    public CustomExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        refresh = new PullRefreshSupport(this);
    }

    public void setListener(CustomListViewListener listener) {
        refresh.setListener(listener);
    }

    public void doneRefresh() {
        refresh.doneRefresh();
    }

    public void doneMore() {
        refresh.doneMore();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Down events are seen here even when a child takes the gesture, so a pull is measured
        // from where the finger went down. The list's own interception result is kept.
        refresh.onInterceptTouchEvent(ev);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A move used to pull the header is consumed and never reaches the list, so the list
        // doesn't scroll while the header grows.
        return refresh.onTouchEvent(ev) || super.onTouchEvent(ev);
    }
}
