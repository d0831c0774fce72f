/*
 * Builds one equal-width TextView tab per adapter page inside a horizontal container. It also
 * registers a listener on the pager that records the position and scroll offset, restyles the tabs
 * and forwards every event to the delegate. onDraw paints, along the bottom edge, a full-width
 * underline, an indicator that slides between the current and next tab by the offset, and thin
 * dividers between tabs. setViewPager must be called after the pager has an adapter, and again
 * whenever the page list changes, because that is the only place tabs are built.
 */
package com.fenvelio.knowall.appstore.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.util.Arrays;

/**
 * The tab row over a ViewPager: one tab per page title, a tap selects the page, and an indicator
 * under the current tab follows the pager. Page events go on to the listener given with
 * setOnPageChangeListener.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
	private final LinearLayout tabsContainer;
	private final Paint paint = new Paint();
	private ViewPager pager;
	/**
	 * Only one delegate is kept, so a later call replaces it. It is read at event time, so it can
	 * be set before or after setViewPager.
	 */
	private ViewPager.OnPageChangeListener delegate;
	/**
	 * During a scroll these hold the left page index and the fraction towards the next page, from
	 * 0 up to just under 1.
	 */
	private int currentPosition;
	private float currentOffset;

	private int indicatorColor = 0xFF666666;
	private int indicatorHeight = 4;
	private int underlineColor = 0x1A000000;
	private int underlineHeight = 2;
	private int dividerColor = 0x1A000000;
	/**
	 * A size in pixels, not sp; updateTabs applies it with COMPLEX_UNIT_PX.
	 */
	private int textSize = 24;
	private int textColor = 0xFF666666;
	private int selectedTextColor = 0xFF666666;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Filling the viewport makes the weighted tabs share at least the whole width. Turning off
		// willNotDraw, which a ViewGroup has on by default, lets onDraw run.
		setFillViewport(true);
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);
		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	private int color(int resId) {
		// Resolves the resource id to the colour value itself, with no theme applied.
		return getResources().getColor(resId);
	}

	public void setIndicatorColorResource(int resId) {
		indicatorColor = color(resId);
		invalidate();
	}

	public void setIndicatorHeight(int px) {
		indicatorHeight = px;
		invalidate();
	}

	public void setTextSize(int px) {
		textSize = px;
		updateTabs();
	}

	public void setTextColorResource(int resId) {
		textColor = color(resId);
		updateTabs();
	}

	public void setSelectedTextColorResource(int resId) {
		selectedTextColor = color(resId);
		updateTabs();
	}

	public void setUnderlineColorResource(int resId) {
		underlineColor = color(resId);
		invalidate();
	}

	public void setUnderlineHeight(int px) {
		underlineHeight = px;
		invalidate();
	}

	public void setDividerColorResource(int resId) {
		dividerColor = color(resId);
		invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		delegate = listener;
	}

	public void setViewPager(ViewPager viewPager) {
		pager = viewPager;
		// The listener is added rather than set, so any other listeners on the pager keep working.
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) {
				currentPosition = position;
				currentOffset = offset;
				// Redraws on every scroll frame so the indicator follows the finger.
				invalidate();
				if (delegate != null) {
					delegate.onPageScrolled(position, offset, offsetPixels);
				}
			}

			@Override
			public void onPageSelected(int position) {
				currentPosition = position;
				// The offset is reset, so the indicator snaps under the selected tab until the
				// next scroll frame.
				currentOffset = 0;
				updateTabs();
				View tab = tabsContainer.getChildAt(position);
				if (tab != null) {
					// Scrolls so the selected tab sits about a third of the strip's width from the
					// left edge. A negative target is clamped by the scroll view.
					smoothScrollTo(tab.getLeft() - getWidth() / 3, 0);
				}
				if (delegate != null) {
					delegate.onPageSelected(position);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (delegate != null) {
					delegate.onPageScrollStateChanged(state);
				}
			}
		});
		// Tabs are rebuilt from scratch on every call, so the row matches the adapter's current
		// page count and titles.
		tabsContainer.removeAllViews();
		int count = pager.getAdapter().getCount();
		for (int i = 0; i < count; i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(pager.getAdapter().getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			// 12 dp of side padding, in pixels.
			int pad = (int) (12 * getResources().getDisplayMetrics().density);
			tab.setPadding(pad, 0, pad, 0);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MobileDispatcher.monitorListener(Arrays.<Object>asList(v), "com/fenvelio/knowall/appstore/custom/PagerSlidingTabStrip$2", "onClick", "onClick(Landroid/view/View;)V");
					// A tap only moves the pager. Tab colours and the indicator then change
					// through the pager listener above.
					pager.setCurrentItem(position);
				}
			});
			// Width 0 with weight 1 gives every tab an equal share; with fillViewport, that share
			// is the strip's width divided by the page count.
			tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
		}
		// Takes the pager's current page, so the right tab is coloured before any page event
		// arrives.
		currentPosition = pager.getCurrentItem();
		updateTabs();
	}

	private void updateTabs() {
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			TextView tab = (TextView) tabsContainer.getChildAt(i);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			// Only the current tab gets selectedTextColor; all the others get textColor.
			tab.setTextColor(i == currentPosition ? selectedTextColor : textColor);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight();
		paint.setColor(underlineColor);
		// The underline spans the whole tab row, which can be wider than the visible strip when
		// scrolled.
		canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, paint);
		View tab = tabsContainer.getChildAt(currentPosition);
		if (tab == null) {
			return;
		}
		float left = tab.getLeft();
		float right = tab.getRight();
		View next = tabsContainer.getChildAt(currentPosition + 1);
		// Scrolling from page 2 at offset 0.25 slides the indicator a quarter of the way towards
		// tab 3. With tab lefts at 200 and 300, the left edge becomes 200 + (300 - 200) * 0.25 =
		// 225.
		if (next != null && currentOffset > 0) {
			left += (next.getLeft() - left) * currentOffset;
			right += (next.getRight() - right) * currentOffset;
		}
		paint.setColor(indicatorColor);
		canvas.drawRect(left, height - indicatorHeight, right, height, paint);
		paint.setColor(dividerColor);
		// Starting at 1 puts a 1 px divider at the left edge of every tab but the first, across
		// the middle half of the height.
		for (int i = 1; i < tabsContainer.getChildCount(); i++) {
			View v = tabsContainer.getChildAt(i);
			canvas.drawRect(v.getLeft() - 1, height / 4f, v.getLeft(), height * 3 / 4f, paint);
		}
	}
}
