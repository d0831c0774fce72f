/*
 * Opens PlayerActivity, CachePlayerActivity and VrPlayerActivity with intents built here and
 * drives them by touch, keys and clicks on the VideoViewShell with id vlc, checking titles,
 * controls, seeking, volume, brightness, locking, casting and the failure dialogs. Each test opens
 * several players in a row, so open() destroys the previous controller before building the next,
 * and tearDown ends the last one and restores the VideoView clip duration that one test shortens.
 * play() adds dismissing the first-run hint and waiting until the stream plays, which most
 * assertions rely on.
 */
package com.lanvezo.app.player;

import static com.lanvezo.testing.Network.network;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanvezo.app.R;
import com.lanvezo.app.panorama.VrPlayerActivity;
import com.lanvezo.app.panorama.vr.VrScreenHelper;
import com.lanvezo.app.view.VideoViewShell;
import com.lanvezo.dlna.DlnaManager;
import com.lanvezo.player.CachePlayerActivity;
import com.lanvezo.player.PlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;

import io.vov.vitamio.widget.VideoView;

/** J9 the full-screen online player, J10 its cast dialog, J12 offline playback, J13 the VR player. */
@RunWith(RobolectricTestRunner.class)
public class PlayersTest extends PlayerTestBase {

    /**
     * The player opened last; open() reads a and video from it.
     */
    private ActivityController<? extends Activity> controller;
    private Activity a;
    private VideoViewShell video;

    @After
    public void tearDown() {
        // The clip duration is static, so a shortened one would carry into later tests.
        VideoView.setClipDuration(VideoView.DEFAULT_DURATION_MS);
        close();
    }

    /** Closes the player opened before: its timer would go on sharing the players' static times. */
    private void close() {
        if (controller != null) {
            // Runs the lifecycle to its end so the player's timers stop with it.
            controller.pause().stop().destroy();
        }
    }

