/*
 * Serves a fixed list of fragments and titles to FragmentPagerAdapter and acts as a page-change
 * listener that forwards every selection. The initial page gets no selection event, so
 * finishUpdate checks each pager update until the current fragment has a view, then reports that
 * page once. A real selection that comes first sets firstPageReported, and the initial report is
 * then skipped.
 */
package com.lanvezo.app.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages of fragments with their titles. It hears the pager's page changes (through the tab
 * strip) and reports selected pages to its OnPageSelectedListener, the first page included once
 * its fragment has a view.
 */
public class FragmentViewPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

    public interface OnPageSelectedListener {
        void onPageSelected(int position);
    }

    private final List<Fragment> fragments;
    private final List<String> titles;
    private final OnPageSelectedListener listener;
    private final ViewPagerCompat viewPager;
    /**
     * Set by either path; once it is true, finishUpdate does nothing extra.
     */
    private boolean firstPageReported;

    public FragmentViewPagerAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titles,
            OnPageSelectedListener listener, ViewPagerCompat viewPager) {
        super(fm);
        this.fragments = fragments;
        this.titles = titles;
        this.listener = listener;
        this.viewPager = viewPager;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A missing title gives null, which the tab strip shows as an empty tab.
        return titles != null && position < titles.size() ? titles.get(position) : null;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
        // ViewPager never reports its initial page: report it once its fragment has a view, after
        // the pager's layout pass that got here.
        if (!firstPageReported && !fragments.isEmpty()) {
            // Without a pager, the first page is assumed.
            final int current = viewPager == null ? 0 : viewPager.getCurrentItem();
            if (fragments.get(current).getView() != null) {
                firstPageReported = true;
                // The position is captured now, so the posted report names this page even if the
                // pager has moved by the time it runs.
                container.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onPageSelected(current);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        firstPageReported = true;
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
