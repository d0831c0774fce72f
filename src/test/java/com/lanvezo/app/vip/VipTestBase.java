/*
 * Shared setup and helpers for the VIP tests. The test server is started before each test and
 * again after it, and the statically held loading dialog is cleared between tests. Each login()
 * creates an account with a fresh phone number. Helpers drive the UI, read toasts and text, and
 * wait on the main looper either through Wait.until or through step(), which runs one task at a
 * time. post() calls the server over plain HttpURLConnection.
 */
package com.lanvezo.app.vip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.lanvezo.app.MainApplication;
import com.lanvezo.app.dialog.LoadingDialogHelper;
import com.lanvezo.app.user.UserSession;
import com.lanvezo.stubserver.AccountApi;
import com.lanvezo.stubserver.StubServer;
import com.lanvezo.testing.Screens;
import com.lanvezo.testing.TestServer;
import com.lanvezo.testing.Wait;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/** The stand-in server and a fresh logged-in account for each test of this part. */
public abstract class VipTestBase {
    /**
     * Static, so numbers stay unique across the tests in one JVM; the first is 7000.
     */
    private static int nextPhone = 7000;
    protected StubServer server;

    @Before
    public void startServer() {
        server = TestServer.start();
        // The flag is static, so a member state from an earlier test would carry over without this
        // reset.
        MainApplication.isVip = false;
        // a loading dialog an earlier test left open belongs to a window that is gone
        ReflectionHelpers.setStaticField(LoadingDialogHelper.class, "loadingDialog", null);
    }

    @After
    public void reachServer() {
        // Starting again after each test undoes serverUnreachable before the next test.
        TestServer.start();
        LoadingDialogHelper.dismissLoading();
    }

    /** Points the app at a port where nothing listens (until the test ends). */
    protected static void serverUnreachable() {
        // Port 1 on loopback has no listener, so connections are refused.
        System.setProperty("lanvezo.server", "http://127.0.0.1:1");
    }

    /** A new account logged in on this device; carrier numbers start with 130. */
    protected AccountApi.User login(boolean carrier) {
        // For example 13955557000 for the first non-carrier account; every account uses the
        // password abc123.
        AccountApi.User u = server.accounts.create((carrier ? "1305555" : "1395555") + nextPhone++, "abc123");
        // The token and user id go into UserSession, which the app's requests read.
        UserSession.setToken(server.accounts.login(u));
        UserSession.setUserId(u.userId);
        return u;
    }

    /** Starts the screen the intent names, as Android would. */
        protected static <A extends Activity> A open(Intent intent) {
        return Screens.open(intent);
    }

    protected static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Runs main-looper tasks one at a time until the condition holds, so what is queued after it waits. */
    protected static void step(BooleanSupplier condition) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Fails with "timed out" after 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // When the looper is idle, sleep 10 ms so background threads can post their work.
            if (main.isIdle()) {
                SystemClock.sleep(10);
            } else {
                main.runOneTask();
            }
        }
    }

    /** A slow vertical drag on the view, as a finger makes it (it stops before it lifts, so nothing flings). */
    protected static void drag(View v, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves 100 ms apart, evenly spaced; a drag from 400 to -2000 moves 240 px per
            // step.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
        }
        // A final move at the same spot 2 s after the last one leaves no speed at lift, so nothing
        // flings.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_MOVE, 100, toY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    protected static void waitToast(String text) {
        Wait.until(text, () -> text.equals(toast()));
    }

    protected static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    protected static void back(Activity a) {
        // Only the key-down is sent; no key-up follows.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** The next screen the activity started, which must be of the type. */
    protected static Intent nextIs(Activity a, Class<?> type) {
        Intent i = next(a);
        assertEquals(type.getName(), i.getComponent().getClassName());
        return i;
    }

    protected static String toast() {
        // The latest toast may be older than the action just taken; waitToast polls until the
        // expected text shows up.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Posts a form to the stand-in server as an outside party (a payment service) would; the answer text. */
    protected String post(String path, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Closing the stream sends the body before the answer is read.
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
            // The "\\A" delimiter returns the whole answer as one token; an empty body makes
            // next() throw.
            return s.useDelimiter("\\A").next();
        }
    }
}
