/*
 * Builds a row of TextView tabs from the adapter's titles inside a horizontal scroll view, and
 * draws dividers and a moving arrow over them in onDraw. It registers its own listener on the
 * ViewPager, which records the scroll position and offset for the arrow, recolours and centres the
 * selected tab, and then forwards each event to the delegate. Tabs are read only when setViewPager
 * or setShouldExpand runs, so the adapter must be set on the pager first.
 */
package com.lanvezo.app.fragments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvezo.app.R;

/**
 * One tab per page title of a ViewPager, with dividers between them and an arrow under the
 * selected one. A tap on a tab selects its page; the pager's events go on to the listener set
 * with setOnPageChangeListener.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
    private final LinearLayout tabsContainer;
    private final Paint dividerPaint = new Paint();
    /**
     * Both paddings are pixels derived from dp: at density 2, dividers stop 24 px from the top and
     * bottom, and tabs get 32 px on each side.
     */
    private final int dividerPadding;
    private final int tabPadding;
    private ViewPager pager;
    private ViewPager.OnPageChangeListener delegate;
    private Drawable indicatorArrow;
    private boolean shouldExpand;
    /**
     * The page and fraction the pager last scrolled to; onDraw uses them to place the arrow
     * between two tabs.
     */
    private int currentPosition;
    private float currentOffset;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // fillViewport lets the tab row stretch to the strip's width, which weighted tabs need in
        // order to share the space.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        // A ViewGroup skips onDraw by default; without this, the dividers and arrow would never be
        // drawn.
        setWillNotDraw(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        float density = getResources().getDisplayMetrics().density;
        dividerPadding = (int) (12 * density);
        tabPadding = (int) (16 * density);
        dividerPaint.setStrokeWidth(density);
        dividerPaint.setColor(getResources().getColor(R.color.tab_strip_divider));
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        // The strip updates its own state before the delegate hears each event, so the delegate
        // sees the tab already recoloured.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                currentPosition = position;
                currentOffset = positionOffset;
                invalidate();
                if (delegate != null) {
                    delegate.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                select(position);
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
        buildTabs();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        delegate = listener;
    }

    public void setDividerColorResource(int resId) {
        dividerPaint.setColor(getResources().getColor(resId));
        invalidate();
    }

    public void setIndicatorArrow(int drawableRes) {
        indicatorArrow = getResources().getDrawable(drawableRes);
        invalidate();
    }

    public void setShouldExpand(boolean shouldExpand) {
        this.shouldExpand = shouldExpand;
        if (pager != null) {
            buildTabs();
        }
    }

    private void buildTabs() {
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            // Copied into a final for the click listener. A tap sets the pager's item, and the
            // pager's onPageSelected then recolours the tab.
            final int position = i;
            TextView tab = new TextView(getContext());
            CharSequence title = adapter.getPageTitle(i);
            tab.setText(title == null ? "" : title);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine(true);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tab.setPadding(tabPadding, 0, tabPadding, 0);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            // Expanded tabs start from zero width and share the row equally through weight 1.
            // Otherwise each tab is as wide as its text plus padding, and the row may scroll.
            tabsContainer.addView(tab, shouldExpand
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        // The offset is reset so the arrow sits under the pager's current tab until the next
        // scroll.
        currentPosition = pager.getCurrentItem();
        currentOffset = 0;
        select(currentPosition);
    }

    private void select(int position) {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            ((TextView) tabsContainer.getChildAt(i)).setTextColor(getResources().getColor(
                    i == position ? R.color.tab_strip_text_selected : R.color.tab_strip_text));
        }
        View tab = tabsContainer.getChildAt(position);
        if (tab != null) {
            // Scrolls so the tab's centre meets the strip's centre: left 400, width 100 and strip
            // 600 give 400 - 250 = 150. HorizontalScrollView clamps values outside its range, such
            // as a negative one for the first tab.
            smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = tabsContainer.getChildCount();
        if (count == 0) {
            return;
        }
        int height = getHeight();
        // Draws count - 1 lines, one at the right edge of every tab but the last, inset by
        // dividerPadding at the top and bottom.
        for (int i = 0; i < count - 1; i++) {
            View tab = tabsContainer.getChildAt(i);
            canvas.drawLine(tab.getRight(), dividerPadding, tab.getRight(), height - dividerPadding,
                    dividerPaint);
        }
        if (indicatorArrow != null) {
            // Math.min keeps the index inside the children if the pager's position is past the
            // last tab.
            View tab = tabsContainer.getChildAt(Math.min(currentPosition, count - 1));
            float center = (tab.getLeft() + tab.getRight()) / 2f;
            if (currentOffset > 0 && currentPosition < count - 1) {
                View next = tabsContainer.getChildAt(currentPosition + 1);
                float nextCenter = (next.getLeft() + next.getRight()) / 2f;
                // Moves the centre toward the next tab by the scroll fraction: centres 150 and 250
                // with offset 0.25 give 175.
                center += (nextCenter - center) * currentOffset;
            }
            int w = indicatorArrow.getIntrinsicWidth();
            int h = indicatorArrow.getIntrinsicHeight();
            int left = (int) (center - w / 2f);
            // The arrow sits on the bottom edge at its intrinsic size, centred on that point.
            indicatorArrow.setBounds(left, height - h, left + w, height);
            indicatorArrow.draw(canvas);
        }
    }
}