    /** An intent for the player with extras given as name, value pairs ("flag" an int). */
    private static Intent intent(Class<? extends Activity> type, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        // Extras come in name, value pairs and the array must have even length; ("pid", "1001",
        // "flag", "1") gives a String pid "1001" and an int flag 1.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i].equals("flag")) {
                intent.putExtra("flag", Integer.parseInt(extras[i + 1]));
            } else {
                intent.putExtra(extras[i], extras[i + 1]);
            }
        }
        return intent;
    }

    private void open(Intent intent) {
        String name = intent.getComponent().getClassName();
        // The type comes from the component name so an intent taken from a started activity, as in
        // the VR test, opens the right class; names without Vr or Cache give PlayerActivity.
        Class<? extends Activity> type = name.contains("Vr") ? VrPlayerActivity.class
                : name.contains("Cache") ? CachePlayerActivity.class : PlayerActivity.class;
        close();
        controller = Robolectric.buildActivity(type, intent).setup();
        a = controller.get();
        video = a.findViewById(R.id.vlc);
    }

    /** Opens the player, taps away the gesture hint shown before the first playing, waits for the stream. */
    private void play(Intent intent) {
        open(intent);
        // The hint only appears before the first playing, and while it shows the progress view
        // must be hidden.
        if (shown(a, R.id.hint)) {
            assertFalse(shown(a, R.id.progress_v));
            click(a, R.id.hint);
        }
        until("stream", video::IsPlayerPlaying);
    }

    private boolean key(int code) {
        // Calls the handler directly, skipping dispatch, and returns whether the activity consumed
        // the key.
        return a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    @Test
    public void programmePlaysWithItsControlsAndTheCastDialogOffersThePhone() {
        play(intent(PlayerActivity.class, "pid", "1001", "flag", "1"));
        assertEquals("功夫之王", text(a, R.id.player_progname));
        // A tap on the video brings up the control bar that the layout checks below measure.
        touch(video, 0.5f, 0.5f, 0.5f, 0.5f);
        assertTrue(shown(a, R.id.layout_contrlbar));
        View seek = a.findViewById(R.id.seek);
        // The seek bar must have width and lie between the play button on its left and the sound
        // button on its right.
        assertTrue(seek.getWidth() > 0 && a.findViewById(R.id.btn_sound).getLeft() >= seek.getRight());
        assertTrue(seek.getLeft() >= a.findViewById(R.id.btn_playandpause).getRight());
        assertEquals("02:00", text(a, R.id.text_time2));
        long before = video.getCurrentPosition();
        // A drag across a fifth of the width must seek at least 20 seconds forward.
        touch(video, 0.4f, 0.5f, 0.6f, 0.5f);
        assertTrue(video.getCurrentPosition() - before >= 20000);
        volume(5);
        // Dragging up 40% of the height on the right side raises the volume from 5 to 9.
        touch(video, 0.9f, 0.7f, 0.9f, 0.3f);
        assertEquals(9, volume(-1));
        // The same drag on the left side changes brightness instead of volume.
        touch(video, 0.1f, 0.7f, 0.1f, 0.3f);
        assertTrue(a.getWindow().getAttributes().screenBrightness > 0.5f);
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(8, volume(-1));
        click(a, R.id.btn_sound);
        assertEquals(0, volume(-1));

        // While locked Back is consumed and the activity stays, showing only the unlock view.
        click(a, R.id.player_btn_lock);
        assertTrue(key(KeyEvent.KEYCODE_BACK));
        assertTrue(!a.isFinishing() && shown(a, R.id.unlock_v));
        click(a, R.id.unlock_v);
        // A double tap pauses, and the big play button resumes.
        doubleTap(video);
        assertTrue(video.IsPlayerPaused());
        click(a, R.id.bigplay_v);
        assertTrue(video.IsPlayerPlaying());

        // Renderer search runs in the background, so the dialog is opened only after exactly one
        // device is found for its list.
        until("renderer found", () -> DlnaManager.getInstance().getDevices().size() == 1);
        click(a, R.id.player_btn_dlna);
        Dialog cast = ShadowDialog.getLatestDialog();
        assertEquals(1, ((ListView) cast.findViewById(R.id.listview1)).getAdapter().getCount());
        // Its OK button closes the dialog while playback on the phone continues.
        cast.findViewById(R.id.dlg_btn_ok).performClick();
        assertTrue(!cast.isShowing() && video.IsPlayerPlaying());
        // With the lock off, Back finishes the player.
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(a.isFinishing());
    }

    @Test
    public void liveChannelAndWebVideoPlayAndLiveIsNotSeekable() {
        // pid 101 with flag 2 opens the first live channel.
        play(intent(PlayerActivity.class, "pid", "101", "flag", "2"));
        assertEquals("直播一台", text(a, R.id.player_progname));
        touch(video, 0.5f, 0.5f, 0.5f, 0.5f);
        // A live stream shows LIVE instead of elapsed time, and its seek bar is disabled.
        assertEquals("LIVE", text(a, R.id.text_time1));
        assertFalse(a.findViewById(R.id.seek).isEnabled());
        // A URL-only intent, with no pid or flag, replaces the channel player.
        play(intent(PlayerActivity.class, "url", "http://video.example/files/web_clip.mp4", "title", "网页视频"));
        assertEquals("网页视频", text(a, R.id.player_progname));
    }

    @Test
    public void missingIdsFailedRequestsPaidProgrammesAndBrokenStreamsEndOrRetry() {
        // Without any extras the player refuses to start, and the dialog's button finishes it.
        open(intent(PlayerActivity.class));
        assertTrue(dialogText().contains("影片ID为空或者影片类别异常\n点击确定后退出播放"));
        press(true);
        assertTrue(a.isFinishing());

        // pid 1005 is expected to get the expired-address dialog once the hint is dismissed.
        open(intent(PlayerActivity.class, "pid", "1005", "flag", "1"));
        click(a, R.id.hint);
        until("expired dialog", () -> dialogText().contains("影片播放地址失效\n点击确定后退出播放"));
        press(true);
        assertTrue(a.isFinishing());

        // Offline the programme request fails and leaves the big play button, whose click after
        // returning online retries and plays.
        offline(() -> {
            open(intent(PlayerActivity.class, "pid", "1002", "flag", "1"));
            until("big play", () -> shown(a, R.id.bigplay_v));
        });
        click(a, R.id.bigplay_v);
        until("stream", video::IsPlayerPlaying);
        assertEquals("星际归途", text(a, R.id.player_progname));

        ObjectNode channel = (ObjectNode) server.live.channels.get(1);
        String url = channel.path("playurl").asText();
        // A broken address for channel 102, restored in finally as soon as the failure shows so
        // the later retry gets the working one.
        channel.put("playurl", "http://live.example/missing/live102.m3u8");
        try {
            open(intent(PlayerActivity.class, "pid", "102", "flag", "2"));
            until("big play", () -> shown(a, R.id.bigplay_v));
        } finally {
            channel.put("playurl", url);
        }
        assertEquals("", toast());
        click(a, R.id.bigplay_v); // tries the stream once more
        // The retry uses the restored address, so the big play button goes away.
        assertFalse(shown(a, R.id.bigplay_v));
    }

    @Test
    public void vrPlayerOpensOnlyOnLargeScreensWithNetworkAndPlaysTheProgrammeFullScreen() {
        Intent vr = intent(VrPlayerActivity.class, "vid", "1003", "flag", "2");
        // Launching from the application context is rejected before any screen check.
        VrScreenHelper.launchVrPlayer(vr, RuntimeEnvironment.getApplication());
        assertEquals("无法打开VR播发器", toast());
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // The default qualifiers give a screen too small for the helper, so nothing starts.
        VrScreenHelper.launchVrPlayer(vr, home);
        assertEquals("您的手机分辨率过低, 无法观看VR节目", toast());
        assertNull(shadowOf(home).getNextStartedActivity());

        // w400dp-h720dp at xxhdpi, three times, is 1200 by 2160 pixels, which passes the size
        // check; the activity is rebuilt so it picks up the new qualifiers.
        RuntimeEnvironment.setQualifiers("w400dp-h720dp-xxhdpi");
        home = Robolectric.buildActivity(Activity.class).setup().get();
        network(-1);
        VrScreenHelper.launchVrPlayer(vr, home);
        assertEquals("无网络条件下，无法观看VR节目", toast());
        network(ConnectivityManager.TYPE_WIFI);
        VrScreenHelper.launchVrPlayer(vr, home);
        // The intent the helper started is opened here, and its Vr class name makes open() build
        // VrPlayerActivity.
        play(shadowOf(home).getNextStartedActivity());
        assertEquals("夏日恋曲", text(a, R.id.player_progname));
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void downloadedFilePlaysWithItsControlsUntilItEndsAndADeletedOneIsRefused() throws IOException {
        // A temp file gives the player an existing path to play.
        File file = File.createTempFile("episode", ".mp4");
        play(intent(CachePlayerActivity.class, "VIDEO_PATH", file.getPath(), "VIDEO_NAME", "功夫之王"));
        assertEquals("功夫之王", text(a, R.id.player_progname));
        long before = video.getCurrentPosition();
        // A drag across 40% of the width must seek at least 47 seconds, and no seek overlay stays
        // after the gesture ends.
        touch(video, 0.3f, 0.5f, 0.7f, 0.5f);
        assertFalse(shown(a, R.id.seek_v));
        assertTrue(video.getCurrentPosition() - before >= 47000);
        volume(5);
        touch(video, 0.9f, 0.7f, 0.9f, 0.3f);
        assertTrue(volume(-1) > 5);
        click(a, R.id.btn_sound);
        assertEquals(0, volume(-1));
        click(a, R.id.player_btn_lock);
        // While locked the play/pause button does nothing, so playback continues.
        click(a, R.id.btn_playandpause);
        assertTrue(shown(a, R.id.unlock_v) && video.IsPlayerPlaying());
        click(a, R.id.unlock_v);
        doubleTap(video);
        assertTrue(video.IsPlayerPaused());
        // Once the file is gone, play/pause no longer resumes.
        file.delete();
        click(a, R.id.btn_playandpause);
        assertTrue(video.IsPlayerPaused());

        // Reopening the deleted path shows the removed-file dialog, and its button finishes the
        // player.
        open(intent(CachePlayerActivity.class, "VIDEO_PATH", file.getPath()));
        assertTrue(dialogText().contains("缓存的影片被删除了~\n点击确定后退出播放"));
        press(true);
        assertTrue(a.isFinishing());

        // A 1000 ms clip with no VIDEO_NAME: the title stays hidden and the player finishes by
        // itself at the end of the file.
        VideoView.setClipDuration(1000);
        File clip = File.createTempFile("clip", ".mp4");
        open(intent(CachePlayerActivity.class, "VIDEO_PATH", clip.getPath()));
        assertFalse(shown(a, R.id.player_progname));
        until("end of the file", a::isFinishing);
        clip.delete();
    }
}
