/*
 * Callbacks through which a pull-refresh list asks its owner to refresh, to load more, and whether
 * more exists.
 */
package com.lanvezo.app.view;

import android.widget.AbsListView;

/**
 * Listener of CustomListView and CustomExpandableListView.
 */
public interface CustomListViewListener {

    /**
     * A pull to refresh (isRefresh true) or a load of more items at the end. Returning true ends it
     * now; false keeps the indicator until doneRefresh() or doneMore() is called.
     */
    boolean onRefreshOrMore(AbsListView view, boolean isRefresh);

    /**
     * Forwarded from every list scroll, since the helper takes the list's own scroll listener.
     */
    void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);

    /**
     * Consulted on each footer update and before starting a load.
     */
    boolean canLoadMore();
}
