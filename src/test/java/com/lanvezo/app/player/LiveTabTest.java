/*
 * Drives ZhiboActivity through Robolectric against the StubServer from PlayerTestBase, covering
 * its category pages, the ZbFragment channel lists and the dialog that stands between a tapped row
 * and ZhiboDetailActivity. The field live holds the screen under test, and pages() builds it only
 * when no test has set it already, so a test that needs a special way of creating it assigns live
 * first. channels() and tapRow() read that same activity, so pages() or such an assignment must
 * come before them. Tests that edit server.live data put it back in finally blocks so the edit
 * ends with the test.
 */
package com.lanvezo.app.player;

import static com.lanvezo.testing.Network.network;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanvezo.app.MainApplication;
import com.lanvezo.app.R;
import com.lanvezo.app.activity.LoginActivity;
import com.lanvezo.app.activity.MainTabActivity;
import com.lanvezo.app.activity.ZhiboActivity;
import com.lanvezo.app.activity.ZhiboDetailActivity;
import com.lanvezo.app.fragments.zhibofragment.GbFragment;
import com.lanvezo.app.fragments.zhibofragment.ZbFragment;
import com.lanvezo.app.util.SharedData;
import com.lanvezo.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CompletableFuture;

/** J1 the live tab, J2 its TV channel lists, J11 the play gate before a channel opens. */
@RunWith(RobolectricTestRunner.class)
public class LiveTabTest extends PlayerTestBase {

    /**
     * Null at the start of every test because JUnit 4 makes a new instance per test method; set by
     * pages() or directly by a test.
     */
    private ZhiboActivity live;

    /**
     * Returns the pager only once it has an adapter, because the adapter appears after background
     * loading and callers read getAdapter() right away.
     */
    private ViewPager pages() {
        if (live == null) {
            live = Robolectric.buildActivity(ZhiboActivity.class).setup().get();
        }
        ViewPager pager = live.findViewById(R.id.view_pager);
        until("pages", () -> pager.getAdapter() != null);
        return pager;
    }

    /** The channel list of category tabId once it shows the row. */
    private ListView channels(int tabId, String row) {
        // A one-element array because the lambda can only capture effectively final locals; it
        // carries the found list out of the polling condition.
        ListView[] list = new ListView[1];
        until(row, () -> {
            // Every page's fragment sits in one manager, so the category is picked by its tabId
            // argument, and fragments whose view is not created yet are skipped since their list
            // does not exist.
            for (Fragment f : live.getSupportFragmentManager().getFragments()) {
                if (f instanceof ZbFragment && f.getArguments().getInt("tabId") == tabId && f.getView() != null) {
                    list[0] = f.getView().findViewById(R.id.listview_zb);
                }
            }
            // A list that exists but is still empty or holds older rows keeps the wait going until
            // row appears among its texts.
            return list[0] != null && texts(list[0]).contains(row);
        });
        return list[0];
    }

    private Intent tapRow(ListView list, int position) {
        // Positions count the list's header row, which is why position 1 opens tid 101 and
        // position 2 opens tid 102 in the tests below.
        list.performItemClick(null, position, 0);
        // Null when the tap only opened a dialog; getNextStartedActivity also removes the intent
        // it returns, so a later call sees only newer starts.
        return shadowOf(live).getNextStartedActivity();
    }

