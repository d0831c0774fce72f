/*
 * Shows a home screen as an expandable list whose headers are an auto-turning image banner and,
 * optionally, a two-slot rotating news strip, and whose groups are content blocks. onCreateView
 * builds the views once. loadData fetches the home data in an AsyncTask, and bindData parses the
 * JSON into a Home object that showContent turns into headers, a footer and adapter blocks. A
 * Timer posts a message every three seconds to a handler that calls rotateNews, which advances
 * each slot's index and redraws it. Pull-to-refresh reloads the last channel, and onPause/onResume
 * stop and restart the banner turning and the news timer.
 */
package com.lanvezo.app.fragments.home;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanvezo.app.R;
import com.lanvezo.app.adapter.HomeAdapter2;
import com.lanvezo.app.ad.AdMplus;
import com.lanvezo.app.ad.AdMplusParser;
import com.lanvezo.app.ad.AdUrlReportThread;
import com.lanvezo.app.ad.AdMaterial;
import com.lanvezo.app.bean.Home;
import com.lanvezo.app.bean.HomeBanner;
import com.lanvezo.app.bean.HomeBlock;
import com.lanvezo.app.bean.HomeNews;
import com.lanvezo.app.bean.TaskResult;
import com.lanvezo.app.dialog.LoadingDialogHelper;
import com.lanvezo.app.request.HomeTaskRequest;
import com.lanvezo.app.task.TaskExecutor;
import com.lanvezo.app.util.NetworkUtil;
import com.lanvezo.app.util.ScreenUtil;
import com.lanvezo.app.util.StringUtil;
import com.lanvezo.app.view.AutoTextView;
import com.lanvezo.app.view.BannerHolderView;
import com.lanvezo.app.view.CustomExpandableListView;
import com.lanvezo.app.view.CustomListViewListener;
import com.lanvezo.player.WeakActivityHandler;
import com.bigkoo.convenientbanner.CBPageSelectedListener;
import com.bigkoo.convenientbanner.CBViewHolderCreator;
import com.bigkoo.convenientbanner.ConvenientBanner;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class HomeFragment extends Fragment implements CustomListViewListener {
    // 用于定时器下轮播新闻
    private static int newsMessage = 1;
    /**
     * Last successfully parsed data, read by the listeners, rotateNews and showContent; bindData
     * replaces it only when at least one of banners, blocks or news is present.
     */
    public Home home;
    public int viewMode = 1;
    private Activity activity;
    private View rootView;
    private View netErrorView;
    // 主要视图
    private CustomExpandableListView listView;
    private HomeAdapter2 adapter;
    private View footerView;
    // 用于新闻轮播的视图（header的一部分）
    private View newsHeaderView;
    private RelativeLayout news1Layout, news2Layout;
    private ImageView news1Image, news2Image, news1Tip, news2Tip;
    private AutoTextView news1Text, news2Text;
    // 用于图片轮播
    private ConvenientBanner banner;
    /**
     * Channel from the latest loadData call, reused when the user pulls to refresh.
     */
    private int channel;
    private Timer newsTimer;
    /**
     * Milliseconds between banner pages, used both for the first start in showBanners and for the
     * restart in onResume.
     */
    private final long bannerInterval = 5000;
    /**
     * Set in onPause from banner.isTurning, so onResume restarts turning only if it was running,
     * for example not after showBanners(null) stopped it.
     */
    private boolean bannerWasTurning = false;
    /**
     * 下面是为了单独定制过滤某些Blocks的标记变量
     */
    private boolean filterEnabled = true;
    /**
     * Position of the item shown in each news slot; rotateNews advances them, they survive
     * reloads, and they wrap to 0 once they reach the current list's size.
     */
    private int news1Index = 0, news2Index = 0;
    /**
     * Set when onPause stops a running news timer, telling onResume to start it again.
     */
    private boolean newsTimerPaused = false;
    /**
     * 下面是对新闻的栏目点击事件
     */
    private View.OnClickListener newsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            List<Object> args = new ArrayList<>();
            args.add(v);
            MobileDispatcher.monitorListener(args, "com/lanvezo/app/fragments/home/HomeFragment$1", "onClick",
                    "onClick(Landroid/view/View;)V");
            HomeNews news = null;
            try {
                // A tag that is not a HomeNews makes the cast throw; the exception is printed and
                // news stays null.
                news = (HomeNews) v.getTag();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 跳转
            HomeHelper.jumpByAttr(activity, news.getAttr(), news.getPid(), news.getTitle(), news.getUrl(), null);
        }
    };
    /**
     * 下面是对新闻的定时轮播
     */
    private final Handler newsHandler = new HomeFragmentHandler(this);
    /**
     * Runs on each banner page change with the page index: it shows that banner's title, or for an
     * ad banner the first material's text (blank when there is none), and reports ad impressions.
     */
    private CBPageSelectedListener pageSelectedListener = new CBPageSelectedListener() {
        @Override
        public void onPageSelected(int index) {
            // 更新对应的标题
            if (home != null) {
                List<HomeBanner> banners = home.getBanners();
                // An index past the list, e.g. 3 when there are two banners, takes the else branch
                // and clears the caption.
                if (banners != null && banners.size() >= 1 && index < banners.size()) {
                    HomeBanner selectedBanner = banners.get(index);
                    banner.setBannerInfoText(selectedBanner.getTitle());
                    // 判断是否ad
                    if (selectedBanner.isAdBanner() && selectedBanner.getAdMplus() != null) {
                        // 更新Text
                        banner.setBannerInfoText("");
                        AdMplus mplus = selectedBanner.getAdMplus();
                        if (mplus.getMaterials() != null && mplus.getMaterials().size() > 0) {
                            AdMaterial mtr = mplus.getMaterials().get(0);
                            if (!StringUtil.isEmpty(mtr.getText())) {
                                banner.setBannerInfoText(mtr.getText());
                            }
                        }
                        // 进行汇报
                        List<String> urls = AdMplusParser.getImpressionUrls(selectedBanner.getAdMplus());
                        // A new AdUrlReportThread is started each time an ad page is selected, so
                        // an ad shown twice is reported twice; nothing is sent when the URL list
                        // is null or the network is unavailable.
                        if (urls != null && NetworkUtil.isNetworkAvailable(activity)) {
                            AdUrlReportThread reportThread = new AdUrlReportThread(urls, null);
                            reportThread.start();
                        }
                    }
                } else {
                    banner.setBannerInfoText("");
                }
            }
        }
    };
    /**
     * 下面是对Banner点击监听
     */
    private BannerHolderView.OnBannerClickListener bannerClickListener = new BannerHolderView.OnBannerClickListener() {
        // Maps a tapped banner index into home's banner list; an out-of-range index throws, is
        // caught, and leaves hb null so the tap does nothing. Unlike news clicks, the image URL is
        // passed on too.
        @Override
        public void onBannerClick(int index) {
            if (home == null || home.getBanners() == null) {
                return;
            }
            // 获取对应的banner
            HomeBanner hb = null;
            try {
                hb = home.getBanners().get(index);
            } catch (Exception e) {
                System.err.println(e.getMessage());
            }
            // 实现跳转
            if (hb != null) {
                HomeHelper.jumpByAttr(activity, hb.getAttr(), hb.getPid(), hb.getTitle(), hb.getUrl(), hb.getImgUrl());
            }
        }
    };
    /**
     * 下面是创建Banner的Holder
     */
    private CBViewHolderCreator<BannerHolderView> holderCreator = new CBViewHolderCreator<BannerHolderView>() {
        // Gives the banner library a new BannerHolderView for each page, each one wired to
        // bannerClickListener.
        @Override
        public BannerHolderView createHolder() {
            return createBannerHolder();
        }

        public BannerHolderView createBannerHolder() {
            BannerHolderView b = new BannerHolderView(activity);
            b.setOnBannerClickListener(bannerClickListener);
            return b;
        }
    };

    /**
     * 初始化界面
     *
     * @param inflater
     * @param container
     */
    private void initView(LayoutInflater inflater, ViewGroup container) {
        // Runs once per fragment because onCreateView checks rootView; the banner, footer and news
        // header are built here but are attached to the list only by showContent.
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        // 错误消息框
        netErrorView = rootView.findViewById(R.id.common_net_cannot_use);
        netErrorView.setVisibility(View.GONE);
        // Listview
        listView = rootView.findViewById(R.id.listview1);
        // The fragment itself receives refresh and scroll callbacks through
        // CustomListViewListener.
        listView.setListener(this);
        // 适配器
        adapter = new HomeAdapter2(activity);
        listView.setAdapter(adapter);
        // Footer
        footerView = LayoutInflater.from(activity).inflate(R.layout.common_listview_footer, null);
        // HeaderView的News
        newsHeaderView = LayoutInflater.from(activity).inflate(R.layout.home_header_news2, null);
        // 初始化Banner
        initBanner();
        // 初始化News
        initNewsViews();
    }

    /**
     * 在后台程序请求提交到服务器后，返回用以显示的数据
     *
     * @param content
     */
    private void bindData(JsonNode content) {
        // 关闭刷新框
        listView.doneRefresh();
        // 取消默认的等待框
        LoadingDialogHelper.dismissLoading();
        // 设置网络错误提示视图
        netErrorView.setVisibility(View.VISIBLE);
        // 解析并设计显示
        if (content != null) {
            // The error view was just made visible, and only showContent hides it again. So a null
            // content, or a response with no banners, blocks or news, leaves the error showing
            // over the previous data.
            List<HomeBlock> blocks = HomeHelper.parseBlocks(content.get("block"));
            List<HomeBanner> banners = HomeHelper.parseBanners(content.get("banner"));
            Map<String, List<HomeNews>> newsMap = HomeHelper.parseNewsMap(content.get("news"));
            // Empty lists become null because showContent checks only for null before adding the
            // matching header or footer.
            if (blocks != null && blocks.size() < 1) {
                blocks = null;
            }
            if (banners != null && banners.size() < 1) {
                banners = null;
            }
            // Only one part has to be present. The news map is not emptied the way the lists are,
            // so even an empty map is enough to build a new Home.
            if (newsMap != null || blocks != null || banners != null) {
                Home h = new Home();
                h.setBanners(banners);
                h.setBlocks(blocks);
                h.setNewsMap(newsMap);
                home = h;
                showContent();
            }
        }
    }

    /**
     * Given null or an empty list, the banner stops turning and gets no pages. Otherwise it loads
     * the pages, shows the first title at once (pageSelectedListener updates it afterwards) and
     * turns every bannerInterval ms.
     */
    private void showBanners(List<HomeBanner> banners) {
        // 轮播条
        if (banners == null || banners.size() < 1) {
            banner.stopTurning();
            banner.setBannerInfoText("");
            banner.setPages(holderCreator, null, pageSelectedListener);
        } else {
            banner.setPages(holderCreator, banners, pageSelectedListener);
            banner.setBannerInfoText(banners.get(0).getTitle());
            banner.startTurning(bannerInterval);
        }
    }

    /**
     * Draws one news item into the slot named by key, "news1" or "news2", at that slot's current
     * index; any other key does nothing.
     */
    private void showNews(List<HomeNews> newses, String key) {
        // 定位
        int index = 0;
        RelativeLayout divLayout = null;
        AutoTextView autoText = null;
        ImageView vedioTip = null;
        if (key.equals("news1")) {
            divLayout = news1Layout;
            index = news1Index;
            autoText = news1Text;
            vedioTip = news1Tip;
        } else if (key.equals("news2")) {
            divLayout = news2Layout;
            index = news2Index;
            autoText = news2Text;
            vedioTip = news2Tip;
        } else {
            return;
        }

        // 显示一个新闻
        HomeNews news = null;
        try {
            // An index past the end of the list throws, is printed, and leaves the slot unchanged.
            news = newses.get(index);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (news == null) {
            return;
        }
        // 显示标题
        autoText.previous();
        // The AutoTextView gets the title after previous(); a null title becomes empty text.
        autoText.setText(news.getTitle() == null ? "" : news.getTitle());
        // 视频箭头样式
        if (news.getAttr() > 4 && news.getAttr() < 10) {
            // An attr from 5 to 9 gets the arrow icon; any other value, such as 4 or 10, gets
            // vedio_tip.
            vedioTip.setImageResource(R.drawable.arrow);
        } else {
            vedioTip.setImageResource(R.drawable.vedio_tip);
        }
        // 设置tag提供点击
        divLayout.setTag(news);
        // The tag is replaced on every rotation, so a click opens whichever item is shown at that
        // moment.
        divLayout.setOnClickListener(newsClickListener);
    }

    /**
     * 下面是为了单独定制过滤某些Blocks的函数
     */
    private List<HomeBlock> filterBlocks(List<HomeBlock> allBlocks) {
        // A null list is returned as it is; otherwise a new list keeps only the blocks whose
        // titles match one of the kept keywords, in input order.
        List<HomeBlock> filterBlocks = allBlocks;
        if (allBlocks != null) {
            List<HomeBlock> myBlocks = new ArrayList<>();
            // 需要过滤
            for (HomeBlock hb : allBlocks) {
                // Branches are tried from top to bottom and the first match decides. The first
                // branch and the 看看新闻/第一财经 branch drop the block, the others keep it, and a block
                // with an empty or unmatched title is dropped. A title holding both 娱乐 and 看看新闻 is
                // kept, because 娱乐 is tested first.
                if (!TextUtils.isEmpty(hb.getTitle())
                        && hb.getTitle().toLowerCase().contains("BesTV Live".toLowerCase())) {
                    continue;
                } else if (!TextUtils.isEmpty(hb.getTitle()) && hb.getTitle().contains("高清影院")) {
                    myBlocks.add(hb);
                } else if (!TextUtils.isEmpty(hb.getTitle()) && hb.getTitle().contains("明珠剧场")) {
                    myBlocks.add(hb);
                } else if (!TextUtils.isEmpty(hb.getTitle()) && hb.getTitle().contains("娱乐")) {
                    myBlocks.add(hb);
                } else if (!TextUtils.isEmpty(hb.getTitle()) && hb.getTitle().contains("柯南")) {
                    myBlocks.add(hb);
                } else if (!TextUtils.isEmpty(hb.getTitle()) && hb.getTitle().contains("口袋")) {
                    myBlocks.add(hb);
                } else if (!TextUtils.isEmpty(hb.getTitle()) && hb.getTitle().contains("游戏竞技")) {
                    myBlocks.add(hb);
                } else if (!TextUtils.isEmpty(hb.getTitle()) && hb.getTitle().contains("时尚生活")) {
                    myBlocks.add(hb);
                } else if (!TextUtils.isEmpty(hb.getTitle()) && hb.getTitle().contains("院线快报")) {
                    // For a 院线快报 match, a copy is added whose title is exactly 院线快报, so any extra
                    // words around it are dropped; the other listed fields are taken from the
                    // source block.
                    HomeBlock hb2 = new HomeBlock();
                    hb2.setTitle("院线快报");
                    hb2.setAdMplus(hb.getAdMplus());
                    hb2.setAttr(hb.getAttr());
                    hb2.setCid(hb.getCid());
                    hb2.setDatas(hb.getDatas());
                    hb2.setPid(hb.getPid());
                    hb2.setTitle2(hb.getTitle2());
                    hb2.setUrl(hb.getUrl());
                    myBlocks.add(hb2);
                } else if (!TextUtils.isEmpty(hb.getTitle()) && hb.getTitle().contains("院线首映")) {
                    myBlocks.add(hb);
                } else if (!TextUtils.isEmpty(hb.getTitle()) && hb.getTitle().contains("热辣综艺")) {
                    myBlocks.add(hb);
                } else if (!TextUtils.isEmpty(hb.getTitle()) && hb.getTitle().contains("新剧跟播")) {
                    myBlocks.add(hb);
                } else if (!TextUtils.isEmpty(hb.getTitle())
                        && hb.getTitle().toLowerCase().contains("MBC".toLowerCase()) && hb.getTitle().contains("韩剧")) {
                    myBlocks.add(hb);
                } else if (!TextUtils.isEmpty(hb.getTitle()) && hb.getTitle().contains("娱闻")) {
                    myBlocks.add(hb);
                } else if ((!TextUtils.isEmpty(hb.getTitle()) && hb.getTitle().contains("看看新闻"))
                        || (!TextUtils.isEmpty(hb.getTitle()) && hb.getTitle().contains("第一财经"))) {
                    // 跳过
                } else if (!TextUtils.isEmpty(hb.getTitle()) && hb.getTitle().contains("游戏风云")) {
                    myBlocks.add(hb);
                } else if (!TextUtils.isEmpty(hb.getTitle()) && hb.getTitle().contains("动漫天地")) {
                    myBlocks.add(hb);
                } else if (!TextUtils.isEmpty(hb.getTitle()) && hb.getTitle().contains("纪实解密")) {
                    myBlocks.add(hb);
                } else if (!TextUtils.isEmpty(hb.getTitle()) && hb.getTitle().contains("蒂姆邓肯")) {
                    myBlocks.add(hb);
                } else if (!TextUtils.isEmpty(hb.getTitle()) && hb.getTitle().contains("登巴巴")) {
                    myBlocks.add(hb);
                }
            }
            filterBlocks = myBlocks;
        }
        return filterBlocks;
    }

    /**
     * Both slots use the same layout, so the same ids are looked up inside each slot's own layout.
     * The defaults show fixed images, a loading message and the arrow icon until news arrives.
     */
    private void initNewsViews() {
        // 两个View
        news1Layout = newsHeaderView.findViewById(R.id.news1);
        news2Layout = newsHeaderView.findViewById(R.id.news2);
        // 图片
        news1Image = news1Layout.findViewById(R.id.image_news);
        news2Image = news2Layout.findViewById(R.id.image_news);
        // 标题
        news1Text = news1Layout.findViewById(R.id.autotextview_news);
        news2Text = news2Layout.findViewById(R.id.autotextview_news);
        // 视频
        news1Tip = news1Layout.findViewById(R.id.image_news_tip);
        news2Tip = news2Layout.findViewById(R.id.image_news_tip);
        // 设置默认值
        // 图片
        news1Image.setImageResource(R.drawable.news1);
        news2Image.setImageResource(R.drawable.news2);
        // 标题
        news1Text.previous();
        news2Text.previous();
        news1Text.setText(getResources().getString(R.string.loading_news));
        news2Text.setText(getResources().getString(R.string.loading_news));
        // 视频
        news1Tip.setImageResource(R.drawable.arrow);
        news2Tip.setImageResource(R.drawable.arrow);
    }

    /**
     * Each slot is advanced before it is drawn, so for a three-item list successive ticks show
     * indexes 1, 2, 0, 1; a missing or empty list leaves its slot untouched.
     */
    private void rotateNews() {
        if (home != null) {
            // 下面更新新闻
            Map<String, List<HomeNews>> newsMap = home.getNewsMap();
            if (newsMap != null && newsMap.size() >= 1) {
                List<HomeNews> list1 = newsMap.get("news1");
                List<HomeNews> list2 = newsMap.get("news2");
                // 更新下
                if (list1 != null && list1.size() > 0) {
                    news1Index += 1;
                    if (news1Index >= list1.size()) {
                        news1Index = 0;
                    }
                    // 更新
                    showNews(list1, "news1");
                }
                if (list2 != null && list2.size() > 0) {
                    news2Index += 1;
                    if (news2Index >= list2.size()) {
                        news2Index = 0;
                    }
                    // 更新
                    showNews(list2, "news2");
                }
            }
        }
    }

    /**
     * Stopping first keeps at most one timer alive. The TimerTask runs on the Timer's own thread,
     * so it only posts a message and rotateNews runs through newsHandler; the first tick comes
     * after 1000 ms, then one every 3000 ms.
     */
    private void startNewsTimer() {
        stopNewsTimer();
        // 定时
        newsTimer = new Timer();
        newsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                newsHandler.sendEmptyMessage(newsMessage);
            }
        }, 1000, 3000);
    }

    /**
     * 下面是停止定时器
     */
    private void stopNewsTimer() {
        // Also drops queued rotation messages, so none arrive after the timer is cancelled.
        newsHandler.removeCallbacksAndMessages(null);
        if (newsTimer != null) {
            newsTimer.cancel();
            newsTimer = null;
        }
    }

    /**
     * 下面是初始化轮播Banner
     */
    private void initBanner() {
        // 初始化Banner
        int screenWidth = ScreenUtil.getScreenWidth(activity);
        // The banner is as wide as the screen and half as tall, e.g. a 1080 px width gives 540 px.
        // AbsListView params are used because the banner becomes a list header.
        AbsListView.LayoutParams actual = new AbsListView.LayoutParams(screenWidth, screenWidth * 1 / 2);
        banner = new ConvenientBanner<HomeBanner>(activity);
        banner.setBackgroundResource(R.drawable.banner_default);
        banner.setLayoutParams(actual);
        banner.setPageIndicator(new int[]{R.drawable.banner_indicator_unfocused,
                R.drawable.banner_indicator_focused}, pageSelectedListener);
        banner.setPageTransformer(ConvenientBanner.Transformer.DefaultTransformer);// 设置特效
        // 默认显示
        showBanners(null);
    }

    /**
     * 下面是显示部分内容
     */
    private void showContent() {
        // Headers and the footer are removed first so that repeated refreshes do not stack copies;
        // each is then re-added only if its part is present.
        if (home != null) {
            // 移除掉
            listView.removeHeaderView(banner);
            listView.removeHeaderView(newsHeaderView);
            listView.removeFooterView(footerView);
            // 设置错误消息隐藏
            netErrorView.setVisibility(View.GONE);
            // 轮播变更
            showBanners(null);
            // 轮播条可用则添加到listview
            if (home.getBanners() != null) {
                // The showBanners(null) call just before this clears the old pages and stops
                // turning before the new list is loaded.
                listView.addHeaderView(banner);
                showBanners(home.getBanners());
            }
            // 关闭定时器
            stopNewsTimer();
            // 新闻可用则添加到listview
            if (!filterEnabled && home.getNewsMap() != null) {
                // Reached only when filterEnabled is false.
                listView.addHeaderView(newsHeaderView);
                startNewsTimer();
            }
            // 添加footer和blocks
            if (home.getBlocks() != null) {
                // The footer appears only when there are blocks.
                listView.addFooterView(footerView);
                // 适配器，判断是否需要过滤
                if (!filterEnabled) {
                    adapter.setBlocks(home.getBlocks());
                } else {
                    adapter.setBlocks(filterBlocks(home.getBlocks()));
                }
                // Group
                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    // Groups are counted from the adapter after filtering, so every remaining
                    // block is expanded and filtered-out blocks have no group at all.
                    listView.expandGroup(i);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // activity is refreshed on every call, while the view tree from the first call is kept and
        // returned again.
        activity = getActivity();
        if (rootView == null) {
            initView(inflater, container);
        }
        return rootView;
    }

    @Override
    public void onPause() {
        // Records whether the banner was turning before stopping it, so onResume restarts only
        // what was running.
        bannerWasTurning = banner.isTurning();
        banner.stopTurning();
        // The timer flag is set only if a timer existed.
        if (newsTimer != null) {
            newsTimerPaused = true;
            stopNewsTimer();
        }
        super.onPause();
    }

    /**
     * Stores the channel for later refreshes and runs a HomeTaskRequest in an AsyncTask. The
     * loading dialog appears in onPreExecute and is dismissed in bindData. The channel is only
     * stored here; it is not passed to the request.
     */
    public void loadData(final int channel2) {
        channel = channel2;
        // 数据
        new AsyncTask() {
            private TaskResult taskResult;

            protected String runTask(String... params) {
                HomeTaskRequest request = new HomeTaskRequest(activity);
                // A new TaskResult is created on the background thread for each load, in this
                // load's own field, which onPostExecute reads when it handles the result.
                taskResult = new TaskResult();
                // The string that TaskExecutor returns becomes the result handed to onPostExecute.
                return TaskExecutor.execute(activity, request, taskResult);
            }

            protected void onTaskResult(String result) {
                // result
                TaskExecutor.handleResult(activity, result, taskResult, new TaskExecutor.ResultCallback() {
                    @Override
                    public void dealDataAfterTaskFinished(JsonNode content, JsonNode fullNode) {
                        bindData(content);
                    }
                });
            }

            @Override
            protected Object doInBackground(Object[] params) {
                // The raw AsyncTask methods cast their arguments to String and delegate to runTask
                // and onTaskResult.
                return runTask((String[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onTaskResult((String) result);
            }

            @Override
            protected void onPreExecute() {
                LoadingDialogHelper.showLoading(activity, false);
            }
        }.execute(new String[0]);
    }

    @Override
    public boolean canLoadMore() {
        // Paging is off, so the list offers only pull-to-refresh.
        return false;
    }

    @Override
    public boolean onRefreshOrMore(AbsListView view, boolean isRefresh) {
        // Only a refresh reloads, using the channel from the last loadData; false is returned in
        // both cases.
        if (isRefresh) {
            loadData(channel);
        }
        return false;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Static, so it holds no implicit reference to the fragment; when getOwner returns null the
     * message is ignored.
     */
    private static class HomeFragmentHandler extends WeakActivityHandler<HomeFragment> {

        public HomeFragmentHandler(HomeFragment fragment) {
            super(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            HomeFragment homeFragment = getOwner();
            if (homeFragment != null) {
                // 下面是对热点新闻的轮播
                if (msg.what == newsMessage) {
                    homeFragment.rotateNews();
                }
            }
        }
    }

    @Override
    public void onResume() {
        // Restarts banner turning only if onPause saw it turning.
        if (bannerWasTurning) {
            banner.startTurning(bannerInterval);
        }
        if (newsTimerPaused) {
            // Restarts the timer, which again waits 1000 ms before its first rotation.
            startNewsTimer();
        }
        super.onResume();
    }
}
