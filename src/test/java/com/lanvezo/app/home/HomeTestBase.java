/*
 * Shared base for the home tests: freshStart resets the statics the app keeps between screens,
 * starts the stub server and reports Wi-Fi. dropDialogs clears the static dialog fields and
 * unregisters the upgrade receiver after each test, and freshStart runs it first as well. Screens
 * open through Screens.open and background work is awaited with Wait.running. The remaining
 * helpers read the shown view tree, dialogs, toasts and started intents, or feed touch and key
 * events to views.
 */
package com.lanvezo.app.home;

import static com.lanvezo.testing.Network.network;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.lanvezo.app.MainApplication;
import com.lanvezo.app.R;
import com.lanvezo.app.dialog.CustomDialogHelper;
import com.lanvezo.app.dialog.LoadingDialogHelper;
import com.lanvezo.app.upgrade.HomeUpgradeBroadcastReceiver;
import com.lanvezo.app.upgrade.UpgradeManager;
import com.lanvezo.app.user.UserSession;
import com.lanvezo.app.util.ImageLoader;
import com.lanvezo.stubserver.AccountApi;
import com.lanvezo.stubserver.StubServer;
import com.lanvezo.testing.Screens;
import com.lanvezo.testing.TestServer;
import com.lanvezo.testing.Wait;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.vov.vitamio.Vitamio;

/** The stand-in server, a fresh start (statics reset, logged out, on Wi-Fi) and the steps of a user. */
abstract class HomeTestBase {
    /**
     * Counts accounts made in this run, so each loggedIn gets a new phone number; it is static, so
     * it keeps growing across tests.
     */
    private static int phones;
    protected StubServer server;

    @After
    public void dropDialogs() {
        // late callbacks of this test's screens must not reach its dialogs in a later test
        ReflectionHelpers.setStaticField(LoadingDialogHelper.class, "loadingDialog", null);
        ReflectionHelpers.setStaticField(CustomDialogHelper.class, "dialog", null);
        HomeUpgradeBroadcastReceiver.unregister(RuntimeEnvironment.getApplication());
    }

    @Before
    public void freshStart() {
        server = TestServer.start();
        MainApplication.isVip = false;
        // Screens an earlier test opened stay in this static list unless it is cleared.
        MainApplication.activityList.clear();
        // Marks the player library as initialised and drops any image-load callback and cached
        // upgrade info an earlier test left behind.
        Vitamio.setInitResult(true);
        ImageLoader.setLoadCallback(null);
        ReflectionHelpers.setStaticField(UpgradeManager.class, "upgradeInfo", null);
        // Clearing the dialog fields first means a test starts without them even after a test
        // class that does not drop them.
        dropDialogs();
        network(ConnectivityManager.TYPE_WIFI);
    }

    /** Logs a new account in (a subscriber or not), as the login screen leaves it. */
    protected void loggedIn(boolean vip) {
        // e.g. the third call makes "13700000003": the counter is padded to seven digits after the
        // prefix.
        AccountApi.User u = server.accounts.create(String.format("1370%07d", ++phones), "abc123");
        // The subscription began a minute ago; a subscriber's ends a day later, a non-subscriber's
        // ends when it began, so it has already expired.
        u.vipBegin = System.currentTimeMillis() - 60000;
        u.vipEnd = vip ? u.vipBegin + 86400000L : u.vipBegin;
        UserSession.setToken(server.accounts.login(u));
        UserSession.setUserId(u.userId);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits for background work while the looper clock moves on. */
    static void until(String what, BooleanSupplier condition) {
        Wait.running(what, condition);
    }

    static <A extends Activity> A start(Class<A> type) {
        return start(new Intent(RuntimeEnvironment.getApplication(), type));
    }

        static <A extends Activity> A start(Intent intent) {
        return Screens.open(intent);
    }

    /** The screen the activity started last, or null; consumes it. */
    static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    static String target(Intent intent) {
        // The short class name is relative to the package, e.g. ".activity.LoginActivity", so
        // expected values start with a dot.
        return intent == null ? null : intent.getComponent().getShortClassName();
    }

    /** The intent as "Screen key=value" (a browser intent as "action data"), or null. */
    static String opened(Intent i, String key) {
        // A component-less intent, such as one for the browser, prints action and data; any other
        // prints the extra under key, e.g. ".activity.FilmDetailActivity vid=1001".
        return i == null ? null : i.getComponent() == null ? i.getAction() + " " + i.getDataString()
                : target(i) + " " + key + "=" + i.getExtras().get(key);
    }

    static boolean key(Activity a, int code) {
        // Returns whether the activity handled the key, which tells keys it keeps from keys it
        // leaves to the system.
        return a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the latest dialog counts, and only while it shows; an older dialog still showing
        // under it is not returned.
        return d != null && d.isShowing() ? d : null;
    }

    /** The last shown dialog of the type that still shows, or null. */
    static <D extends Dialog> D shown(Class<D> type) {
        D found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Later entries overwrite found, so the most recently shown match wins.
            if (type.isInstance(d) && d.isShowing()) {
                found = type.cast(d);
            }
        }
        return found;
    }

