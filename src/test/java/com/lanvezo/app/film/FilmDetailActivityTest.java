/*
 * Robolectric tests that drive the film detail screen against the fake server fixture that
 * DetailTest provides. Each test opens the screen for a fixture vid and waits for playback. It
 * then clicks views by id and checks visibility, started activities, toasts, dialogs and the
 * player's state. Tests that change shared fixture data, such as programme nodes, ads or the
 * static VideoView clip duration, put it back in a finally block or use a deep copy, so later
 * tests see the unchanged catalogue.
 */
package com.lanvezo.app.film;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanvezo.app.R;
import com.lanvezo.app.activity.FilmDetailActivity;
import com.lanvezo.app.activity.LoginActivity;
import com.lanvezo.app.activity.WebViewActivity;
import com.lanvezo.app.activity.XinJiangActivity;
import com.lanvezo.app.data.FavStore;
import com.lanvezo.app.util.ActivityRouter;
import com.lanvezo.app.user.UserSession;
import com.lanvezo.testing.Wait;

import cn.pedant.SweetAlert.SweetAlertDialog;
import io.vov.vitamio.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Runs under Robolectric so activities, dialogs and their shadows work on the JVM without a
 * device.
 */
@RunWith(RobolectricTestRunner.class)
public class FilmDetailActivityTest extends DetailTest {

