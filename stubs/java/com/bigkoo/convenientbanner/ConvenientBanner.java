/*
 * Stand-in for the ConvenientBanner library's banner view (small working replacement): a ViewPager of one page
 * per item (built by the holder creator), a row of indicator dots (focused drawable on the current page), a
 * text line over the bottom, and auto turning to the next page (wrapping) every given interval on the main
 * looper, held while a finger is down. Views are built in code.
 */
package com.bigkoo.convenientbanner;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ConvenientBanner<T> extends FrameLayout {

    public enum Transformer {
        DefaultTransformer
    }

    private final ViewPager pager;
    private final LinearLayout dots;
    private final TextView infoText;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<T> items = new ArrayList<T>();
    private CBViewHolderCreator<? extends Holder<T>> creator;
    private CBPageSelectedListener pageListener;
    private int[] indicatorRes;
    private boolean turning;
    private long interval;

    private final Runnable turn = new Runnable() {
        @Override
        public void run() {
            if (!turning) {
                return;
            }
            if (items.size() > 1) {
                // The pages are exactly the items, so turning from the last page scrolls back
                // across every page to the first, and a swipe stops at either end; the library's
                // looping pager lets pages continue around both ways by default.
                pager.setCurrentItem((pager.getCurrentItem() + 1) % items.size(), true);
            }
            handler.postDelayed(this, interval);
        }
    };

    public ConvenientBanner(Context context) {
        super(context);
        pager = new ViewPager(context);
        pager.setAdapter(new Pages());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showDots();
                if (pageListener != null) {
                    pageListener.onPageSelected(position);
                }
            }
        });
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        int pad = dp(8);
        infoText = new TextView(context);
        infoText.setTextColor(Color.WHITE);
        infoText.setBackgroundColor(0x66000000);
        infoText.setSingleLine(true);
        infoText.setPadding(pad, pad / 2, dp(64), pad / 2);
        infoText.setVisibility(GONE);
        addView(infoText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        dots = new LinearLayout(context);
        dots.setOrientation(LinearLayout.HORIZONTAL);
        dots.setPadding(pad, pad, pad, pad);
        addView(dots, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
    }

    public void setPageIndicator(int[] unfocusedAndFocused, CBPageSelectedListener listener) {
        indicatorRes = unfocusedAndFocused;
        pageListener = listener;
        showDots();
    }

    /**
     * The argument is ignored and any transformer is cleared.
     */
    public void setPageTransformer(Transformer transformer) {
        // DefaultTransformer is the plain slide of the ViewPager.
        pager.setPageTransformer(false, null);
    }

    public void setPages(CBViewHolderCreator<? extends Holder<T>> holderCreator, List<T> data, CBPageSelectedListener listener) {
        creator = holderCreator;
        pageListener = listener;
        items.clear();
        if (data != null) {
            items.addAll(data);
        }
        pager.getAdapter().notifyDataSetChanged();
        pager.setCurrentItem(0, false);
        showDots();
    }

    public void setBannerInfoText(String text) {
        infoText.setText(text);
        infoText.setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
    }

    public void startTurning(long ms) {
        interval = ms;
        turning = true;
        handler.removeCallbacks(turn);
        handler.postDelayed(turn, interval);
    }

    public void stopTurning() {
        turning = false;
        handler.removeCallbacks(turn);
    }

    public boolean isTurning() {
        return turning;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (turning) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                handler.removeCallbacks(turn);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                handler.removeCallbacks(turn);
                handler.postDelayed(turn, interval);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private void showDots() {
        dots.removeAllViews();
        if (indicatorRes == null || indicatorRes.length < 2 || items.size() < 2) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            ImageView dot = new ImageView(getContext());
            dot.setImageResource(indicatorRes[i == pager.getCurrentItem() ? 1 : 0]);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = dp(4);
            dots.addView(dot, lp);
        }
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private class Pages extends PagerAdapter {
        @Override
        public int getCount() {
            return creator == null ? 0 : items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Holder<T> holder = creator.createHolder();
            View view = holder.createView(getContext());
            holder.UpdateUI(getContext(), position, items.get(position));
            container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
