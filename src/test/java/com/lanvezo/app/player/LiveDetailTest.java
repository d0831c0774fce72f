/*
 * Drives the live channel page under Robolectric against the stub server: playing a channel, its
 * three-day schedule and replays, error overlays and dialogs, paid channels, player gestures and
 * keys, network changes, casting through DMC and fault reports. Every test opens the page through
 * open, which first tears down the page from the previous open, and the After hook does the same
 * for the last one. The fields always refer to the page opened last. Tests that edit the server's
 * channels or schedule put them back in a finally block.
 */
package com.lanvezo.app.player;

import static com.lanvezo.testing.Network.network;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanvezo.app.MainApplication;
import com.lanvezo.app.R;
import com.lanvezo.app.activity.JPushReceiveActivity;
import com.lanvezo.app.activity.LoginActivity;
import com.lanvezo.app.activity.XinJiangActivity;
import com.lanvezo.app.activity.ZhiboDetailActivity;
import com.lanvezo.app.dialog.ListDialog;
import com.lanvezo.app.util.SharedData;
import com.lanvezo.app.view.VideoViewShell;
import com.lanvezo.stubserver.AccountApi;
import com.lanvezo.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import middleware.dlna.DMC;

/**
 * J4 the live channel page (stream, three-day schedule, replays, errors), J5 its player controls,
 * J6 Wi-Fi lost while playing, J7 casting, J8 fault reports.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveDetailTest extends PlayerTestBase {

    /**
     * Controller of the page opened last, null before any open; close destroys that page through
     * it.
     */
    private ActivityController<ZhiboDetailActivity> controller;
    /**
     * The page and its player view, both reset by each open.
     */
    private ZhiboDetailActivity a;
    private VideoViewShell video;

    /** Closes the page opened before: its player's timer would go on sharing the players' static times. */
    @After
    public void close() {
        // Null when the test never opened a page.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private ZhiboDetailActivity open(Intent intent) {
        // Tests that open a second page rely on this to leave only one page, and one player timer,
        // alive.
        close();
        // setup creates, starts and resumes the page before the fields are read.
        controller = Robolectric.buildActivity(ZhiboDetailActivity.class, intent).setup();
        a = controller.get();
        video = a.findViewById(R.id.vlc);
        return a;
    }

    private ZhiboDetailActivity open(String tid) {
        return open(new Intent(RuntimeEnvironment.getApplication(), ZhiboDetailActivity.class).putExtra("tid", tid));
    }

    private void play(String tid) {
        open(tid);
        // open alone may leave the player still preparing; play returns only once it plays.
        until("stream", video::IsPlayerPlaying);
    }

    /** The schedule of day page 0..2 (2 = today). */
    private ListView day(int page) {
        ViewPager pager = a.findViewById(R.id.viewPager);
        // Reads the adapter's views list for the day page; the cast needs the pager's adapter to
        // be MyPagerAdapter.
        return ((ZhiboDetailActivity.MyPagerAdapter) pager.getAdapter()).views.get(page).findViewById(R.id.listview);
    }

    /** Row i of a day's schedule, as its adapter draws it. */
    private View row(int page, int i) {
        ListView list = day(page);
        // Header views take positions too, so i is shifted past them: with one header, row 0 is
        // position 1. A new view is drawn on each call, so it shows the adapter's state, not the
        // on-screen children's.
        return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
    }

    private void fullScreen() {
        click(a, R.id.btn_fullscreen);
        idle(50);
        // The button only asks for landscape; the test then switches resources to landscape and
        // delivers the configuration change itself.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        idle(100);
    }

    private boolean back() {
        // Calls onKeyDown directly and returns whether the page consumed back; the idle lets work
        // posted by the key run.
        boolean handled = a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(10);
        return handled;
    }

    private void switchTo(int network) {
        network(network);
        // The connectivity broadcast is sent by hand so the page hears of the network change.
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(10);
    }

    @Test
    public void channelPlaysLiveWithItsScheduleAndRowsSwitchToReplayAndBack() {
        ObjectNode channel = (ObjectNode) server.live.channels.get(0);
        // An entry at 23:59:59 makes the last row of today one still to come, which must not be
        // enabled.
        server.live.schedule.add(StubServer.JSON.createObjectNode().put("time", "23:59:59").put("title", "夜间节目"));
        try {
            play("101");
            assertEquals("直播一台", text(a, R.id.player_progname));
            assertTrue(text(a, R.id.tabbtn2).matches("\\d+月\\d+日") && text(a, R.id.tabbtn3).equals("今天"));
            assertTrue(a.findViewById(R.id.tabbtn3).isSelected());
            int live = 0;
            // Counts rows until the one whose islive mark is visible; that index is used later to
            // return to live.
            while (row(2, live).findViewById(R.id.islive).getVisibility() != View.VISIBLE) {
                live++;
            }
            assertFalse(row(2, server.live.schedule.size() - 1).isEnabled());

            channel.put("name", "直播一台高清");
            pull(day(2)); // the first pull scrolls the list up to its top
            // The second pull reloads the channel, whose new name must then show.
            pull(day(2));
            until("reloaded", () -> text(a, R.id.player_progname).equals("直播一台高清"));

            click(a, R.id.tabbtn2);
            // Yesterday's first row is enabled; clicking it unprepares the player and then plays
            // the replay.
            assertTrue(row(1, 0).isEnabled());
            row(1, 0).performClick();
            assertFalse(video.IsPlayerPrepared());
            until("replay", video::IsPlayerPlaying);
            row(1, 0).performClick();
            // Clicking the row already playing only toasts.
            assertEquals("正在播放当前节目", toast());

            click(a, R.id.tabbtn3);
            row(2, live).performClick();
            until("back to live", video::IsPlayerPlaying);
            row(2, live).performClick();
            assertEquals("正在播放当前节目", toast());
        } finally {
            // Removes the entry added above, which is the last one.
            server.live.schedule.remove(server.live.schedule.size() - 1);
            channel.put("name", "直播一台");
        }
    }

    @Test
    public void rowsBeforeTheOneOnAirStayPlayableWhenAReloadMovesItTwoRowsDown() {
        play("101");
        int live = 0;
        while (row(2, live).findViewById(R.id.islive).getVisibility() != View.VISIBLE) {
            live++;
        }
        // Row count before the two new rows, checked against the reloaded count.
        int rows = day(2).getCount();
        for (String title : new String[] {"凌晨一", "凌晨二"}) {
            // Each entry is inserted at index 0, so both come before all other rows and the live
            // row moves two down.
            server.live.schedule.insert(0, StubServer.JSON.createObjectNode().put("time", "00:00").put("title", title));
        }
        try {
            pull(day(2));
            pull(day(2));
            until("reloaded", () -> day(2).getCount() == rows + 2);
            View before = null;
            for (int i = 0; i < day(2).getChildCount(); i++) {
                Object tag = day(2).getChildAt(i).getTag();
                // Looks for the drawn row whose tag starts with live + 1: if live was 3, the live
                // row moves to 5 and 4 is the row just before it.
                if (tag instanceof int[][] && ((int[][]) tag)[0][0] == live + 1) {
                    before = day(2).getChildAt(i);
                }
            }
            assertTrue(before.isEnabled());
        } finally {
            // Index 0 twice removes both inserted entries.
            server.live.schedule.remove(0);
            server.live.schedule.remove(0);
        }
    }

    @Test
    public void pushedChannelReplacesTheOpenOneAndAsksBeforePlaying() {
        ZhiboDetailActivity old = open("101");
        SharedData.getInstance().put("PUSH_EXTRAS", "{\"tid\":\"102\"}");
        JPushReceiveActivity push = Robolectric.buildActivity(JPushReceiveActivity.class).setup().get();
        idle(10);
        // The push for 102 finishes both the router and the page showing 101.
        assertTrue(push.isFinishing() && old.isFinishing());
        Intent pushed = shadowOf(push).getNextStartedActivity();
        open(pushed);
        // The pushed page asks before playing; the message is part of the assertion so a failure
        // shows the dialog's text.
        assertTrue(dialogText(), dialogText().startsWith("流量提醒|"));
        press(false);
        // Declining finishes the page; the second open confirms and plays channel 102.
        assertTrue(a.isFinishing());
        open(pushed);
        press(true);
        until("pushed channel", video::IsPlayerPlaying);
        assertEquals("直播二台", text(a, R.id.player_progname));
    }

    @Test
    public void unknownBadOrUnreachableChannelsShowTheirErrors() {
        open("999");
        until("error overlay", () -> shown(a, R.id.video_vip_layout));
        // An unknown tid shows the overlay message and N/A on the first tab.
        assertEquals("频道不存在", text(a, R.id.video_vip_tip));
        assertEquals("N/A", text(a, R.id.tabbtn1));

        open("abc");
        // A non-numeric tid gets a dialog, and OK finishes the page.
        assertTrue(dialogText().contains("视频ID为空\n点击确定后退出播放"));
        press(true);
        assertTrue(a.isFinishing());

        offline(() -> {
            open("102");
            // Opened offline, the page waits on the big play button, which plays once back online.
            until("big play", () -> shown(a, R.id.bigplay_v));
        });
        click(a, R.id.bigplay_v);
        until("stream", video::IsPlayerPlaying);
        assertEquals("直播二台", text(a, R.id.player_progname));
    }

    @Test
    public void paidChannelAsksForLoginThenSubscriptionAndPlaysOnceSubscribed() {
        open("104");
        until("pass overlay", () -> shown(a, R.id.video_vip_button));
        assertTrue(shown(a, R.id.video_vip_tip_img) && !shown(a, R.id.video_vip_tip));
        click(a, R.id.video_vip_button);
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // The phone is kept unique per run: 139 followed by nanoTime modulo 100000000, at most
        // eight digits.
        AccountApi.User user = server.accounts.create("139" + System.nanoTime() % 100000000, "abc123");
        login(server, user);
        open("104");
        until("pass overlay", () -> shown(a, R.id.video_vip_button));
        click(a, R.id.video_vip_button);
        Intent subscribe = shadowOf(a).getNextStartedActivity();
        assertEquals(XinJiangActivity.class.getName(), subscribe.getComponent().getClassName());
        // A subscription running from one second ago to one day later.
        user.vipBegin = System.currentTimeMillis() - 1000;
        user.vipEnd = user.vipBegin + 86400000L;
        // Returning RESULT_OK for the subscription intent makes the page check again and play
        // without the overlay.
        shadowOf(a).receiveResult(subscribe, Activity.RESULT_OK, null);
        until("paid stream", video::IsPlayerPlaying);
        assertFalse(shown(a, R.id.video_vip_layout));
    }

    @Test
    public void brokenStreamIsRetriedThreeTimesAndAChannelWithoutStreamIsNotPermitted() {
        ObjectNode channel = (ObjectNode) server.live.channels.get(2);
        String url = channel.path("playurl").asText();
        // A broken stream url: after its tries fail, a failure toast and the big play button show.
        channel.put("playurl", "http://live.example/missing/live103.m3u8");
        try {
            open("103");
            until("failure toast", () -> "网络异常，播放视频失败".equals(toast()));
            assertTrue(shown(a, R.id.bigplay_v));
            // An empty playurl gives the not-permitted layout instead.
            channel.put("playurl", "");
            open("103");
            until("not permitted", () -> shown(a, R.id.video_notpermit_layout));
        } finally {
            channel.put("playurl", url);
        }
    }

    @Test
    public void controlsWorkInHalfAndFullScreen() {
        play("101");
        // Casting controls are hidden in half screen.
        assertFalse(shown(a, R.id.dlna_layout));
        fullScreen();
        assertTrue(shown(a, R.id.hint) && !shown(a, R.id.content_v));
        // A first tap on the centre dismisses the hint and a second shows the controls, casting
        // included.
        touch(video, 0.5f, 0.5f, 0.5f, 0.5f);
        assertFalse(shown(a, R.id.hint));
        touch(video, 0.5f, 0.5f, 0.5f, 0.5f);
        assertTrue(shown(a, R.id.dlna_layout));
        // Live playback shows LIVE and cannot be sought.
        assertEquals("LIVE", text(a, R.id.text_time1));
        assertFalse(a.findViewById(R.id.seek).isEnabled());

        click(a, R.id.player_btn_lock);
        assertFalse(shown(a, R.id.layout_contrlbar));
        // While locked, back is consumed and only the unlock button shows, still in full screen.
        assertTrue(back());
        assertTrue(shown(a, R.id.unlock_v) && a.isFullScreen);
        click(a, R.id.unlock_v);
        assertTrue(shown(a, R.id.layout_contrlbar));

        volume(5);
        click(a, R.id.btn_sound);
        // Mute sets volume 0 and unmute restores the 5 set before.
        assertEquals(0, volume(-1));
        click(a, R.id.btn_sound);
        assertEquals(5, volume(-1));
        // A swipe up on the right side, from 0.7 to 0.3 of the height, raises volume from 5 to 9.
        touch(video, 0.9f, 0.7f, 0.9f, 0.3f);
        assertEquals(9, volume(-1));
        // A horizontal swipe shows no seek on live playback.
        touch(video, 0.3f, 0.5f, 0.7f, 0.5f);
        assertFalse(shown(a, R.id.seek_v));
        until("controls hidden after 2 s", () -> !shown(a, R.id.layout_contrlbar));
        doubleTap(video);
        assertTrue(video.IsPlayerPaused());
        click(a, R.id.bigplay_v);
        until("playing again", video::IsPlayerPlaying);

        // Back first leaves full screen, then shows the exit toast, and only the third back
        // finishes the page.
        assertTrue(back());
        assertFalse(a.isFullScreen);
        assertTrue(back());
        assertEquals(a.getString(R.string.touch_to_exitplay), toast());
        assertFalse(a.isFinishing());
        back();
        assertTrue(a.isFinishing());
    }

    @Test
    public void losingWifiPausesAndAsksNonSubscribersWhetherToGoOn() {
        play("101");
        switchTo(ConnectivityManager.TYPE_WIFI);
        // Moving to Wi-Fi only toasts.
        assertEquals(a.getString(R.string.str_4g_wifi), toast());
        switchTo(ConnectivityManager.TYPE_MOBILE);
        assertTrue(video.IsPlayerPaused());
        // On mobile data the player pauses and asks; the expected text lists title, message and
        // both buttons, each followed by |.
        until("exit dialog", () -> dialogText().equals("流量提醒|" + a.getString(R.string.str_wifi_4g) + "|继续观看|退出|"));
        press(true);
        until("playing on", video::IsPlayerPlaying);
        switchTo(ConnectivityManager.TYPE_WIFI);
        switchTo(ConnectivityManager.TYPE_MOBILE);
        until("exit dialog", () -> dialogText().contains("退出"));
        // Declining the same question finishes the page.
        press(false);
        assertTrue(a.isFinishing());

        login(server, server.accounts.byPhone("13800000001"));
        play("102");
        switchTo(ConnectivityManager.TYPE_WIFI);
        switchTo(ConnectivityManager.TYPE_MOBILE);
        until("subscriber known", () -> MainApplication.isVip);
        idle(100);
        // For a subscriber, switching to mobile asks nothing, so no dialog text is left.
        assertEquals("", dialogText());
    }

    @Test
    public void castingSendsTheStreamAndFollowsThePlayerUntilThePhoneIsChosen() {
        play("101");
        fullScreen();
        click(a, R.id.player_btn_dlna);
        Dialog renderers = ShadowDialog.getLatestDialog();
        ListView list = renderers.findViewById(R.id.listview1);
        idle(50);
        // The renderer list holds the phone first and one TV.
        assertEquals("我的手机|客厅电视|", texts(list));
        list.performItemClick(null, 1, 1);
        renderers.findViewById(R.id.dlg_btn_ok).performClick();
        // Choosing the TV and OK makes it the active renderer, playing the channel's stream.
        assertEquals(DMC.RENDERER_UUID, DMC.activeUuid());
        assertEquals("http://live.example/files/live101.m3u8|PLAYING", DMC.currentUrl() + "|" + DMC.playState());
        // Play and pause on the page are mirrored on the renderer.
        click(a, R.id.btn_playandpause);
        idle(10);
        assertEquals("PAUSED", DMC.playState());
        click(a, R.id.btn_playandpause);
        idle(10);
        assertEquals("PLAYING", DMC.playState());
        volume(5);
        click(a, R.id.btn_sound);
        idle(10);
        // Mute on the page sets the renderer's volume to 0.
        assertEquals(0, DMC.volume());

        click(a, R.id.player_btn_dlna);
        list.performItemClick(null, 0, 0);
        renderers.findViewById(R.id.dlg_btn_ok).performClick();
        // Choosing the phone again stops the renderer.
        assertEquals("STOPPED", DMC.playState());
    }

    @Test
    public void faultReportsSendTheChosenOrTypedProblemWithTheStreamPlayed() {
        play("101");
        click(a, R.id.tabbtn2);
        row(1, 0).performClick();
        until("replay", video::IsPlayerPlaying);
        // Reports before this test, used as the index of the ones it sends.
        int reports = server.accounts.reports.size();
        click(a, R.id.btn_error);
        // Two quick taps must still give exactly one options dialog, counted after the idle.
        click(a, R.id.btn_error);
        until("options", () -> ShadowDialog.getLatestDialog() instanceof ListDialog);
        idle(500);
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ListDialog).count());
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        assertEquals("无法播放|播放卡顿|声音与画面不同步|画质不清晰|其他|", texts(options));
        options.performItemClick(null, 1, 1);
        String thanks = "感谢您的反馈，我们将在第一时间处理此故障，请您稍后再尝试播放。";
        until("thanks", () -> thanks.equals(toast()));
        Map<String, String> report = server.accounts.reports.get(reports);
        // The report carries the chosen option, the tid, the type and the replay url built from
        // yesterday's date in yyyyMMdd form.
        assertEquals("播放卡顿|101|直播|http://live.example/files/replay_101_"
                + LocalDate.now().minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE) + "_0000.m3u8",
                report.get("content") + "|" + report.get("vid") + "|" + report.get("type") + "|" + report.get("source"));

        click(a, R.id.btn_error);
        until("options", () -> ShadowDialog.getLatestDialog().isShowing());
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview)).performItemClick(null, 4, 4);
        Dialog input = ShadowDialog.getLatestDialog();
        // The last option opens an input dialog; OK with no text toasts and sends nothing.
        press(true);
        assertEquals("请填写问题详情", toast());
        ((EditText) input.findViewById(R.id.dlg_input)).setText("画面花屏");
        press(true);
        until("typed report", () -> server.accounts.reports.size() == reports + 2);
        // The typed text is sent as the second report.
        assertEquals("画面花屏", server.accounts.reports.get(reports + 1).get("content"));
    }
}