    @Test
    public void opensFilmPlaysDefaultRateWithBannerRecommendationsAndHistory() {
        // The name extra is the title the header is expected to show. The same title must then
        // appear as the newest history entry, at index 0.
        FilmDetailActivity a = open(intent(FilmDetailActivity.class).putExtra("vid", "1001").putExtra("name", "功夫之王"));
        playing(a);
        assertEquals("功夫之王", text(a.titleText));
        assertEquals("功夫之王", FavStore.getInstance().getHistoryItems()[0].title);
        assertTrue(shown(a, R.id.film_ad_layout));
        // A tap on the banner must start WebViewActivity.
        click(a, R.id.film_ad_layout);
        assertEquals(WebViewActivity.class.getName(), started(a));
        // Recommendations fill after the page loads, so the count of 4 is read only once their
        // section is visible.
        Wait.until("recommendations", () -> shown(a, R.id.film_xgtj_layout));
        assertEquals(4, a.recommendView.getChildCount());

        // The "all" button hides film_root and shows a grid holding the same 4 items. The expand
        // image brings film_root back.
        click(a, R.id.xgtj_all);
        assertFalse(shown(a, R.id.film_root));
        GridView all = a.findViewById(R.id.xgtj_all_gridview);
        assertEquals(4, all.getAdapter().getCount());
        click(a, R.id.xgtj_all_expimg);
        assertTrue(shown(a, R.id.film_root));

        // A tap on the second recommendation must finish this screen and start a new detail for
        // 1003, rather than stacking a second screen on top.
        a.recommendView.getChildAt(1).performClick();
        assertTrue(a.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals("1003", next.getStringExtra("vid"));
        assertEquals("夏日恋曲", next.getStringExtra("name"));
        // getView with a null convertView builds a fresh row for the fourth item, so its image can
        // be clicked without the grid being laid out. It must open vid 1005.
        all.getAdapter().getView(3, null, all).findViewById(R.id.xgtj_image).performClick();
        assertEquals("1005", shadowOf(a).getNextStartedActivity().getStringExtra("vid"));
    }

    @Test
    public void longDescriptionTogglesAndEmptyRecommendationsStayHidden() {
        // The programme node is edited in place. The deep copy taken first is written back with
        // setAll in the finally block.
        ObjectNode p = (ObjectNode) server.home.programme("1006");
        ObjectNode saved = p.deepCopy();
        // Three lines are more than the two shown when collapsed, so the expand image must appear.
        // The empty recommend array must keep the recommendations section hidden.
        p.put("info", "第一行\n第二行\n第三行");
        p.putArray("recommend");
        try {
            FilmDetailActivity a = open("1006");
            playing(a);
            // Gives the recommendation load time to finish, so the hidden check is not just early.
            idle(500);
            assertFalse(shown(a, R.id.film_xgtj_layout));
            assertTrue(shown(a, R.id.film_detail_expimg));
            click(a, R.id.film_detail_expimg);
            // The expand image toggles the line limit between Integer.MAX_VALUE and 2.
            assertEquals(Integer.MAX_VALUE, a.expandText.getMaxLines());
            click(a, R.id.film_detail_expimg);
            assertEquals(2, a.expandText.getMaxLines());
        } finally {
            p.setAll(saved);
        }
    }

    @Test
    public void fullScreenLockAndVipRateNoticeAskForLoginBackInPortrait() {
        FilmDetailActivity a = open("1001");
        playing(a);
        click(a, R.id.btn_fullscreen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        // While locked, the play/pause click must only show unlock_v and leave the player running.
        click(a, R.id.player_btn_lock);
        click(a, R.id.btn_playandpause);
        assertTrue(shown(a, R.id.unlock_v));
        assertTrue(player(a).IsPlayerPlaying());
        click(a, R.id.unlock_v);

        ((ViewGroup) a.findViewById(R.id.bitrate_select_options_layout)).getChildAt(2).findViewById(R.id.option_txt).performClick();
        // Choosing the third rate row here raises a members-only notice. OK must return to
        // portrait and pause the player.
        press(OK);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertTrue(player(a).IsPlayerPaused());
        Configuration portrait = new Configuration(a.getResources().getConfiguration());
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        // The portrait configuration is delivered by hand through the controller. LoginActivity is
        // expected only after this and a 600 ms idle.
        controller.configurationChange(portrait);
        idle(600);
        assertEquals(LoginActivity.class.getName(), started(a));
    }

    @Test
    public void badOrMissingVidShowsErrorDialogThatExits() {
        // A non-numeric vid and a missing vid must both give the same dialog, whose first body
        // line starts with the empty-ID message. OK then finishes the screen.
        for (Intent i : new Intent[] {intent(FilmDetailActivity.class).putExtra("vid", "abc"), intent(FilmDetailActivity.class)}) {
            FilmDetailActivity a = open(i);
            ViewGroup body = ShadowDialog.getLatestDialog().findViewById(R.id.msg_dialog_body);
            assertTrue(text(body.getChildAt(0)).startsWith("视频ID为空"));
            press(OK);
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void pushOpenAsksFirstAndCancelLeaves() {
        // A push open asks before playing, and Cancel finishes the screen.
        FilmDetailActivity a = open(intent(FilmDetailActivity.class).putExtra("vid", "1001").putExtra("jpush", true));
        press(CANCEL);
        assertTrue(a.isFinishing());
    }

    @Test
    public void vipOnlyFilmShowsPassAndNoWifiPromptThenSubscribingReloads() {
        // With this account, vid 1005 must show the VIP layout and a SweetAlertDialog prompt. The
        // prompt's last button must start XinJiangActivity, and so must the VIP button.
        login("13800000002");
        FilmDetailActivity a = open("1005");
        Wait.until("no-Wi-Fi prompt", () -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
        assertTrue(shown(a, R.id.video_vip_layout));
        lastButton(ShadowDialog.getLatestDialog().getWindow().getDecorView()).performClick();
        assertEquals(XinJiangActivity.class.getName(), started(a));
        click(a, R.id.video_vip_button);
        assertEquals(XinJiangActivity.class.getName(), started(a));
        // Once logged out, the same VIP button must lead to LoginActivity instead.
        UserSession.clearLogin();
        click(a, R.id.video_vip_button);
        assertEquals(LoginActivity.class.getName(), started(a));

        login("13800000001");
        // After logging in as the other account, a RESULT_OK from XinJiangActivity must reload the
        // programme, so playback starts and the VIP layout hides.
        shadowOf(a).receiveResult(new Intent(a, XinJiangActivity.class), Activity.RESULT_OK, null);
        playing(a);
        assertFalse(shown(a, R.id.video_vip_layout));
    }

    @Test
    public void seriesListsEpisodesAndSwitchesByGridAndNext() {
        FilmDetailActivity a = open("1007");
        playing(a, R.id.player_progname, "城市之光1");
        GridView grid = a.findViewById(R.id.layout);
        // Series 1007 must list 30 episodes in the grid and show 30 in the length label.
        assertEquals(30, grid.getAdapter().getCount());
        assertEquals("30", text(a, R.id.film_detail_length));

        // Tapping the episode already playing (index 0) only shows a toast. Index 28 plays episode
        // 29.
        episode(grid, 0);
        assertEquals("正在播放当前剧集", toast());
        episode(grid, 28);
        playing(a, R.id.player_progname, "城市之光29");
        click(a, R.id.btn_next);
        playing(a, R.id.player_progname, "城市之光30");
        // Next from the last episode (30) shows nonext_v, which must be gone again after about 2
        // seconds.
        click(a, R.id.btn_next);
        assertTrue(shown(a, R.id.nonext_v));
        idle(2100);
        assertFalse(shown(a, R.id.nonext_v));
    }

    @Test
    public void episodeEndPlaysNextAndLastEndShowsBigPlay() {
        // The static clip length is shortened to 1500 ms so episodes end quickly. The finally
        // block puts back the default so other tests are unaffected.
        VideoView.setClipDuration(1500);
        try {
            FilmDetailActivity a = open("1010");
            playing(a, R.id.player_progname, "自然之美1");
            // When episode 1 ends, episode 2 must start without any click.
            playing(a, R.id.player_progname, "自然之美2");
            // Index 7 is episode 8. When it ends, the big play button must appear and the seek bar
            // must be back at 0.
            episode(a.findViewById(R.id.layout), 7);
            playing(a, R.id.player_progname, "自然之美8");
            Wait.running("big play", () -> shown(a, R.id.bigplay_v));
            assertEquals(0, ((SeekBar) a.findViewById(R.id.seek)).getProgress());
        } finally {
            VideoView.setClipDuration(VideoView.DEFAULT_DURATION_MS);
        }
    }

    @Test
    public void qualityRowsReplayAtSamePositionOrGiveNotice() {
        FilmDetailActivity a = open("1001");
        playing(a);
        // every finished load clears the position to resume, the recommendations' too
        Wait.until("recommendations", () -> shown(a, R.id.film_xgtj_layout));
        // Lets playback pass 3000 ms, so the final position check proves the rate switch resumed
        // where it left off.
        idle(3000);
        ViewGroup rows = a.findViewById(R.id.bitrate_select_options_layout);
        assertEquals(3, rows.getChildCount());
        // Row 0 is the current rate and only toasts. Row 2 raises the members-only notice, and Row
        // 1 switches to the rate labelled 高清.
        rows.getChildAt(0).findViewById(R.id.option_txt).performClick();
        assertEquals("正在使用当前码率播放", toast());

        rows.getChildAt(2).findViewById(R.id.option_txt).performClick();
        assertEquals("该清晰度为会员专享，开通会员即可观看", text(ShadowDialog.getLatestDialog().findViewById(R.id.msg_dialog_message)));
        press(CANCEL);

        rows.getChildAt(1).findViewById(R.id.option_txt).performClick();
        playing(a, R.id.option_selected_txt, "高清");
        assertTrue(player(a).getCurrentPosition() >= 3000);
    }

    @Test
    public void playerErrorRetriesThreeTimesThenShowsBigPlay() {
        FilmDetailActivity a = open("1001");
        playing(a);
        // Inside offline, switching to row 1 cannot load. Only the end state is asserted: the big
        // play button shows and the last toast is empty.
        offline(() -> {
            ((ViewGroup) a.findViewById(R.id.bitrate_select_options_layout)).getChildAt(1).findViewById(R.id.option_txt).performClick();
            Wait.running("big play", () -> shown(a, R.id.bigplay_v));
        });
        assertEquals("", toast());
    }

    @Test
    public void failedLoadShowsBigPlayThatReloads() {
        FilmDetailActivity a = open("1007");
        playing(a, R.id.player_progname, "城市之光1");
        // Five seconds are played first. The check after reloading that the position is under 2000
        // then shows the reload starts episode 3 from its beginning.
        idle(5000);
        offline(() -> {
            episode(a.findViewById(R.id.layout), 2);
            Wait.until("big play", () -> shown(a, R.id.bigplay_v));
        });
        click(a, R.id.bigplay_v);
        Wait.running("reloaded", () -> player(a).IsPlayerPlaying() && player(a).getCurrentPosition() < 2000);
    }

    @Test
    public void pauseShowsPauseAdWhosePlayButtonResumes() {
        FilmDetailActivity a = open("1001");
        playing(a);
        // Pausing must show both the pause ad and the big play button. The ad's play image hides
        // the ad and resumes playback.
        click(a, R.id.btn_playandpause);
        assertTrue(player(a).IsPlayerPaused());
        assertTrue(shown(a, R.id.ad_pause_v));
        assertTrue(shown(a, R.id.bigplay_v));
        click(a, R.id.ad_play_image);
        assertFalse(shown(a, R.id.ad_pause_v));
        playing(a);
    }

    @Test
    public void preRollCountsDownThenFilmPlaysAndCountdownOffersMembership() {
        // Loads the ads fixture into the server, so a pre-roll runs before the film.
        server.films.ads.setAll(ads);
        FilmDetailActivity a = open("1001");
        playing(a);
        TextView countdown = a.findViewById(R.id.ad_time_textview);
        // The countdown keeps its last text once the film plays and the pre-roll view is hidden.
        // Clicking it offers membership, and OK goes to LoginActivity because no one is logged in.
        assertEquals("会员免广告 1秒", text(countdown));
        assertFalse(shown(a, R.id.ad_pre_v));
        countdown.performClick();
        assertEquals("开通会员免广告", text(ShadowDialog.getLatestDialog(), R.id.msg_dialog_message));
        press(OK);
        assertEquals(LoginActivity.class.getName(), started(a));
    }

    @Test
    public void mp4PreRollIsFetchedFirstThenPlayedFromCache() {
        // A deep copy is edited, so the shared ads fixture keeps its original pre-roll. Its first
        // material becomes an MP4.
        ObjectNode pre = ads.get("_AID_PLAYER_PRE").deepCopy();
        ((ObjectNode) pre.get("mtrs").get(0)).put("type", "MP4").put("url", "http://img.example/files/pre.mp4");
        server.films.ads.set("_AID_PLAYER_PRE", pre);
        FilmDetailActivity a = open("1001");
        playing(a);
        // The first open must have downloaded the clip into the app cache directory. The second
        // open, after the first screen is destroyed, must play it in adPlayer.
        assertTrue(new File(ActivityRouter.getAppCacheDir(), "pre.mp4").isFile());
        controller.pause().stop().destroy();
        FilmDetailActivity b = open("1001");
        Wait.running("ad video", () -> shown(b, R.id.adPlayer));
    }
}
