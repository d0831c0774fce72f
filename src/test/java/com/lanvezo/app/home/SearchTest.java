/*
 * Tests of the search home and the search result screen against the stub server. searchHome waits
 * for the hot words, search fills a screen's field, taps its icon and returns the intent that
 * started, and results opens the result screen by class name and waits until the loading dialog is
 * gone. Tests read what the lists show through their text views, feed result codes back to the
 * search home to build its history, and point the server address at an unreachable port to make
 * one search fail.
 */
package com.lanvezo.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.lanvezo.app.R;
import com.lanvezo.app.activity.SearchActivity;
import com.lanvezo.app.activity.SearchResultActivity;
import com.lanvezo.app.data.FavStore;
import com.lanvezo.testing.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Search home (history, hot words, ad) and search results page by page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2400dp")
public class SearchTest extends HomeTestBase {

    private static SearchActivity searchHome() {
        SearchActivity search = start(SearchActivity.class);
        // One hot word showing means the hot list has been loaded.
        until("the hot words", () -> !withText(search, "悬疑").isEmpty());
        return search;
    }

    /** Types the words into the screen's search field and taps its search icon; the screen it opened. */
    private static Intent search(Activity screen, String words) {
        ((EditText) screen.findViewById(R.id.search_edit)).setText(words);
        screen.findViewById(R.id.search_btn).performClick();
        // null when nothing was started, as for blank words.
        return next(screen);
    }

    private static SearchResultActivity results(String keywords) {
        // Opened by class name within the app's package, with the keywords extra the screen
        // searches for.
        SearchResultActivity results = start(new Intent().setClassName("com.lanvezo.app", SearchResultActivity.class.getName())
                .putExtra("keywords", keywords));
        // The loading dialog closes once the first page has come back.
        until("the results", () -> dialog() == null);
        return results;
    }

    /** The titles of the result rows, in order. */
    private static String rows(Activity results) {
        return textsOf(results, R.id.search_result_list_item_title);
    }

    @Test
    public void searchHomeShowsHotWordsAndItsAdAndSearchesByIconKeyboardOrHotWord() {
        // Impressions recorded before this screen opened are skipped.
        int mark = server.home.adHits.size();
        SearchActivity search = searchHome();
        String shown = texts(search.findViewById(R.id.search_list));
        // The history header comes first, then the hot list; on failure the message shows the
        // whole text.
        assertTrue(shown, shown.startsWith("历史搜索|热门搜索榜|功夫|悬疑|电影|城市之光|综艺|熊猫|纪录片|"));
        until("the ad's impression", () -> server.home.adHits.stream().skip(mark).anyMatch("/ad/imp?id=search"::equals));
        search.findViewById(R.id.layout_ad).performClick();
        assertEquals("https://ad.example/ad/landing?id=search", next(search).getStringExtra("url"));

        assertEquals("熊猫", search(search, "熊猫").getStringExtra("keywords"));
        EditText field = search.findViewById(R.id.search_edit);
        field.setText("城市");
        // The keyboard's search action runs the same search as the icon.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("城市", next(search).getStringExtra("keywords"));
        ((View) withText(search, "纪录片").get(0).getParent()).performClick();
        assertEquals("纪录片", next(search).getStringExtra("keywords"));
        // Words of only spaces count as empty: nothing starts, and a toast asks for input.
        assertNull(search(search, "  "));
        assertEquals("请输入搜索内容", toast());
        // as the tabs' screen it keeps Back but leaves the volume keys to the system
        assertTrue(key(search, KeyEvent.KEYCODE_BACK));
        assertFalse(key(search, KeyEvent.KEYCODE_VOLUME_UP));
    }

    @Test
    public void searchesComeBackAsHistoryThatOpensDeletesAndClears() {
        SearchActivity search = searchHome();
        for (String words : new String[]{"城市", "熊猫"}) {
            Intent open = search(search, words);
            // Each search opens its result screen; going back sets RESULT_OK, and feeding that
            // result to the search home adds the words to its history.
            SearchResultActivity results = start(open);
            until("the results", () -> !rows(results).isEmpty());
            results.findViewById(R.id.search_back_btn).performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(results).getResultCode());
            shadowOf(search).receiveResult(open, Activity.RESULT_OK, null);
        }
        idle(100);
        // Newest first, under the history header.
        assertEquals("历史搜索 熊猫 城市 热门搜索榜", textsOf(search, R.id.search_list_item_txt));
        ExpandableListView list = search.findViewById(R.id.search_list);
        // Child 1 of group 0 is the second history entry, the older search; its flat position
        // minus the first visible one gives the child view to click.
        int row = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1));
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, 0);
        assertEquals("城市", next(search).getStringExtra("keywords"));

        ((View) withText(search, "熊猫").stream().filter(t -> t.getId() == R.id.search_list_item_txt).findFirst().get().getParent())
                .findViewById(R.id.search_list_item_delete).performClick();
        idle(100);
        assertEquals("历史搜索 城市 热门搜索榜", textsOf(search, R.id.search_list_item_txt));
        // Clearing removes every entry and hides the clear button; the stored list under "4" is
        // then empty.
        search.findViewById(R.id.search_clear_history).performClick();
        idle(100);
        assertEquals("历史搜索 热门搜索榜", textsOf(search, R.id.search_list_item_txt));
        assertFalse(search.findViewById(R.id.search_clear_history).isShown());
        assertTrue(FavStore.getInstance().getList("4").isEmpty());
    }

    @Test
    public void resultsComePageByPageUntilTheLastAndARowOpensTheProgramme() {
        SearchResultActivity results = results("电影");
        // The first page holds five rows.
        assertEquals("功夫之王 星际归途 夏日恋曲 熊猫大冒险 深海谜踪", rows(results));
        ListView list = results.findViewById(R.id.search_result_list);
        // Position 1 holds the first result, so position 0 is not a result row; the child index
        // subtracts the first visible position.
        assertEquals("功夫之王|主演  林一鸣,苏小雨|栏目  电影,动作,功夫|时长 102分钟|", texts(list.getChildAt(1 - list.getFirstVisiblePosition())));
        View more = list.findViewById(R.id.load_more_content);
        assertTrue(more.isShown());
        // Dragging up from 600 to 200 scrolls to the load-more footer, which asks for page 2.
        drag(list, 600, 200);
        until("page 2", () -> rows(results).endsWith("江湖笑传"));
        // Page 2 is the last, so the footer hides.
        assertFalse("no page after the last", more.isShown());

        // With that offset of one, position 6 is the sixth result, the first of page 2.
        list.performItemClick(null, 6, 0);
        Intent detail = next(results);
        assertEquals(".activity.FilmDetailActivity 1006 江湖笑传", target(detail) + " " + detail.getStringExtra("vid") + " "
                + detail.getStringExtra("name"));
    }

    @Test
    public void aBlankKeywordIsRefusedAndAFailedSearchShowsTheNetworkError() {
        SearchResultActivity results = results("城市");
        assertEquals("城市之光", rows(results));
        assertTrue(texts(results.findViewById(R.id.search_result_list)).contains("集数 30"));
        // The result screen has its own search field and refuses blank words the same way.
        assertNull(search(results, " "));
        assertEquals("请输入搜索内容", toast());
        // While the server address is pointed at port 1 on the local host, the search cannot
        // connect.
        TestServer.pointedAt("http://127.0.0.1:1", () -> {
            search(results, "熊猫");
            until("the failure", () -> dialog() == null);
        });
        // The failure toasts the HTTP error string, and the earlier rows are gone.
        assertEquals(results.getString(R.string.httpError), toast());
        assertEquals("", rows(results));
    }
}
