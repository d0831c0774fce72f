/*
 * Drives AppStoreActivity and the screens it opens, against the test server. Covered are the
 * column tabs and paged lists, the self-turning banner and its web page, the category shortcuts,
 * the video app lists, failed page loads and the page shown offline. Tabs are HomeFragments found
 * by the tag that pager adapters give their fragments. List sizes are checked through adapter
 * counts, which include two header rows.
 */
package com.fenvelio.knowall.appstore.ui.activity;

import static com.lanvezo.testing.Network.network;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvelio.knowall.appstore.R;
import com.fenvelio.knowall.appstore.StoreTestBase;
import com.fenvelio.knowall.appstore.dao.DownloadTaskDAO;
import com.fenvelio.knowall.appstore.down.DownloadManager;
import com.fenvelio.knowall.appstore.service.ManageService;
import com.fenvelio.knowall.appstore.ui.fragment.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStoreActivityTest extends StoreTestBase {

    private AppStoreActivity store;
    private ActivityController<AppStoreActivity> controller;

    /**
     * setup runs create, start and resume and makes the activity visible; the controller is kept
     * so a test can later pause, stop and destroy it.
     */
    private AppStoreActivity openStore() {
        controller = Robolectric.buildActivity(AppStoreActivity.class).setup();
        store = controller.get();
        return store;
    }

    private static VideoAppActivity videos(String type) {
        VideoAppActivity v = open(new Intent(RuntimeEnvironment.getApplication(), VideoAppActivity.class).putExtra("type", type));
        // Returns only once videoList is set, so callers can read its size right away.
        waitFor(() -> v.videoList != null);
        return v;
    }

    private static void deleteApk(String name) {
        // Asserting the delete result fails the test if the download left no file under that name;
        // a later install of this app then fails.
        assertTrue(new File(DownloadManager.apkDir(RuntimeEnvironment.getApplication()), name + ".apk").delete());
    }

    private HomeFragment tab(int position) {
        // The tag is built from the pager id and the tab position; the lookup returns null until
        // that tab's fragment exists.
        return (HomeFragment) store.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.home_switch_viewPager + ":" + position);
    }

    private ListView list(int position) {
        return tab(position).getView().findViewById(R.id.common_list_view);
    }

    /** The first column loads by itself; the first tab row holds the category shortcuts. */
    private ListView firstColumn() {
        openStore();
        ViewPager pager = store.findViewById(R.id.home_switch_viewPager);
        // The earlier conditions short-circuit, so tab(0) is never dereferenced while it is still
        // null.
        waitFor(() -> pager.getAdapter() != null && tab(0) != null && tab(0).appList != null);
        return list(0);
    }

    /** Where the list's first app row starts below the pull header and its divider. */
    private static int topOfFirstRow(ListView list) {
        // getChildAt counts only visible children, so 1 - firstVisiblePosition picks adapter
        // position 1; with position 0 visible that is child 1. Its top minus the divider is the
        // pull header's visible height, which is 0 when the header is hidden.
        return list.getChildAt(1 - list.getFirstVisiblePosition()).getTop() - list.getDividerHeight();
    }

    /** Drags the list down far past its refresh threshold and lets go. */
    private static void pull(View list) {
        long time = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // All events share one time and x of 10; y is 10, 610 and 1210 for down, move and up,
            // so the drag covers 1200 pixels.
            list.dispatchTouchEvent(MotionEvent.obtain(time, time, actions[i], 10, 10 + 600 * i, 0));
        }
    }

    @Test
    public void opensOnColumnTabsAndListsAppsPageByPage() {
        ListView grouped = firstColumn();
        ViewPager pager = store.findViewById(R.id.home_switch_viewPager);
        // The pager holds exactly two tabs.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("排行", pager.getAdapter().getPageTitle(1));
        // 8 apps of the grouped column: pull header, banner header and two rows of six
        assertEquals(4, grouped.getAdapter().getCount());

        // The tab strip is the first child of the tabs view; clicking its second child switches
        // the pager to tab 1.
        ViewGroup strip = (ViewGroup) ((ViewGroup) store.findViewById(R.id.tabs)).getChildAt(0);
        strip.getChildAt(1).performClick();
        HomeFragment ranking = tab(1);
        waitFor(() -> ranking.appList != null);
        ListView flat = list(1);
        // Two header rows plus 12 app rows make up the first page.
        assertEquals(2 + 12, flat.getAdapter().getCount());

        flat.setSelection(flat.getAdapter().getCount() - 1);
        // Selecting the last row triggers the next page load; 16 app rows in all means the second
        // page added 4.
        waitFor(() -> flat.getAdapter().getCount() == 2 + 16);
        // the short second page ends paging: the page count stays at the second page
        assertEquals(2, ranking.currentPage);
        // No footer remains once paging has ended.
        assertEquals(0, flat.getFooterViewsCount());
    }

    @Test
    public void bannerTurnsAndItsPageOpens() {
        firstColumn();
        ViewPager banner = store.findViewById(R.id.header_banner_viewpager);
        int first = banner.getCurrentItem();
        // The banner advances by itself; the looper steps in waitFor let its delayed turn run.
        waitFor(() -> banner.getCurrentItem() == first + 1);

        // instantiateItem returns the fragment already made for that page, so the click lands on
        // the page being shown.
        Fragment page = (Fragment) ((FragmentStatePagerAdapter) banner.getAdapter()).instantiateItem(banner, first + 1);
        page.getView().performClick();
        // The click starts a web screen whose title extra and loaded address are then checked.
        Intent web = nextStarted(store);
        assertEquals("暑期活动", web.getStringExtra("title"));
        CommonWebActivity activity = open(web);
        assertEquals(server.baseUrl() + "/store/page/summer",
                shadowOf((WebView) activity.findViewById(R.id.store_web_wv)).getLastLoadedUrl());
    }

    @Test
    public void failedInstallDropsStoredTaskAndFailedPagesShareOneFooter() {
        // App 2 is downloaded to completion and its apk is then deleted, so installing it fails.
        download(2, "糖果消消乐", 3);
        deleteApk("糖果消消乐");
        firstColumn();
        ((ViewGroup) ((ViewGroup) store.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(1).performClick();
        waitFor(() -> tab(1).appList != null);
        ListView flat = list(1);
        // Position 2 + 1 is the second app row after the two headers; its open button tries to
        // install the deleted apk.
        row(flat, 2 + 1).findViewById(R.id.open_btn).performClick();
        assertEquals("安装失败，请重新下载", ShadowToast.getTextOfLatestToast());
        // The failed install also removes the stored task.
        assertTrue(DownloadTaskDAO.getInstance().getAllDownloadTasks().isEmpty());

        // a failed page load leaves its footer; scrolling again shows that one, not a second
        serverUnreachable();
        for (int i = 0; i < 2; i++) {
            int shown = ShadowDialog.getShownDialogs().size();
            flat.setSelection(flat.getAdapter().getCount() - 1);
            // Waits for a new dialog that has been shown and closed again, which marks the end of
            // one failed load; the loop does this twice.
            waitFor(() -> ShadowDialog.getShownDialogs().size() > shown && !ShadowDialog.getLatestDialog().isShowing());
        }
        // After two failed loads the list still has exactly one footer.
        assertEquals(1, flat.getFooterViewsCount());
        reachServer();
        flat.setSelection(flat.getAdapter().getCount() - 1);
        // appList holds the last page loaded, so a size of 4 means the short second page arrived;
        // the adapter then counts 2 headers plus 12 + 4 rows.
        waitFor(() -> tab(1).appList.size() == 4);
        assertEquals(2 + 16, flat.getAdapter().getCount());
    }

    @Test
    public void closedStoreStopsTurningItsBanner() throws InterruptedException {
        firstColumn();
        ViewPager banner = store.findViewById(R.id.header_banner_viewpager);
        // The index is read after destroy, so only a turn made after the store closed could change
        // it.
        controller.pause().stop().destroy();
        int at = banner.getCurrentItem();
        Thread.sleep(5500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(at, banner.getCurrentItem());
    }

    @Test
    public void videoRowsFollowDownloadsAndOfflineListsKeepTheirType() {
        // Both apps are downloaded, app 3's apk is deleted so its install fails, and app 1 is put
        // in installedMap at version 1.
        download(1, "星际跑酷", 3);
        download(3, "疯狂赛车", 3);
        deleteApk("疯狂赛车");
        ManageService.installedMap.put("com.store.demo.app1", 1);
        VideoAppActivity game = videos("game");
        ListView rows = game.findViewById(R.id.common_list_view);
        // the downloaded update of an older installed app offers its install
        row(rows, 1);
        assertEquals(3, game.videoList.get(0).getFlag());
        // Row 2 is app 3, whose apk is gone; after its failed install only app 1's stored task is
        // left.
        row(rows, 2).findViewById(R.id.open_btn).performClick();
        assertEquals("安装失败，请重新下载", ShadowToast.getTextOfLatestToast());
        assertEquals(1, DownloadTaskDAO.getInstance().getAllDownloadTasks().size());

        // The soft type lists a single app.
        assertEquals(1, videos("soft").videoList.size());
        // After network(-1) the game list is loaded again and must still give its three apps, not
        // the single app of the other type.
        network(-1);
        assertEquals(3, videos("game").videoList.size());
    }

    @Test
    public void categoryShortcutsListCategoriesTheirAppsAndVideoApps() {
        ListView list = firstColumn();
        // Row 2, the first row after the two headers, holds the category shortcuts; the first one
        // opens CategoryActivity.
        row(list, 2).findViewById(R.id.category_one_rl).performClick();
        CategoryActivity categories = open(nextStarted(store));
        GridView grid = categories.findViewById(R.id.category_grid);
        waitFor(() -> grid.getAdapter() != null);
        // There are three categories; clicking position 1 opens that category's apps, with its
        // name shown as the left title.
        assertEquals(3, grid.getAdapter().getCount());

        grid.performItemClick(null, 1, 1);
        CategoryAppActivity apps = open(nextStarted(categories));
        assertEquals("动作", ((TextView) apps.findViewById(R.id.title_left_tv)).getText());
        waitFor(() -> apps.appList != null);
        assertEquals(3, apps.appList.size());
        assertEquals("忍者格斗", apps.appList.get(0).getName());

        // a phone's window is in touch mode once tapped; the pull header's place depends on it
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        // The third shortcut opens the video app screen.
        row(list, 2).findViewById(R.id.category_three_rl).performClick();
        VideoAppActivity videos = open(nextStarted(store));
        waitFor(() -> videos.videoList != null);
        assertEquals(3, videos.videoList.size());
        ListView videoRows = videos.findViewById(R.id.common_list_view);
        // The pull header is hidden before the pull.
        assertEquals(0, topOfFirstRow(videoRows));
        List<?> shown = videos.videoList;
        pull(videoRows);
        // A refresh replaces videoList with a new object, so the changed reference shows the
        // reload finished; the header must then be hidden again.
        waitFor(() -> videos.videoList != shown && topOfFirstRow(videoRows) == 0);
        row(videoRows, 2).findViewById(R.id.game_item_rl).performClick();
        // Tapping row 2 starts the detail screen with gid 3.
        assertEquals(3, nextStarted(videos).getIntExtra("gid", 0));
    }

    @Test
    public void unreachableServerShowsEmptyViewAndOfflineShowsCachedPage() {
        // Clears the static result so the store has nothing already loaded to show.
        AppStoreActivity.result = null;
        serverUnreachable();
        openStore();
        // With no server the store shows its empty-network view.
        waitFor(() -> shown(store, R.id.net_null_rl));

        reachServer();
        // One successful load comes first; with result cleared and network(-1) set, the store
        // still shows 4 rows and no empty view, so they come from that earlier load.
        firstColumn();
        AppStoreActivity.result = null;
        network(-1);
        ListView cached = firstColumn();
        assertFalse(shown(store, R.id.net_null_rl));
        assertEquals(4, cached.getAdapter().getCount());
    }
}
