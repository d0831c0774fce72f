/*
 * Robolectric tests of the detail screen's extra features: favourites, sharing, fault reports, the
 * vote page, the closing broadcast, resume of a saved episode and position, and DLNA casting.
 * Results are read back through FavStore, OnekeyShare.lastShare, the fake server's report list,
 * the WebView shadow and DMC's state.
 */
package com.lanvezo.app.film;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanvezo.app.R;
import com.lanvezo.app.activity.FilmDetailActivity;
import com.lanvezo.app.data.FavStore;
import com.lanvezo.testing.Wait;

import cn.sharesdk.onekeyshare.OnekeyShare;
import middleware.dlna.DMC;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FilmDetailExtrasTest extends DetailTest {

    @Test
    public void favouriteTogglesWithToastAndStore() {
        FilmDetailActivity a = open("1002");
        // Waits until the title is filled, so the programme has loaded before the favourite is
        // toggled.
        Wait.until("title", () -> a.titleText.length() > 0);
        // The first click stores 1002 under its name. The second removes it, leaving
        // getFavorites(1002) empty.
        click(a, R.id.film_detail_collect);
        assertEquals("收藏成功", toast());
        assertEquals("星际归途", FavStore.getInstance().getFavorites(1002)[0].name);
        click(a, R.id.film_detail_collect);
        assertEquals("取消收藏", toast());
        assertEquals(0, FavStore.getInstance().getFavorites(1002).length);
    }

    @Test
    public void shareFromDetailAndFullScreenMenu() {
        FilmDetailActivity a = open("1001");
        playing(a);
        click(a, R.id.film_detail_share);
        // Grid item 3 must share to Wechat. In the shared array, index 0 is the platform, 1 the
        // title, 3 the image and 4 the link carrying the vid.
        shadowOf((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.share_grid)).performItemClick(3);
        String[] shared = OnekeyShare.lastShare();
        assertEquals("Wechat", shared[0]);
        assertEquals("功夫之王", shared[1]);
        assertEquals("https://media.example/B2B/share_xj_partner/sharetoidd.html?vid=1001", shared[4]);

        // The full-screen share button opens the same grid, where item 2 is SinaWeibo.
        click(a, R.id.player_btn_share);
        shadowOf((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.share_grid)).performItemClick(2);
        assertEquals("SinaWeibo", OnekeyShare.lastShare()[0]);
        assertEquals("http://img.example/files/p1001.jpg", OnekeyShare.lastShare()[3]);
    }

    @Test
    public void faultReportSendsChosenOptionOrTypedText() {
        FilmDetailActivity a = open("1001");
        playing(a);
        // The report count is taken first, so the test reads only the reports it adds.
        int before = server.accounts.reports.size();
        click(a, R.id.btn_error);
        Wait.until("options", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.listview) != null);
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        assertEquals(5, options.getAdapter().getCount());
        // Option 1 is sent at once as the report content, with the vid.
        shadowOf(options).performItemClick(1);
        Wait.until("thanks", () -> String.valueOf(toast()).startsWith("感谢您的反馈"));
        Map<String, String> report = server.accounts.reports.get(before);
        assertEquals("播放卡顿", report.get("content"));
        assertEquals("1001", report.get("vid"));

        click(a, R.id.btn_error);
        Wait.until("options", () -> ShadowDialog.getLatestDialog().isShowing());
        // Option 4, the last of five, asks for typed text. OK with an empty box only toasts, and
        // OK after typing sends a second report.
        shadowOf((AdapterView<?>) ShadowDialog.getLatestDialog().findViewById(R.id.listview)).performItemClick(4);
        press(OK);
        assertEquals("请填写问题详情", toast());
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dlg_input)).setText("字幕不同步");
        press(OK);
        Wait.until("typed report", () -> server.accounts.reports.size() == before + 2);
        assertEquals("字幕不同步", server.accounts.reports.get(before + 1).get("content"));
    }

    @Test
    public void voteUrlLoadsPageWithTokenInsteadOfRecommendations() {
        login("13800000002");
        // A vote_url with a logged-in user loads that page with a token appended. The length over
        // 40 shows some token follows "&token=", and the recommendations stay hidden.
        FilmDetailActivity a = open(intent(FilmDetailActivity.class).putExtra("vid", "1001").putExtra("vote_url", "https://api.example/vote?id=7"));
        assertTrue(shown(a, R.id.film_webview_layout));
        String url = shadowOf((WebView) a.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://api.example/vote?id=7&token=") && url.length() > 40);
        playing(a);
        idle(500);
        assertFalse(shown(a, R.id.film_xgtj_layout));
    }

    @Test
    public void pushBroadcastClosesDetail() {
        FilmDetailActivity a = open("1001");
        a.sendBroadcast(new Intent("PushFilmDetailBroadcastAction"));
        // idle(0) runs the queued main-looper work so the receiver handles the broadcast.
        idle(0);
        assertTrue(a.isFinishing());
    }

    @Test
    public void leavingSavesEpisodeAndPositionWhichTheNextOpenResumes() {
        FilmDetailActivity a = open("1008");
        playing(a, R.id.player_progname, "大宋探案录1");
        // Plays episode 3 for 4 seconds, then leaves with the back button and runs the rest of the
        // first screen's lifecycle.
        episode(a.findViewById(R.id.layout), 2);
        playing(a, R.id.player_progname, "大宋探案录3");
        idle(4000);
        click(a, R.id.player_back);
        controller.pause().stop().destroy();

        FilmDetailActivity b = open("1008");
        playing(b, R.id.player_progname, "大宋探案录3");
        // The second open must resume episode 3 at 4000 ms or later.
        assertTrue(player(b).getCurrentPosition() >= 4000);
    }

    @Test
    public void resumeFindsItsEpisodeAfterEpisodesWithoutCode() {
        // Saves episode "3" at position 0 and blanks the first episode's fdn. Resume must still
        // land on episode 3, and the finally block puts the fdn back.
        FavStore.getInstance().savePosition("1008", "3", 0);
        ObjectNode first = (ObjectNode) server.home.programme("1008").get("episodes").get(0);
        String fdn = first.get("fdn").asText();
        first.put("fdn", "");
        try {
            playing(open("1008"), R.id.player_progname, "大宋探案录3");
        } finally {
            first.put("fdn", fdn);
        }
    }

    @Test
    public void castSendsUrlToRendererAndFollowsPause() {
        FilmDetailActivity a = open("1001");
        playing(a);
        click(a, R.id.player_btn_dlna);
        // List item 1 and OK cast to a renderer. DMC must receive the 800 stream URL and report
        // PLAYING, then PAUSED after the on-screen pause.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview1)).performItemClick(1);
        press(R.id.dlg_btn_ok);
        assertEquals("http://video.example/files/F1001_800.mp4", DMC.currentUrl());
        assertEquals("PLAYING", DMC.playState());
        click(a, R.id.btn_playandpause);
        assertEquals("PAUSED", DMC.playState());
    }
}
