/*
 * Shared setup and helpers for the player tests: before each test a StubServer is started through
 * TestServer, static flags are cleared and a GbMediaPlayerService is created whose binder
 * Robolectric returns to bindService calls. The helpers act on views, dialogs and the audio stream
 * as a user would and read back what the screen shows, with texts() flattening a view tree into
 * one '|'-separated string the tests compare whole. Background work is awaited with until(), while
 * the touch helpers move the main looper clock so delayed reactions run before the next assertion.
 */
package com.lanvezo.app.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvezo.app.MainApplication;
import com.lanvezo.app.R;
import com.lanvezo.app.activity.ZhiboActivity;
import com.lanvezo.app.fragments.zhibofragment.ZbFragment;
import com.lanvezo.app.service.GbMediaPlayerService;
import com.lanvezo.app.user.UserSession;
import com.lanvezo.player.BasePlayerActivity;
import com.lanvezo.player.CachePlayerActivity;
import com.lanvezo.player.PlayerActivity;
import com.lanvezo.stubserver.AccountApi;
import com.lanvezo.stubserver.StubServer;
import com.lanvezo.testing.TestServer;
import com.lanvezo.testing.Wait;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import middleware.dlna.DMC;

/** The stand-in server, fresh statics, and the looper clock the player stand-ins run on. */
abstract class PlayerTestBase {

    /**
     * Started anew before every test; tests edit its data in place and restore it in finally
     * blocks.
     */
    protected StubServer server;
    /**
     * Exposed so tests can reach the service's system services and call onDestroy themselves.
     */
    protected GbMediaPlayerService radio;

    @Before
    public void startServer() throws IllegalAccessException {
        server = TestServer.start();
        // isVip is static and tests switch it, so it starts false in every test.
        MainApplication.isVip = false;
        DMC.DMC_DeInit();
        // timestamps and busy flags kept in static fields, left over from earlier tests (even other parts')
        for (Class<?> type : new Class<?>[] {PlayerActivity.class, BasePlayerActivity.class, CachePlayerActivity.class,
                ZhiboActivity.class, ZbFragment.class}) {
            // Only non-final static long and boolean fields are reset, to 0 and false; statics of
            // other types keep their values.
            for (Field f : type.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    // The fields are usually private, so access checks are turned off before
                    // writing them.
                    f.setAccessible(true);
                    if (f.getType() == long.class) {
                        f.setLong(null, 0);
                    } else if (f.getType() == boolean.class) {
                        f.setBoolean(null, false);
                    }
                }
            }
        }
        // Robolectric binds no real service: GbFragment gets the radio service's own binder
        Application app = RuntimeEnvironment.getApplication();
        // create() runs the service's onCreate, so it is set up before any fragment binds to it.
        radio = Robolectric.buildService(GbMediaPlayerService.class).create().get();
        // Every bindService for this component now connects to this binder, so all bound clients
        // share the single radio instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, GbMediaPlayerService.class), radio.onBind(null));
    }

    static void idle(long ms) {
        // Runs the main looper tasks due within ms while advancing its clock by that much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits for background work while the looper clock moves on. */
    static void until(String what, BooleanSupplier condition) {
        Wait.running(what, condition);
    }

    /** The music volume, set first unless set < 0. */
    static int volume(int set) {
        // Returns the level after the optional set, so volume(5) reads back 5 when accepted and
        // volume(-1) only reads.
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        if (set >= 0) {
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, set, 0);
        }
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /** Runs r with the server unreachable. */
    static void offline(Runnable r) {
        TestServer.pointedAt("http://127.0.0.1:9", r);
    }

    static void login(StubServer server, AccountApi.User u) {
        // Stores the token the server issues for u, together with u's id, in UserSession so the
        // app acts as that user.
        UserSession.setToken(server.accounts.login(u));
        UserSession.setUserId(u.userId);
    }

    static boolean shown(View v) {
        // Null-safe; isShown is false if the view or any ancestor is not visible.
        return v != null && v.isShown();
    }

    static boolean shown(Activity a, int id) {
        return shown(a.findViewById(id));
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The latest dialog's first (true) or second button. */
    static void press(boolean first) {
        // Buttons are found by the msg_dialog ids, so this only works on dialogs built with those
        // ids.
        ShadowDialog.getLatestDialog().findViewById(first ? R.id.msg_dialog_positive : R.id.msg_dialog_negative).performClick();
    }

    static String dialogText() {
        // Empty when the latest dialog has been dismissed, so a closed dialog never matches a text
        // check.
        return ShadowDialog.getLatestDialog().isShowing() ? texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()) : "";
    }

    /** Every text shown under v, each followed by '|'. */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        // Hidden views add nothing, nor do their children; a visible layout with a title "A" and a
        // button "B" yields "A|B|", since buttons are TextViews.
        if (v.getVisibility() == View.VISIBLE) {
            if (v instanceof TextView) {
                sb.append(((TextView) v).getText()).append('|');
            }
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** A finger on v from (fx, fy) to (tx, ty), as fractions of its size; no move is a tap. */
    static void touch(View v, float fx, float fy, float tx, float ty) {
        // Fractions are scaled by the view size; from 0.4 to 0.6 on a 1000-pixel-wide view the
        // down is at 400, moves at 450, 500, 550 and 600, and the up at 600.
        int w = v.getWidth();
        int h = v.getHeight();
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fx * w, fy * h, 0));
        // No move events when start and end match, so the gesture reads as a tap.
        for (int i = 1; i <= 4 && (fx != tx || fy != ty); i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    (fx + (tx - fx) * i / 4) * w, (fy + (ty - fy) * i / 4) * h, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, tx * w, ty * h, 0));
        // Lets what the views posted after the gesture run before the caller asserts.
        idle(400);
    }

    static void doubleTap(View v) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 2; i++) {
            // Two down and up pairs 80 ms apart at pixel (100, 100), each 30 ms long; the looper
            // is not idled, so delayed reactions are left to the caller.
            v.dispatchTouchEvent(MotionEvent.obtain(t + 80 * i, t + 80 * i, MotionEvent.ACTION_DOWN, 100, 100, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(t + 80 * i, t + 80 * i + 30, MotionEvent.ACTION_UP, 100, 100, 0));
        }
    }

    /** A finger pulling a list down from its top: its refresh. */
    static void pull(View list) {
        // From the top edge down the full height at the horizontal middle.
        touch(list, 0.5f, 0f, 0.5f, 1f);
    }
}
