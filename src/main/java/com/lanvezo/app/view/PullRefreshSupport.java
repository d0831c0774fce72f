/*
 * Adds a collapsible header and a load-more footer to a list and drives both from the list's touch
 * and scroll events. A pull at the top grows the header by half the finger's travel; released past
 * threshold, it calls onRefreshOrMore with true. Scrolling to the end while canLoadMore holds
 * calls it with false. The refresh state and loadingMore keep either load from starting twice, and
 * the owner ends a load it kept running with doneRefresh or doneMore.
 */
package com.lanvezo.app.view;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvezo.app.R;

/**
 * The pull-to-refresh header and load-more footer shared by CustomListView and
 * CustomExpandableListView.
 */
class PullRefreshSupport implements AbsListView.OnScrollListener {
    /**
     * IDLE, PULLING and READY are set while the header is pulled; READY means the pull is past
     * threshold.
     */
    private static final int IDLE = 0;
    private static final int PULLING = 1;
    private static final int READY = 2;
    private static final int REFRESHING = 3;

    private final ListView list;
    private final View headerContent;
    private final TextView headerText;
    private final View footerContent;
    private final TextView footerText;
    /**
     * Pull distance in pixels needed to refresh. It is also the header's height while refreshing
     * and a third of its greatest pulled height.
     */
    private final int threshold;
    private CustomListViewListener listener;
    private int state = IDLE;
    private boolean loadingMore;
    /**
     * Set when the gesture began at, or has since reached, the top of the list, so that moves
     * count as a pull.
     */
    private boolean tracking;
    /**
     * Set once this gesture has shown the header.
     */
    private boolean pulled;
    private float startY;
    /**
     * The footer text now set. It starts at 0, so the first update always sets the text.
     */
    private int footerTextRes;

    PullRefreshSupport(ListView list) {
        this.list = list;
        LayoutInflater inflater = LayoutInflater.from(list.getContext());
        View header = inflater.inflate(R.layout.view_pull_refresh_header, list, false);
        headerContent = header.findViewById(R.id.pull_refresh_content);
        headerText = (TextView) header.findViewById(R.id.pull_refresh_text);
        View footer = inflater.inflate(R.layout.view_load_more_footer, list, false);
        footerContent = footer.findViewById(R.id.load_more_content);
        footerText = (TextView) footer.findViewById(R.id.load_more_text);
        threshold = list.getResources().getDimensionPixelSize(R.dimen.pull_refresh_height);
        // Both are added before any adapter can be set and are not selectable, so taps on them are
        // not item clicks. The header is position 0, which is why items start at 1.
        list.addHeaderView(header, null, false);
        list.addFooterView(footer, null, false);
        // The helper owns the list's scroll listener; the owner gets scrolls through
        // CustomListViewListener.onScroll.
        list.setOnScrollListener(this);
        setHeaderHeight(0);
    }

    void setListener(CustomListViewListener listener) {
        this.listener = listener;
        // The footer depends on the listener, so it is recomputed as soon as one is set.
        updateFooter();
    }

    void doneRefresh() {
        // Collapses the header; calling it while not refreshing just collapses it again.
        state = IDLE;
        setHeaderHeight(0);
        updateFooter();
    }

    void doneMore() {
        loadingMore = false;
        updateFooter();
    }

    /** Called with every event the list intercepts: notes where a gesture starts. */
    void onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startY = ev.getY();
            // A gesture that starts with the list scrolled down is not tracked until atTop holds
            // during a move.
            tracking = atTop();
            pulled = false;
        }
    }

    /** True when the event was used to pull the header; then the list must not scroll. */
    boolean onTouchEvent(MotionEvent ev) {
        if (state == REFRESHING) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!tracking) {
                    if (atTop()) {
                        tracking = true;
                        // The pull is measured from where the list reached the top, not from the
                        // down event, so the scroll that got there is not counted.
                        startY = ev.getY();
                    }
                    return false;
                }
                // Half the finger travel: with threshold 60, a 150 px move gives 75, so READY,
                // while a 100 px move gives 50, still PULLING.
                int pull = (int) ((ev.getY() - startY) / 2);
                // Moving back above the start point collapses the header and lets the list scroll
                // again.
                if (pull <= 0) {
                    if (pulled) {
                        setHeaderHeight(0);
                        state = IDLE;
                    }
                    return false;
                }
                pulled = true;
                // The header stops at three thresholds, e.g. 180 px for threshold 60, however far
                // the finger goes.
                setHeaderHeight(Math.min(pull, threshold * 3));
                state = pull >= threshold ? READY : PULLING;
                headerText.setText(state == READY ? R.string.pull_refresh_release : R.string.pull_refresh_pull);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                if (!pulled) {
                    return false;
                }
                pulled = false;
                // Released while READY, the refresh starts; released earlier, the header just
                // collapses.
                if (state == READY) {
                    startRefresh();
                } else {
                    state = IDLE;
                    setHeaderHeight(0);
                }
                // The list saw no move of this gesture: a plain up would count as an item click.
                ev.setAction(MotionEvent.ACTION_CANCEL);
                return false;
            default:
                return false;
        }
    }

    private void startRefresh() {
        state = REFRESHING;
        // The header stays one threshold high, showing the refreshing text, until doneRefresh.
        setHeaderHeight(threshold);
        headerText.setText(R.string.pull_refresh_refreshing);
        // With no listener, or with one that returns true, the refresh ends at once.
        if (listener == null || listener.onRefreshOrMore(list, true)) {
            doneRefresh();
        }
    }

    private boolean atTop() {
        // At the top means the header row is the first visible and the first child is not scrolled
        // above the padding; an empty list counts as at the top.
        return list.getFirstVisiblePosition() == 0
                && (list.getChildCount() == 0 || list.getChildAt(0).getTop() >= list.getPaddingTop());
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams lp = headerContent.getLayoutParams();
        lp.height = height;
        headerContent.setLayoutParams(lp);
    }

    private boolean hasItems() {
        // The header and footer are always counted, so a list holding only them has no items.
        return list.getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount();
    }

    private void updateFooter() {
        // Shown only with a listener and items, and only while loading or while more can be
        // loaded; on an empty list it stays hidden.
        boolean more = listener != null && hasItems() && (loadingMore || listener.canLoadMore());
        int visibility = more ? View.VISIBLE : View.GONE;
        // Visibility and text are set only when they change, since this runs on every scroll.
        if (footerContent.getVisibility() != visibility) {
            footerContent.setVisibility(visibility);
        }
        int text = loadingMore ? R.string.load_more_loading : R.string.load_more_hint;
        if (footerTextRes != text) {
            footerTextRes = text;
            footerText.setText(text);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads more only when scrolling stops with the last position, the footer, visible, and
        // with no load or refresh running.
        if (scrollState != SCROLL_STATE_IDLE || loadingMore || state == REFRESHING || listener == null
                || !hasItems() || view.getLastVisiblePosition() < view.getCount() - 1
                || !listener.canLoadMore()) {
            return;
        }
        // Set before calling the listener, so idle events during the load start nothing more and
        // the footer shows the loading text.
        loadingMore = true;
        updateFooter();
        if (listener.onRefreshOrMore(list, false)) {
            doneMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Items added by the adapter show up here, so the footer appears once the list has items.
        updateFooter();
        if (listener != null) {
            listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}
