/*
 * Tests of the home screen against the stub server's home data, run on a tall screen so the block
 * rows are laid out at once. Helpers walk the expandable list's laid-out children to read block
 * headers, find the carousel, turn it to a page and tap it, or tap a view beside a text. opened
 * runs a tap and formats the intent it started. Tests that change the server's JSON restore it in
 * finally blocks. Ad impressions are checked only past a mark taken before the screen opens, so
 * hits from before the test do not count.
 */
package com.lanvezo.app.home;

import static com.lanvezo.testing.Network.network;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanvezo.app.R;
import com.lanvezo.app.activity.HomeActivity;
import com.lanvezo.app.user.UserSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import cn.pedant.SweetAlert.SweetAlertDialog;

/** Home: the carousel and blocks, opening content by attr, the subscription reminder. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2400dp")
public class HomeTest extends HomeTestBase {

    private static ExpandableListView list(Activity home) {
        return home.findViewById(R.id.listview1);
    }

    private static HomeActivity loaded() {
        HomeActivity home = start(HomeActivity.class);
        // A group count above zero means the home answer has been bound; the extra 100 ms lets
        // work posted to the main thread run before rows are read.
        until("the home blocks", () -> list(home).getExpandableListAdapter().getGroupCount() > 0);
        idle(100);
        return home;
    }

    /** The views with the id in the list's rows. */
    private static List<View> inRows(Activity home, int id) {
        List<View> found = new ArrayList<>();
        // Only children currently laid out are searched, not the adapter's full data.
        for (int i = 0; i < list(home).getChildCount(); i++) {
            View v = list(home).getChildAt(i).findViewById(id);
            if (v != null) {
                found.add(v);
            }
        }
        return found;
    }

    /** The block headers: their titles, "[picture]" where a header picture replaces the title. */
    private static String groups(Activity home) {
        return inRows(home, R.id.textview_group_title).stream()
                .map(t -> t.isShown() ? ((TextView) t).getText() : "[picture]").collect(Collectors.joining(" "));
    }

    private static ConvenientBanner<?> banner(Activity home) {
        for (int i = 0; i < list(home).getChildCount(); i++) {
            // The carousel is itself one of the list's children; null when no child is one, which
            // is how a hidden carousel is detected.
            if (list(home).getChildAt(i) instanceof ConvenientBanner) {
                return (ConvenientBanner<?>) list(home).getChildAt(i);
            }
        }
        return null;
    }

    /** Turns the carousel to the page and taps it. */
    private static void tapBanner(Activity home, int page) {
        // The carousel's first child is taken to be its ViewPager.
        ViewPager pager = (ViewPager) banner(home).getChildAt(0);
        // No smooth scroll, so the page is current at once; the idle lets the pager lay out its
        // pages.
        pager.setCurrentItem(page, false);
        idle(100);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The current page is the child whose left edge sits at the pager's scroll offset;
            // e.g. with 1080-pixel pages, scrollX 2160 matches the child whose left is 2160.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                pager.getChildAt(i).performClick();
                return;
            }
        }
        // Reached only when no laid-out page sits at the scroll offset.
        fail("no page " + page);
    }

    /** Taps the view with the id beside the text (a block item's picture, a block's "more"). */
    private static void tapBeside(Activity home, String text, int id) {
        ((View) withText(home, text).get(0).getParent()).findViewById(id).performClick();
    }

    private static String opened(Activity home, Runnable tap, String key) {
        tap.run();
        // The tap's intent is consumed, so each call reads only what this tap started.
        return opened(next(home), key);
    }

    @Test
    public void homeShowsTheCarouselAndTheWantedBlocksWithTheirAdAndPullRefreshes() {
        // Ad hits recorded before this point are skipped below.
        int mark = server.home.adHits.size();
        HomeActivity home = loaded();
        assertEquals("高清影院 新剧跟播 [picture] 院线首映 时尚生活 纪实解密", groups(home));
        // Group 3 is the fourth header read above.
        assertEquals("a row whose count mismatches its items is dropped", 1, list(home).getExpandableListAdapter().getChildrenCount(3));
        ConvenientBanner<?> banner = banner(home);
        ViewPager pager = (ViewPager) banner.getChildAt(0);
        assertEquals(6, pager.getAdapter().getCount());
        assertTrue(texts(banner).contains("功夫之王 独家首播"));
        // After 5000 ms of simulated time the carousel must have turned once by itself, from page
        // 0 to page 1.
        idle(5000);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(texts(banner).contains("城市之光 全集上线"));

        until("the block ad's impression", () -> server.home.adHits.stream().skip(mark)
                .anyMatch("/ad/imp?id=block"::equals));
        // Rows can carry an ad layout that is hidden, so the first shown one is tapped.
        inRows(home, R.id.layout_ad).stream().filter(View::isShown).findFirst().get().performClick();
        assertEquals("https://ad.example/ad/landing?id=block", next(home).getStringExtra("url"));

        ArrayNode blocks = (ArrayNode) server.home.home.get("block");
        // Removes the fifth block, whose header is the one checked after the pull, and puts it
        // back at the same index in finally.
        ObjectNode removed = (ObjectNode) blocks.remove(4);
        try {
            pull(list(home));
            until("the refreshed blocks", () -> !groups(home).contains("时尚生活"));
        } finally {
            blocks.insert(4, removed);
        }
    }

    @Test
    public void aBannerMissingAFieldHidesTheCarouselAndAnEmptyAnswerShowsTheNetworkHint() {
        ObjectNode saved = server.home.home.deepCopy();
        try {
            ((ObjectNode) server.home.home.get("banner").get(2)).remove("uni");
            HomeActivity home = loaded();
            assertNull(banner(home));
            assertTrue(groups(home).startsWith("高清影院"));

            // The whole home answer becomes an empty object.
            server.home.home.removeAll();
            HomeActivity empty = start(HomeActivity.class);
            // The hint sits in the window's content layout outside the list, so it is looked up
            // from the root view.
            View hint = list(empty).getRootView().findViewById(R.id.linearlayout_content).findViewById(R.id.common_net_cannot_use);
            until("the network hint", hint::isShown);
            assertEquals(0, list(empty).getExpandableListAdapter().getGroupCount());
        } finally {
            // setAll copies the saved fields back into the same node the server holds.
            server.home.home.setAll(saved);
        }
    }

    @Test
    public void tapsOpenTheScreenTheirAttrNamesAfterThePlayGate() {
        HomeActivity home = loaded();
        // Each banner page carries an attr that picks the screen to start and the extra it reads.
        assertEquals(".activity.FilmDetailActivity vid=1001", opened(home, () -> tapBanner(home, 0), "vid"));
        assertEquals(".activity.ZhiboDetailActivity tid=101", opened(home, () -> tapBanner(home, 2), "tid"));
        assertEquals(".activity.SearchResultActivity keywords=悬疑", opened(home, () -> tapBanner(home, 3), "keywords"));
        assertEquals(".activity.WebViewActivity url=https://api.videoapp.example/html/show-party/?vote_key=tv_vote&token=",
                opened(home, () -> tapBanner(home, 4), "url"));
        assertEquals(".activity.WebViewActivity url=https://ad.example/ad/landing?id=banner", opened(home, () -> tapBanner(home, 5), "url"));
        assertEquals(".activity.WebViewActivity url=https://api.videoapp.example/video/category_go?cid=1&token=",
                opened(home, () -> tapBeside(home, "高清影院", R.id.btn_group_more), "url"));
        assertEquals(".activity.ZhiboDetailActivity tid=103", opened(home, () -> tapBeside(home, "直播三台", R.id.framelayout_image_content), "tid"));
        assertEquals("com.lanvezo.player.PlayerActivity flag=2", opened(home, () -> tapBeside(home, "直播二台 全屏", R.id.framelayout_image_content), "flag"));

        // On a mobile connection, tapping a film shows a message dialog instead of starting the
        // film screen; only after the positive button is the intent there.
        network(ConnectivityManager.TYPE_MOBILE);
        assertNull(opened(home, () -> tapBeside(home, "星际归途", R.id.framelayout_image_content), "vid"));
        press(true);
        // The dialog's positive button lets the film screen start.
        assertEquals(".activity.FilmDetailActivity vid=1002", opened(next(home), "vid"));
    }

    @Test
    public void bannersOpenTheBrowserOrToastWhatIsWrong() {
        ArrayNode saved = ((ArrayNode) server.home.home.get("banner")).deepCopy();
        ArrayNode banners = (ArrayNode) server.home.home.get("banner");
        try {
            banners.removeAll();
            // Each row is attr, pid and url: a browser attr with a url, then attr 0, an unknown
            // attr, and attr 1 with an empty pid, which toast the three messages below in turn.
            String[][] rows = {{"7", "", "https://ad.example/ad/landing?id=web"}, {"0", "1001", ""}, {"11", "1001", ""}, {"1", "", ""}};
            for (String[] r : rows) {
                banners.addObject().put("attr", Integer.parseInt(r[0])).put("uni", "u").put("pid", r[1]).put("title", "t")
                        .put("url", r[2]).put("img", "http://img.example/files/b.jpg");
            }
            HomeActivity home = loaded();
            // A null key is fine here: a browser intent has no component, so opened prints only
            // its action and data.
            assertEquals(Intent.ACTION_VIEW + " https://ad.example/ad/landing?id=web", opened(home, () -> tapBanner(home, 0), null));
            String[] toasts = {"attr属性错误", "没有对应的attr属性", "attr==1->单片->pid是空"};
            for (int i = 0; i < toasts.length; i++) {
                // Page i+1 is the row after the browser one.
                tapBanner(home, i + 1);
                assertEquals(toasts[i], toast());
                // Each bad banner must toast and start nothing.
                assertNull(next(home));
            }
        } finally {
            banners.removeAll();
            banners.addAll(saved);
        }
    }

    @Test
    public void homeRemindsNonSubscribersToSubscribeAndGreetsSubscribers() {
        // logged out, logged in without and with a subscription
        String[] opens = {".activity.LoginActivity", ".activity.XinJiangActivity", null};
        for (int i = 0; i < opens.length; i++) {
            if (i > 0) {
                // Each pass logs a new account in over the previous session.
                loggedIn(i == 2);
            }
            HomeActivity home = start(HomeActivity.class);
            if (opens[i] != null) {
                until("the reminder", () -> shown(SweetAlertDialog.class) != null);
                SweetAlertDialog reminder = shown(SweetAlertDialog.class);
                // Both the logged-out and the non-subscribed user get the same reminder string.
                assertTrue(texts(reminder.getWindow().getDecorView()).contains(home.getString(R.string.str_normal)));
                // The reminder's button closes it and starts the screen expected for this pass.
                withText(reminder.getWindow().getDecorView(), "去订购").get(0).performClick();
                assertFalse(reminder.isShowing());
                assertEquals(opens[i], target(next(home)));
            } else {
                // A subscriber gets only the greeting toast.
                until("the greeting", () -> home.getString(R.string.str_vip).equals(toast()));
                assertNull(shown(SweetAlertDialog.class));
            }
        }
        UserSession.clearLogin();
        // Logged out again, as in the first pass, but now offline, where no reminder may appear.
        network(-1);
        start(HomeActivity.class);
        // A second of simulated time gives the reminder the same chance to show as in the first
        // pass.
        idle(1000);
        assertNull("offline: no reminder", shown(SweetAlertDialog.class));
    }
}
