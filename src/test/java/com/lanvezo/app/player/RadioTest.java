/*
 * Drives the radio page of ZhiboActivity, the third pager page, whose Gallery cards start and stop
 * stations through the GbMediaPlayerService bound in PlayerTestBase. ShadowMediaPlayer is given
 * media info for the station addresses before the screen is built, and card() reads each card's
 * state back from its progress view and play icon, which await() polls for the first two cards
 * together. Call states set on the service's TelephonyManager check that ringing stops a station
 * and idle replays it, and the last test ends the screen to check the service frees its player and
 * call listener.
 */
package com.lanvezo.app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.DataSetObserver;
import android.media.MediaPlayer;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvezo.app.R;
import com.lanvezo.app.activity.LoginActivity;
import com.lanvezo.app.activity.ZhiboActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J3 the radio page: stations played by the background service and stopped by phone calls. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest extends PlayerTestBase {

    /**
     * Kept so the last test can run the activity's lifecycle to its end.
     */
    private ActivityController<ZhiboActivity> screen;
    private ZhiboActivity live;
    private Gallery gallery;

    @Before
    public void streams() {
        // Each station stream lasts 600000 ms and takes 400 ms to prepare, so buffering shows
        // before playing.
        stream("radio201", new ShadowMediaPlayer.MediaInfo(600000, 400));
        stream("radio202", new ShadowMediaPlayer.MediaInfo(600000, 400));
        screen = Robolectric.buildActivity(ZhiboActivity.class).setup();
        live = screen.get();
        until("pages", () -> ((ViewPager) live.findViewById(R.id.view_pager)).getAdapter() != null);
    }

    private static void stream(String name, ShadowMediaPlayer.MediaInfo info) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://radio.example/files/" + name + ".mp3"), info);
    }

    private void showRadioPage(boolean wait) {
        ((ViewPager) live.findViewById(R.id.view_pager)).setCurrentItem(2);
        gallery = live.findViewById(R.id.gb_gallery);
        if (wait) {
            // Three stations are expected; callers that pass false handle a failing load
            // themselves.
            until("stations", () -> gallery.getAdapter().getCount() == 3);
        }
    }

    /** How the first two stations' cards show: "idle", "buffering" or "playing" each. */
    private void await(String first, String second) {
        until(first + "," + second, () -> (card(0) + "," + card(1)).equals(first + "," + second));
    }

    private String card(int position) {
        // A fresh card is built from the adapter, so the state comes from its data rather than
        // from the gallery's last drawn children.
        View card = gallery.getAdapter().getView(position, null, gallery);
        // A visible progress view counts as buffering whatever the icon shows.
        if (card.findViewById(R.id.progressImg).getVisibility() == View.VISIBLE) {
            return "buffering";
        }
        int icon = shadowOf(((ImageView) card.findViewById(R.id.imageView2)).getDrawable()).getCreatedFromResId();
        // Any icon other than the playing drawable counts as idle.
        return icon == R.drawable.gb_playing2 ? "playing" : "idle";
    }

    private void tap(int position) {
        gallery.performItemClick(null, position, 0);
    }

    @Test
    public void tappedStationBuffersThenPlaysAnotherTapSwitchesAndTheSameTapStops() {
        showRadioPage(true);
        assertTrue(texts(gallery).contains("音乐之声"));
        tap(0);
        // The second tap comes while the first station's address is still being fetched, so it is
        // turned away and only the first station buffers.
        tap(1);
        assertEquals("正在请求地址,请稍后", toast());
        await("buffering", "idle");
        // A tap during buffering only toasts; the 400 ms preparation then ends in playing.
        tap(1);
        assertEquals("正在缓冲数据,请稍后", toast());
        await("playing", "idle");
        // Tapping another station moves playback to it, and tapping the playing one stops it.
        tap(1);
        await("idle", "playing");
        tap(1);
        await("idle", "idle");

        volume(5);
        // The volume key is consumed and raises the music volume by one step.
        assertTrue(live.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(6, volume(-1));
    }

    @Test
    public void ringingStopsTheStationTheCallsEndReplaysItAndABrokenStreamStops() {
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(600000, 400);
        // radio202 is replaced by a stream that fails 300 ms into playback.
        broken.scheduleErrorAtOffset(300, 1, 0);
        stream("radio202", broken);
        showRadioPage(true);
        tap(0);
        await("playing", "idle");
        // The service's own telephony manager, whose call state the station reacts to.
        TelephonyManager phone = (TelephonyManager) radio.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        await("idle", "idle");
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        await("playing", "idle");

        // The second station plays and then stops by itself at the scheduled error.
        tap(1);
        await("idle", "playing");
        await("idle", "idle");
    }

    @Test
    public void failedListsShowTheReloadViewAndAStationWithoutStreamOpensTheLogin() {
        offline(() -> {
            // The stations are requested offline, so the page toasts and shows the reload view.
            showRadioPage(false);
            until("network toast", () -> "您的网络不给力啊~".equals(toast()));
        });
        View reload = live.findViewById(R.id.reload_layout);
        assertTrue(shown(reload));
        // Without category index 2 the reload is answered with the server's error toast and the
        // reload view stays.
        JsonNode radioCategory = server.live.categories.remove(2);
        try {
            reload.performClick();
            // The second click lands while the first reload is in flight and only toasts.
            reload.performClick();
            assertEquals("您点太快了，请稍后", toast());
            until("server error", () -> "栏目不存在".equals(toast()));
            assertTrue(shown(reload));
        } finally {
            // Put back before the next reload so that one succeeds.
            server.live.categories.insert(2, radioCategory);
        }
        reload.performClick();
        until("stations", () -> shown(gallery) && gallery.getAdapter().getCount() == 3);

        // The third station is expected to get no stream address: it toasts, opens LoginActivity
        // and stays idle.
        tap(2);
        until("no stream toast", () -> "广播播放地址获取失败".equals(toast()));
        assertEquals(LoginActivity.class.getName(), shadowOf(live).getNextStartedActivity().getComponent().getClassName());
        assertEquals("idle", card(2));
    }

    @Test
    public void aStreamThePlayerCannotOpenEndsItsBuffering() {
        // Opening radio202 makes the media player throw this IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://radio.example/files/radio202.mp3"),
                new IOException("unreadable"));
        showRadioPage(true);
        List<String> cards = new ArrayList<>();
        // Each data change records card 1's state, since the buffering phase can be too short for
        // polling to catch.
        gallery.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                cards.add(card(1));
            }
        });
        tap(1);
        // Exactly buffering and then idle, with no playing in between.
        until("buffering given up", () -> cards.equals(Arrays.asList("buffering", "idle")));
    }

    @Test
    public void closingThePageLetsTheServiceGoAndItsEndReleasesThePlayerAndTheCallListener() {
        showRadioPage(true);
        tap(0);
        await("playing", "idle");
        // Taken before teardown so its state can still be checked after the service releases it.
        MediaPlayer player = ReflectionHelpers.getField(radio, "mediaPlayer");
        // Destroying the screen must unbind every connection to the service.
        screen.pause().stop().destroy();
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        radio.onDestroy(); // what the system does once the last client has gone
        // The End state shows the service released its media player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // No broadcast follows a ringing call, so the service's call listener no longer reacts.
        int sent = shadowOf(app).getBroadcastIntents().size();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(sent, shadowOf(app).getBroadcastIntents().size());
    }
}
