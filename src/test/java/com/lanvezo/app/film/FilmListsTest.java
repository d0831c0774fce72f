/*
 * Tests the favourites and history list screens, the search result adapter and play links in web
 * pages under the Wi-Fi settings. The favourites and history lists fill after a load, so the rows
 * helper waits for an exact row count before any check. The remove helper clicks the remove button
 * on a freshly built row. Play links are fed straight to the page's WebViewClient, and the tests
 * check the prompt and the player intent that follow.
 */
package com.lanvezo.app.film;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvezo.app.MainApplication;
import com.lanvezo.app.R;
import com.lanvezo.app.activity.FavActivity;
import com.lanvezo.app.activity.FilmDetailActivity;
import com.lanvezo.app.activity.HistoryActivity;
import com.lanvezo.app.activity.LoginActivity;
import com.lanvezo.app.activity.WebViewActivity;
import com.lanvezo.app.adapter.ProgramListAdapter;
import com.lanvezo.app.bean.SearchProgram;
import com.lanvezo.app.data.FavStore;
import com.lanvezo.app.util.SharedData;
import com.lanvezo.player.PlayerActivity;
import com.lanvezo.testing.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FilmListsTest extends FilmTest {

    /**
     * Waits until the adapter reports exactly count rows, 0 included, then returns the list for
     * further checks.
     */
    private static ListView rows(Activity a, int count) {
        ListView list = a.findViewById(R.id.swipelistview1);
        Wait.until(count + " rows", () -> list.getAdapter().getCount() == count);
        return list;
    }

    private static void remove(ListView list, int row) {
        // A null convertView makes the adapter build a new row bound to that position, so the
        // click hits that item even though the list is not laid out.
        list.getAdapter().getView(row, null, list).findViewById(R.id.remove).performClick();
    }

    @Test
    public void favouritesOpenAfterDataAlertRemoveOneAndClearAll() {
        FavStore.getInstance().addFavorite(1001, "功夫之王", "http://img.example/files/p1001.jpg");
        FavStore.getInstance().addFavorite(1002, "星际归途", "http://img.example/files/p1002.jpg");
        // 1002 was added after 1001 yet is row 0, so the list shows the newest first.
        FavActivity a = undrawn(FavActivity.class);
        ListView list = rows(a, 2);
        TextView name = list.getAdapter().getView(0, null, list).findViewById(R.id.name);
        assertEquals("星际归途", text(name));

        // Row clicks raise the data alert. OK on row 0 starts the detail for 1002, while Cancel on
        // row 1 is expected to lead to LoginActivity.
        list.performItemClick(null, 0, 0);
        press(OK);
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(FilmDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1002", detail.getStringExtra("vid"));
        list.performItemClick(null, 1, 0);
        press(CANCEL);
        assertEquals(LoginActivity.class.getName(), started(a));

        // Removing row 0 (1002) must leave only 1001. btn_right clears everything after OK.
        remove(list, 0);
        rows(a, 1);
        assertEquals(1001, FavStore.getInstance().getFavorites()[0].id);
        click(a, R.id.btn_right);
        press(OK);
        rows(a, 0);
        assertEquals(0, FavStore.getInstance().getFavorites().length);
        // Once the list is empty, btn_right must show no further dialog, so the shown-dialog count
        // stays the same.
        int dialogs = ShadowDialog.getShownDialogs().size();
        click(a, R.id.btn_right);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void favouritesAndHistoryLoadsReachTheirListsOnlyOnTheMainThread() {
        FavStore.getInstance().addFavorite(1001, "功夫之王", "http://img.example/files/p1001.jpg");
        FavStore.getInstance().saveRecord(1007, "城市之光", "http://img.example/files/p1007.jpg");
        for (Class<? extends Activity> screen : Arrays.asList(FavActivity.class, HistoryActivity.class)) {
            Activity a = undrawn(screen);
            ListView list = a.findViewById(R.id.swipelistview1);
            // Checked before the wait, while the load may still be running. Only then is the
            // single row awaited.
            assertNoUnannouncedRows(list);
            rows(a, 1);
        }
    }

    @Test
    public void searchRowReusedForAHitWithoutDetailsKeepsNoneOfThePrevious() {
        // Row 0 has full data, and its 5400 duration shows as 90 minutes (5400 / 60). Row 1
        // carries only "null" strings.
        ProgramListAdapter adapter = new ProgramListAdapter(RuntimeEnvironment.getApplication());
        adapter.setPrograms(new ArrayList<>(Arrays.asList(
                new SearchProgram("功夫之王", "甲", "动作", "null", "null", "1", "5400", "1001"),
                new SearchProgram("null", "null", "null", "null", "null", "1", "null", "1002"))));
        View row = adapter.getView(0, null, null);
        assertEquals("时长 90分钟", text(row, R.id.search_result_list_item_duration));
        // Rebinding the same row view to the second hit must blank its title, actors, tags and
        // duration, leaving nothing from row 0.
        adapter.getView(1, row, null);
        for (int id : new int[] {R.id.search_result_list_item_title, R.id.search_result_list_item_actors,
                R.id.search_result_list_item_tags, R.id.search_result_list_item_duration}) {
            assertEquals("", text(row, id));
        }
    }

    @Test
    public void historyOpensRemovesOneAndClearsAll() {
        // With isVip set, a row click must start the detail straight away, with no dialog pressed.
        MainApplication.isVip = true;
        FavStore.getInstance().saveRecord(1007, "城市之光", "http://img.example/files/p1007.jpg");
        FavStore.getInstance().saveRecord(1003, "夏日恋曲", "http://img.example/files/p1003.jpg");
        HistoryActivity a = undrawn(HistoryActivity.class);
        ListView list = rows(a, 2);
        // 1003 was saved last and is row 0, so row 1 is 1007.
        list.performItemClick(null, 1, 0);
        assertEquals("1007", shadowOf(a).getNextStartedActivity().getStringExtra("vid"));

        // Removing row 0 (1003) must leave 城市之光 as the only history entry.
        remove(list, 0);
        rows(a, 1);
        assertEquals("城市之光", FavStore.getInstance().getHistoryItems()[0].title);
        click(a, R.id.btn_right);
        assertEquals("您确定要删除全部观看记录吗？",
                text(ShadowDialog.getLatestDialog(), R.id.msg_dialog_message));
        press(OK);
        rows(a, 0);
        assertEquals(0, FavStore.getInstance().getHistoryItems().length);
        int dialogs = ShadowDialog.getShownDialogs().size();
        click(a, R.id.btn_right);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    /** A play link of a web page goes through VodActivity's Wi-Fi rules. */
    private WebViewActivity tapPlayLink() {
        // The link's fields are split by "::" and hold the stream URL, the channel name and
        // further parts. idle(0) runs whatever the click queued.
        WebViewActivity a = screen(WebViewActivity.class,
                intent(WebViewActivity.class).putExtra("url", "https://api.example/template/PaidService.html"));
        WebView web = a.findViewById(R.id.web_view);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "playlive::http://live.example/files/index.m3u8?ch=1::新闻频道::img::cp::fk");
        idle(0);
        return a;
    }

    @Test
    public void playLinksFollowWifiSettings() {
        WebViewActivity a = tapPlayLink();
        // Off Wi-Fi, the traffic warning comes first. OK starts PlayerActivity with the stream URL
        // rewritten and the channel name as its title.
        assertEquals("您正在使用非Wi-Fi网络，播放将产生流量费用",
                text(ShadowDialog.getLatestDialog(), R.id.text));
        press(OK);
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("http://live.example/files/live.m3u8?ch=1&_cp=1&_fk=fk", play.getStringExtra("url"));
        assertEquals("新闻频道", play.getStringExtra("title"));
        // The player screen must still be open after a second of idling.
        PlayerActivity player = screen(PlayerActivity.class, play);
        idle(1000);
        assertFalse(player.isFinishing());

        // On Wi-Fi, the player must start with no prompt.
        wifi(true);
        a = tapPlayLink();
        assertEquals(PlayerActivity.class.getName(), started(a));

        // With the Wi-Fi-only setting on, OK on the dialog must start nothing.
        SharedData.getInstance().setWifiOnly(true);
        a = tapPlayLink();
        press(OK);
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
