/*
 * Turns home-screen JSON into banner, news and block beans, and routes a tapped item's numeric
 * attr code to the screen that shows it. The parse methods each return null when their input node
 * is empty or parsing throws, so callers get null rather than an empty list in those cases. For
 * navigation, jumpByAttr first checks the required pid or data string for the code. Player and
 * detail codes go through openAfterLoginCheck, which opens the screen directly when
 * MainApplication.isVip is set and otherwise only after the user confirms a VideoAlertHelper
 * alert. openTargetActivity then maps a second, internal code from 1 to 4 onto a concrete
 * activity.
 */
package com.lanvezo.app.fragments.home;

import android.app.Activity;
import android.content.Intent;

import com.lanvezo.app.MainApplication;
import com.lanvezo.app.activity.FilmDetailActivity;
import com.lanvezo.app.activity.SearchResultActivity;
import com.lanvezo.app.activity.WebViewActivity;
import com.lanvezo.app.activity.ZhiboDetailActivity;
import com.lanvezo.app.ad.AdMplus;
import com.lanvezo.app.ad.AdMplusParser;
import com.lanvezo.app.bean.HomeBanner;
import com.lanvezo.app.bean.HomeBlock;
import com.lanvezo.app.bean.HomeBlockContent;
import com.lanvezo.app.bean.HomeBlockData;
import com.lanvezo.app.bean.HomeNews;
import com.lanvezo.app.dialog.OkCancelListener;
import com.lanvezo.app.dialog.VideoAlertHelper;
import com.lanvezo.app.user.UserSession;
import com.lanvezo.app.panorama.VrPlayerActivity;
import com.lanvezo.app.panorama.vr.VrScreenHelper;
import com.lanvezo.app.util.ActivityRouter;
import com.lanvezo.app.util.JsonUtil;
import com.lanvezo.app.util.Logger;
import com.lanvezo.app.util.StringUtil;
import com.lanvezo.app.util.ToastUtil;
import com.lanvezo.player.PlayerActivity;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeHelper {
    /**
     * Builds one HomeBanner per array element, copying attr, uni, pid, title, url and img, and
     * attaching an ad only when "ad_mplus" is present, non-null and parses to a non-null AdMplus.
     * Jackson's findValue searches the element and its descendants, so a nested field with the
     * same name can be picked up. If any of the six fields is missing, findValue returns null and
     * the next asInt/asText call throws. The catch then logs it and the method returns null,
     * discarding every banner already built.
     */
    public static List<HomeBanner> parseBanners(JsonNode bannerNode) {
        if (JsonUtil.isNotEmpty(bannerNode)) {
            List<HomeBanner> homeBanners = new ArrayList<>();

            final String TAG = "HomeHelper";

            try {
                HomeBanner homeBanner;
                for (int i = 0; i < bannerNode.size(); i++) {
                    homeBanner = new HomeBanner();
                    // Each field is looked up again from bannerNode.get(i); the element itself is
                    // not cached.
                    homeBanner.setAttr(bannerNode.get(i).findValue("attr").asInt());
                    homeBanner.setUni(bannerNode.get(i).findValue("uni").asText());
                    homeBanner.setPid(bannerNode.get(i).findValue("pid").asText());
                    homeBanner.setTitle(bannerNode.get(i).findValue("title").asText());
                    homeBanner.setUrl(bannerNode.get(i).findValue("url").asText());
                    homeBanner.setImgUrl(bannerNode.get(i).findValue("img").asText());

                    JsonNode homeBannerAdMe = bannerNode.get(i).findValue("ad_mplus");

                    if (homeBannerAdMe != null && !homeBannerAdMe.isNull()) {
                        AdMplus adMplus = AdMplusParser.parse(homeBannerAdMe);
                        if (adMplus != null) {
                            homeBanner.setAdMplus(adMplus);
                        }
                    }

                    homeBanners.add(homeBanner);
                }

                return homeBanners;

            } catch (Exception e) {
                Logger.error(TAG, "parseBannerNode catch exception:" + e.getMessage());
            }
        }

        return null;
    }

    /**
     * 根据数据中的attr属性，跳转到对应的界面
     */
    public static void jumpByAttr(final Activity activity, int attr, final String pid, final String name, String data, final String image) {
        // Zero and negative codes are rejected here, before the switch, with their own toast;
        // codes above 14 and code 11 fall to the default branch instead.
        if (attr < 1) {
            ToastUtil.show(activity, "attr属性错误");
            return;
        }

        switch (attr) {
            case 1://单片详情页
                // Codes that need a pid (1 to 5, 10, 12, 13) toast and return when it is empty;
                // codes 6 to 9 check data instead, and 14 checks neither.
                if (StringUtil.isEmpty(pid)) {
                    ToastUtil.show(activity, "attr==1->单片->pid是空");
                    return;
                }
                // Codes 1 and 2 both pass internal code 1, so a single film and a series open the
                // same FilmDetailActivity.
                openAfterLoginCheck(activity, pid, name, image, 1);
                break;
            case 2://展示剧集详情页
                if (StringUtil.isEmpty(pid)) {
                    ToastUtil.show(activity, "attr==2->剧集->pid是空");
                    return;
                }
                openAfterLoginCheck(activity, pid, name, image, 1);
                break;
            case 3://电视直播详情页
                if (StringUtil.isEmpty(pid)) {
                    ToastUtil.show(activity, "attr==3->电视直播->pid是空");
                    return;
                }
                // The internal code passed on is not the attr: live TV becomes 2, the on-demand
                // player 3 and the live player 4, matching the cases in openTargetActivity.
                openAfterLoginCheck(activity, pid, name, image, 2);
                break;
            case 4://点播播放器
                if (StringUtil.isEmpty(pid)) {
                    ToastUtil.show(activity, "attr==4->点播播放器->pid是空");
                    return;
                }
                openAfterLoginCheck(activity, pid, name, image, 3);
                break;
            case 5://分类
                if (StringUtil.isEmpty(pid)) {
                    ToastUtil.show(activity, "attr==5->分类->pid是空");
                    return;
                }
                // The session token from UserSession is appended unencoded, as is pid, so both
                // must already be URL-safe.
                String url = "https://api.videoapp.example/video/category_go?cid=" + pid + "&token=" + UserSession.getToken();
                Intent intent = new Intent(activity, WebViewActivity.class);
                intent.putExtra("url", url);
                activity.startActivity(intent);
                break;
            case 6://内跳webview
                if (StringUtil.isEmpty(data)) {
                    ToastUtil.show(activity, "attr==6->内跳webview->url是空");
                    return;
                }
                Intent webIntent = new Intent(activity, WebViewActivity.class);
                webIntent.putExtra("url", data);
                activity.startActivity(webIntent);
                break;
            case 7://外跳
                if (StringUtil.isEmpty(data)) {
                    ToastUtil.show(activity, "attr==7->外跳浏览器->url是空");
                    return;
                }
                // Codes 7 and 9 behave identically: both hand data to the system browser through
                // ActivityRouter.
                ActivityRouter.openInBrowser(activity, data);
                break;
            case 8://搜索结果
                if (StringUtil.isEmpty(data)) {
                    ToastUtil.show(activity, "attr==8->搜索结果页->url是空");
                    return;
                }
                Intent searchIntent = new Intent(activity, SearchResultActivity.class);
                // For this code data carries the search keywords rather than a URL, even though
                // the empty-check toast mentions a url.
                searchIntent.putExtra("keywords", data);
                activity.startActivity(searchIntent);
                break;
            case 9://广告外跳浏览器
                if (StringUtil.isEmpty(data)) {
                    ToastUtil.show(activity, "attr==9->广告外跳浏览器->url是空");
                    return;
                }
                ActivityRouter.openInBrowser(activity, data);
                break;
            case 10://直播播放器
                if (StringUtil.isEmpty(pid)) {
                    ToastUtil.show(activity, "attr==10->直播播放器->pid是空");
                    return;
                }
                openAfterLoginCheck(activity, pid, name, image, 4);
                break;
            case 12://VR直播
                if (StringUtil.isEmpty(pid)) {
                    ToastUtil.show(activity, "attr==12->VR直播->pid是空");
                    return;
                }
                // VR codes skip the VIP check and launch through VrScreenHelper instead of
                // startActivity; 12 and 13 differ only in the flag extra, 1 or 2.
                Intent vrLive = new Intent(activity, VrPlayerActivity.class);
                vrLive.putExtra("vid", pid);
                vrLive.putExtra("flag", 1);
                VrScreenHelper.launchVrPlayer(vrLive, activity);
                break;
            case 13://VR点播
                if (StringUtil.isEmpty(pid)) {
                    ToastUtil.show(activity, "attr==13->VR点播->pid是空");
                    return;
                }
                Intent vrDemand = new Intent(activity, VrPlayerActivity.class);
                vrDemand.putExtra("vid", pid);
                vrDemand.putExtra("flag", 2);
                VrScreenHelper.launchVrPlayer(vrDemand, activity);
                break;
            case 14://投票页
                // Needs neither pid nor data; the page is identified only by the fixed query and
                // the current token.
                String string = "https://api.videoapp.example/html/show-party/?vote_key=tv_vote&token=" + UserSession.getToken();
                Intent voteWeb = new Intent(activity, WebViewActivity.class);
                voteWeb.putExtra("url", string);
                activity.startActivity(voteWeb);
                break;
            default:
                ToastUtil.show(activity, "没有对应的attr属性");
                break;
        }
    }

    /**
     * Returns a map whose keys are always "news1" and "news2" when the array has at least one
     * element. With one element "news2" maps to null. With three or more, only the first two are
     * read and the rest are ignored. An empty node or a thrown exception gives null rather than a
     * map.
     */
    public static Map<String, List<HomeNews>> parseNewsMap(JsonNode newsNode) {
        if (JsonUtil.isNotEmpty(newsNode)) {
            final String TAG = "HomeHelper";

            try {
                if (newsNode.size() == 1) {
                    Map<String, List<HomeNews>> map = new HashMap<>();
                    map.put("news1", parseNewsList(newsNode.get(0)));
                    map.put("news2", null);

                    return map;
                } else if (newsNode.size() > 1) {
                    Map<String, List<HomeNews>> map = new HashMap<>();
                    List<HomeNews> news1 = parseNewsList(newsNode.get(0));
                    List<HomeNews> news2 = parseNewsList(newsNode.get(1));
                    map.put("news1", news1);
                    map.put("news2", news2);
                    return map;
                }
            } catch (Exception e) {
                Logger.error(TAG, "parseBannerNode catch exception:" + e.getMessage());
            }
        }

        return null;
    }

    /**
     * Gatekeeper for detail and player screens. The alert callback captures the final parameters,
     * so the target opens later, inside onOk, not during this call. Cancelling delegates to
     * MainApplication.onVideoAlertCancel and opens nothing. Note that the argument order changes
     * from (pid, name, image) here to (pid, image, name) in openTargetActivity.
     */
    private static void openAfterLoginCheck(final Activity activity, final String pid, final String name, final String image, final int attr) {
        if (MainApplication.isVip) {
            openTargetActivity(activity, pid, image, name, attr);
        } else {
            // 未确认时先弹窗，确认后再打开
            VideoAlertHelper.showAlert(activity, new OkCancelListener() {
                @Override
                public void onOk() {
                    openTargetActivity(activity, pid, image, name, attr);
                }

                @Override
                public void onCancel() {
                    MainApplication.onVideoAlertCancel(activity);
                }
            });
        }
    }

    /**
     * Converts each block into a HomeBlock with its titles, attr, cid, pid, url, nested rows and
     * optional ad. Empty elements are skipped, so the result can be shorter than the input, and it
     * is empty but non-null when every element is skipped.
     */
    public static List<HomeBlock> parseBlocks(JsonNode blockNode) {
        if (JsonUtil.isNotEmpty(blockNode)) {
            List<HomeBlock> blocks = new ArrayList<>();
            final String TAG = "HomeHelper";

            try {
                JsonNode target;
                for (int i = 0; i < blockNode.size(); i++) {
                    target = blockNode.get(i);

                    if (JsonUtil.isEmpty(target)) continue;

                    String title = JsonUtil.getString(target, "title");
                    String title2 = JsonUtil.getString(target, "title2");
                    String cid = JsonUtil.getString(target, "cid");
                    String pid = JsonUtil.getString(target, "pid");
                    String url = JsonUtil.getString(target, "url");
                    int attr = JsonUtil.getInt(target, "attr");
                    // parseBlockDatas returns null for a missing or empty "data" node, so a block
                    // can carry a null datas list.
                    List<HomeBlockData> datas = parseBlockDatas(target.get("data"));

                    // AdMplusParser.parse is called even when "ad_mplus" is absent, in which case
                    // target.get returns null.
                    AdMplus adMplus = AdMplusParser.parse(target.get("ad_mplus"));
                    // An ad is kept only when it parsed and has a non-empty mtrs list whose first
                    // element is non-null. Otherwise the block carries no ad.
                    if (adMplus == null || adMplus.getMaterials() == null || adMplus.getMaterials().isEmpty() || adMplus.getMaterials().get(0) == null) {
                        adMplus = null;
                    }

                    HomeBlock homeBlock = new HomeBlock();
                    homeBlock.setTitle(title);
                    homeBlock.setTitle2(title2);
                    homeBlock.setAttr(attr);
                    homeBlock.setCid(cid);
                    homeBlock.setPid(pid);
                    homeBlock.setUrl(url);
                    homeBlock.setDatas(datas);
                    homeBlock.setAdMplus(adMplus);

                    blocks.add(homeBlock);
                }

                return blocks;

            } catch (Exception e) {
                Logger.error(TAG, "parseBannerNode catch exception:" + e.getMessage());
            }
        }

        return null;
    }

    /**
     * Maps the internal code to an activity and its extras. FilmDetailActivity gets vid, image and
     * name. ZhiboDetailActivity gets only the id, under the key tid. PlayerActivity gets pid plus
     * flag 1 for code 3 or flag 2 for code 4. Any other code matches no case, so nothing is
     * started.
     */
    private static void openTargetActivity(Activity activity, String pid, String image, String name, int attr) {
        Intent intent;
        switch (attr) {
            case 1:
                intent = new Intent(activity, FilmDetailActivity.class);
                intent.putExtra("vid", pid);
                intent.putExtra("image", image);
                intent.putExtra("name", name);
                activity.startActivity(intent);
                break;
            case 2:
                intent = new Intent(activity, ZhiboDetailActivity.class);
                intent.putExtra("tid", pid);
                activity.startActivity(intent);
                break;
            case 3:
                intent = new Intent(activity, PlayerActivity.class);
                intent.putExtra("pid", pid);
                intent.putExtra("flag", 1);

                activity.startActivity(intent);
                break;
            case 4:
                intent = new Intent(activity, PlayerActivity.class);
                intent.putExtra("pid", pid);
                intent.putExtra("flag", 2);

                activity.startActivity(intent);
                break;
        }
    }

    /**
     * Builds HomeNews items from one column of the news array, skipping empty entries. It has no
     * try/catch of its own, so any exception reaches parseNewsMap's handler, which then returns
     * null for both columns.
     */
    private static List<HomeNews> parseNewsList(JsonNode newsNodeCell) {
        if (JsonUtil.isNotEmpty(newsNodeCell)) {
            List<HomeNews> homeNewses = new ArrayList<>();

            for (int i = 0; i < newsNodeCell.size(); i++) {
                JsonNode newsNode = newsNodeCell.get(i);

                if (JsonUtil.isEmpty(newsNode)) continue;

                String title = JsonUtil.getString(newsNode, "title");
                String pid = JsonUtil.getString(newsNode, "pid");
                String url = JsonUtil.getString(newsNode, "url");
                int attr = JsonUtil.getInt(newsNode, "attr");

                HomeNews homeNews = new HomeNews();
                homeNews.setTitle(title);
                homeNews.setAttr(attr);
                homeNews.setPid(pid);
                homeNews.setUrl(url);

                homeNewses.add(homeNews);
            }

            return homeNewses;
        }

        return null;
    }

    /**
     * Keeps a row group only if "rows" is 1, 2 or 3 and exactly matches the number of contents
     * that survive parsing. For example, rows 2 with three non-empty contents is dropped. So is
     * rows 2 with two contents where one is empty, because the empty one is skipped and the count
     * becomes 1. Rows 3 with three valid contents is kept.
     */
    private static List<HomeBlockData> parseBlockDatas(JsonNode dataNode) {
        if (JsonUtil.isNotEmpty(dataNode)) {
            List<HomeBlockData> datas = new ArrayList<>();

            for (int i = 0; i < dataNode.size(); i++) {
                JsonNode target = dataNode.get(i);

                if (JsonUtil.isEmpty(target)) continue;

                int rows = JsonUtil.getInt(target, "rows");
                if (rows == 1 || rows == 2 || rows == 3) {
                    List<HomeBlockContent> contents = parseBlockContents(target.get("content"));
                    // The contents.size() >= 1 test is already implied by rows being 1 to 3 and
                    // equal to the size.
                    if (contents != null && contents.size() >= 1 && rows == contents.size()) {
                        HomeBlockData homeBlockData = new HomeBlockData();
                        homeBlockData.setRows(rows);
                        homeBlockData.setContents(contents);
                        datas.add(homeBlockData);
                    }
                }
            }

            return datas;
        }

        return null;
    }

    /**
     * Produces one HomeBlockContent per non-empty element, so its size can be smaller than the
     * JSON array. That is the count parseBlockDatas compares against rows.
     */
    private static List<HomeBlockContent> parseBlockContents(JsonNode contentNode) {
        if (JsonUtil.isNotEmpty(contentNode)) {
            List<HomeBlockContent> contents = new ArrayList<>();

            for (int i = 0; i < contentNode.size(); i++) {
                JsonNode target = contentNode.get(i);

                if (JsonUtil.isEmpty(target)) continue;

                String title = JsonUtil.getString(target, "title");
                String title2 = JsonUtil.getString(target, "title2");
                String img = JsonUtil.getString(target, "img");
                String pid = JsonUtil.getString(target, "pid");
                String url = JsonUtil.getString(target, "url");
                int attr = JsonUtil.getInt(target, "attr");

                HomeBlockContent homeBlockContent = new HomeBlockContent();
                homeBlockContent.setTitle(title);
                homeBlockContent.setTitle2(title2);
                homeBlockContent.setImg(img);
                homeBlockContent.setAttr(attr);
                homeBlockContent.setPid(pid);
                homeBlockContent.setUrl(url);

                contents.add(homeBlockContent);
            }

            return contents;
        }

        return null;
    }
}