    @Test
    public void liveTabShowsOnePagePerCategoryAndOpensAChannelAfterTheDataAlert() {
        // Entering through the tab host checks that the second tab holds the live screen; live is
        // taken from it so pages() does not build a second one.
        MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        click(tabs, R.id.tab_button2);
        live = (ZhiboActivity) tabs.getCurrentActivity();
        ViewPager pager = pages();
        assertEquals(3, pager.getAdapter().getCount());
        // The third of the three categories is handled by GbFragment rather than a channel list.
        assertTrue(((FragmentPagerAdapter) pager.getAdapter()).getItem(2) instanceof GbFragment);
        // texts() joins every shown text with '|', so this checks the three tab titles in this
        // order.
        assertTrue(texts(live.findViewById(R.id.tabs_with_more)).contains("央视|卫视|广播|"));
        assertTrue(texts(live.findViewById(R.id.top_bar)).contains(live.getString(R.string.zhibo)));
        ListView list = channels(1, "直播一台");
        String rows = texts(list);
        // The message argument prints the whole row text when the check fails.
        assertTrue(rows, rows.contains("直播二台|正在播出：") && !rows.contains("直播三台"));
        // With the reset defaults the tap starts nothing and raises the data-use dialog instead.
        assertNull(tapRow(list, 2));
        assertEquals("流量提醒|" + live.getString(R.string.str_no_wifi) + "|继续观看|去订购|", dialogText());
        // The dialog's first button goes on to the detail screen for the row tapped before it.
        press(true);
        Intent detail = shadowOf(live).getNextStartedActivity();
        assertEquals(ZhiboDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("102", detail.getStringExtra("tid"));
    }

    @Test
    public void failedCategoryLoadShowsTheRetryViewAndTheScanStopsAtTheFirstBadCategory() {
        // Built while the server is unreachable, so the first category request fails and the retry
        // view replaces the content view.
        offline(() -> {
            live = Robolectric.buildActivity(ZhiboActivity.class).setup().get();
            until("error view", () -> shown(live, R.id.common_net_cannot_use));
        });
        assertFalse(shown(live, R.id.contentView));
        // A category with id 0 inserted at index 1 makes the retry meet a bad entry second; the
        // single page expected below means the scan keeps only the categories before it.
        server.live.categories.insert(1, StubServer.JSON.createObjectNode().put("id", 0).put("name", "坏"));
        try {
            // The second click lands while the first reload is still running and must only toast
            // instead of starting another load.
            click(live, R.id.common_net_cannot_use);
            click(live, R.id.common_net_cannot_use);
            assertEquals("你点太快了,数据还在请求中~", toast());
            // pages() reuses live here since it is already set.
            assertEquals(1, pages().getAdapter().getCount());
            assertTrue(shown(live, R.id.contentView));
        } finally {
            server.live.categories.remove(1);
        }
    }

    @Test
    public void channelListReloadsOnPullAndReportsFailedAndEmptyLists() {
        // A fourth category whose list the test expects to come back empty.
        server.live.categories.add(StubServer.JSON.createObjectNode().put("id", 9).put("name", "地方"));
        // first is the node held in the server's own channel list, so renaming it changes what the
        // next request returns.
        ObjectNode first = (ObjectNode) server.live.channels.get(0);
        try {
            ViewPager pager = pages();
            ListView list = channels(1, "直播一台");
            // A pull while offline must toast the failure and keep the rows already shown.
            offline(() -> {
                pull(list);
                until("failure toast", () -> "网络连接失败，请检查网络设置".equals(toast()));
            });
            assertTrue(texts(list).contains("直播一台"));
            first.put("name", "直播一台高清");
            pull(list);
            // Waiting for the new name proves the second pull replaced the rows from the server.
            channels(1, "直播一台高清");
            // Index 3 is the added category; showing its page makes its fragment load and meet the
            // empty result.
            pager.setCurrentItem(3);
            until("empty list toast", () -> "返回列表数据为空".equals(toast()));
        } finally {
            first.put("name", "直播一台");
            server.live.categories.remove(3);
        }
    }

    @Test
    public void playGateBlocksWithoutNetworkOrOffWifiAndIsSkippedForSubscribersWithoutAlertsAndOnWifi() {
        pages();
        ListView list = channels(1, "直播一台");
        // The data dialog's second button starts LoginActivity, not the channel.
        tapRow(list, 1);
        press(false);
        assertEquals(LoginActivity.class.getName(), shadowOf(live).getNextStartedActivity().getComponent().getClassName());
        // isVip is static, so it is switched off again right after this single tap.
        MainApplication.isVip = true;
        assertEquals("101", tapRow(list, 1).getStringExtra("tid"));
        MainApplication.isVip = false;
        // With alerts off the dialog is skipped and the channel opens directly.
        SharedData.getInstance().setNotifyEnabled(false);
        assertEquals("101", tapRow(list, 1).getStringExtra("tid"));
        SharedData.getInstance().setNotifyEnabled(true);

        // Wi-Fi only mode blocks the tap, and even the dialog's first button starts nothing.
        SharedData.getInstance().setWifiOnly(true);
        assertNull(tapRow(list, 1));
        assertTrue(dialogText().startsWith("流量提醒|您设置了“仅Wi-Fi下播放”视频"));
        press(true);
        assertNull(shadowOf(live).getNextStartedActivity());
        SharedData.getInstance().setWifiOnly(false);

        // network(-1) is treated as no connection; the dialog then only has an acknowledge button.
        network(-1);
        assertNull(tapRow(list, 1));
        assertEquals("网络提醒|您的网络不太给力~|确定|", dialogText());
        press(true);
        assertNull(shadowOf(live).getNextStartedActivity());
        network(ConnectivityManager.TYPE_WIFI);
        assertEquals("101", tapRow(list, 1).getStringExtra("tid"));
    }

    @Test
    public void aScreenRecreatedWhileItsCategoriesLoadRequestsThemItself() {
        // held keeps the server's handler blocked, so the category request is still pending across
        // the recreate.
        CompletableFuture<Void> held = new CompletableFuture<>();
        server.route("/video/tv_category", ex -> {
            held.join();
            ex.ok(server.live.categories);
        });
        try {
            // recreate() destroys the first instance while its request is open; the new instance
            // must send its own request to reach three pages.
            live = Robolectric.buildActivity(ZhiboActivity.class).setup().recreate().get();
            held.complete(null);
            assertEquals(3, pages().getAdapter().getCount());
        } finally {
            // Completing again has no effect if already done, and makes sure a failed assertion
            // never leaves the handler blocked before the normal route is restored.
            held.complete(null);
            server.route("/video/tv_category", ex -> ex.ok(server.live.categories));
        }
    }

    @Test
    public void aRecycledChannelRowDropsThePicturesOfARowWithoutAny() {
        // second is the channel at wrapped adapter position 1.
        ObjectNode second = (ObjectNode) server.live.channels.get(1);
        String icon = second.path("icon").asText();
        String pic = second.path("pic").asText();
        second.put("icon", "").put("pic", "");
        try {
            pages();
            // The wrapped adapter skips the list header, so getView positions match channel
            // indexes.
            ListAdapter rows = ((HeaderViewListAdapter) channels(1, "直播二台").getAdapter()).getWrappedAdapter();
            // The row for channel 0, whose two pictures load in the background.
            View row = rows.getView(0, null, null);
            until("pictures", () -> ((ImageView) row.findViewById(R.id.program_icon)).getDrawable() != null
                    && ((ImageView) row.findViewById(R.id.icon)).getDrawable() != null);
            // Rebinding the same view to the channel without pictures must clear both images
            // rather than keep channel 0's.
            rows.getView(1, row, null);
            assertNull(((ImageView) row.findViewById(R.id.icon)).getDrawable());
            assertNull(((ImageView) row.findViewById(R.id.program_icon)).getDrawable());
        } finally {
            second.put("icon", icon).put("pic", pic);
        }
    }
}
