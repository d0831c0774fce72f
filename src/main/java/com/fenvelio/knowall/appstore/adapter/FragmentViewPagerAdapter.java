/*
 * Serves a fixed list of fragments and titles to a ViewPager and doubles as its page change
 * listener, so every selection reaches OnExtraPageChangeListener. The starting page never fires
 * onPageSelected. finishUpdate therefore reports it once, after the pager has built that page's
 * fragment view.
 */
package com.fenvelio.knowall.appstore.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import java.util.List;

/**
 * The store's column pages. Each selected page is reported to the OnExtraPageChangeListener, the
 * first page too, once its fragment has its view.
 */
public class FragmentViewPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

	public interface OnExtraPageChangeListener {
		void onExtraPageSelected(int position);
	}

	private final List<Fragment> fragments;
	private final List<String> titles;
	private final OnExtraPageChangeListener listener;
	private final ViewPager viewPager;
	/**
	 * Set once the starting page has been reported; after that, finishUpdate stops checking.
	 */
	private boolean firstReported;

	public FragmentViewPagerAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titles,
			OnExtraPageChangeListener listener, ViewPager viewPager) {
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
		return titles.get(position);
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		super.finishUpdate(container);
		// On the first updates the current fragment may not have its view yet. The check repeats
		// on every finishUpdate until it does, so the listener only hears of a page whose view
		// exists.
		if (!firstReported && !fragments.isEmpty()) {
			int position = viewPager.getCurrentItem();
			if (fragments.get(position).getView() != null) {
				firstReported = true;
				listener.onExtraPageSelected(position);
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Every selection after the starting one is passed on unchanged.
		listener.onExtraPageSelected(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