    static String dialogText() {
        return dialog() == null ? "" : texts(dialog().getWindow().getDecorView());
    }

    /** Presses the positive (true) or second button of the showing MessageDialog. */
    static void press(boolean positive) {
        assertNotNull("no dialog", dialog());
        // The negative id is the second button.
        dialog().findViewById(positive ? R.id.msg_dialog_positive : R.id.msg_dialog_negative).performClick();
    }

    /** The shown text views under the activity's or a view's root with the text (any text for null). */
    static List<TextView> withText(Object root, String text) {
        List<TextView> found = new ArrayList<>();
        // Any root that is not an Activity is cast to View, so another type fails the cast.
        collect(root instanceof Activity ? ((Activity) root).getWindow().getDecorView() : (View) root, text, found);
        return found;
    }

    private static void collect(View v, String text, List<TextView> found) {
        // contentEquals compares the characters of any CharSequence, so styled text still matches.
        if (v instanceof TextView && v.isShown() && (text == null || text.contentEquals(((TextView) v).getText()))) {
            found.add((TextView) v);
        }
        if (v instanceof ViewGroup) {
            // Depth-first, so results come in the tree's order.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), text, found);
            }
        }
    }

    /** A finger pulling the list down from its top: its refresh. */
    static void pull(AbsListView list) {
        // a finger puts the window in touch mode, where the list's top is its (empty) pull header
        ReflectionHelpers.callInstanceMethod(list.getViewRootImpl(), "ensureTouchMode", ClassParameter.from(boolean.class, true));
        // Back to the first row, so the drag starts at the top where the pull header sits.
        list.setSelection(0);
        idle(100);
        // Drags from y 5 to 400, far down enough to pull the header open.
        drag(list, 5, 400);
    }

    /** A finger moving over the view from y0 to y1 and letting go. */
    static void drag(View v, int y0, int y1) {
        long t = SystemClock.uptimeMillis();
        // Down, a midpoint move, the end move and release at the end; e.g. 5 to 400 gives 5, 202,
        // 400, 400.
        int[] ys = {y0, (y0 + y1) / 2, y1, y1};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            // Every event shares the down time t, each 50 ms after the last, all at x 10.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, actions[i], 10, ys[i], 0));
        }
    }

    /** The shown texts of the views with the id, joined by ' '. */
    static String textsOf(Object root, int id) {
        StringBuilder sb = new StringBuilder();
        for (TextView t : withText(root, null)) {
            // Views with other ids add nothing; e.g. two matching titles A and B give "A B" after
            // the trim.
            sb.append(t.getId() == id ? t.getText() + " " : "");
        }
        return sb.toString().trim();
    }

    /** Every shown text under v, joined by '|'. */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        for (TextView t : withText(v, null)) {
            // Every text is followed by '|', so the result ends with one too, as the tests'
            // startsWith and equals expect.
            sb.append(t.getText()).append('|');
        }
        return sb.toString();
    }
}
