package com.fenvelio.knowall.appstore.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.fenvelio.knowall.appstore.bean.BannerInfo;
import com.fenvelio.knowall.appstore.custom.PageIndicator;
import com.fenvelio.knowall.appstore.custom.ViewPagerScroller;
import com.fenvelio.knowall.appstore.ui.fragment.HeaderFragment;
import com.fenvelio.knowall.appstore.util.BDebug;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Looping banner pager that maps a huge virtual page range onto banners. It auto-advances one page
 * every 5 s when there are two or more banners.
 */
public class HeaderBannerFragmentAdapter extends FragmentStatePagerAdapter
        implements ViewPager.OnPageChangeListener {

    protected static final int COUNT_CHANGE_TIME = 300;
    private int loopCount;
    private List<BannerInfo> banners;
    private int midCount;
    private ViewPager mViewPager;
    private PageIndicator pageIndicator;
    private Timer timer = new Timer();
    /**
     * The timer fires on its own thread. It only posts a message, and the pager is moved on
     * mHandler's thread.
     */
    private TimerTask timerTask = new TimerTask() {

        @Override
        public void run() {
            mHandler.sendEmptyMessage(COUNT_CHANGE_TIME);
        }
    };
    private Context context;
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case COUNT_CHANGE_TIME:
                    if (banners.size() > 1) {
                        try {
                            int current = mViewPager.getCurrentItem();
                            BDebug.e("fragment", current + "");
                            if (current >= 0) {
                                // One step forward with smooth scrolling. With a count this large,
                                // no wrap is needed.
                                mViewPager.setCurrentItem(current + 1, true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    };

    public HeaderBannerFragmentAdapter(Context context, FragmentManager fm,
                                       List<BannerInfo> banners, ViewPager viewPager, PageIndicator pageIndicator) {
        super(fm);
        this.banners = banners;
        this.pageIndicator = pageIndicator;
        // Large virtual page count so the banner can loop in both directions
        this.loopCount = banners.size() * 21474836;
        this.midCount = loopCount / 2;
        mViewPager = viewPager;
        mViewPager.setOnPageChangeListener(this);
        if (banners.size() > 1) {
            // A single banner never auto-scrolls.
            timer.schedule(timerTask, 5000, 5000);
        }
        ViewPagerScroller scroller = new ViewPagerScroller(context);
        scroller.initViewPagerScroll(mViewPager);
    }

    /** Stops the auto-advance; a new adapter for the same pager must not turn it twice. */
    public void cancel() {
        timer.cancel();
    }

    @Override
    public int getCount() {
        return loopCount;
    }

    @Override
    public Fragment getItem(int position) {
        int index;
        // Below the midpoint the index counts backwards. With 3 banners, midCount-1 gives 3 - 1 =
        // 2. midCount-3 gives 3 - 0 = 3, and the final modulo turns that into 0.
        if (position < midCount) {
            index = banners.size() - Math.abs((position - midCount))
                    % banners.size();
        } else {
            index = (position - midCount);
        }
        index = index % banners.size();
        return HeaderFragment.newInstance(banners.get(index));
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        int realId;
        // midCount is size * 10737418, a multiple of the size, so position % size is the same
        // index getItem shows.
        if (position > 2) {
            realId = position % banners.size();
        } else {
            realId = position;
        }
        pageIndicator.setCurrentPage(realId);
    }
}
