/*
 * Base for the film tests: before each test it starts a stub server and clears the VIP flag. Each
 * screen opened through start or undrawn is recorded, so closeScreens can dismiss the shared
 * loading and message dialogs and then pause, stop and destroy every recorded activity that is
 * still alive. Subclasses log in seeded accounts through the server's account API and switch the
 * reported network type. Static helpers move the main looper's clock, tap views and dialog
 * buttons, and read texts, toasts and started intents.
 */
package com.lanvezo.app.film;

import static com.lanvezo.testing.Network.network;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvezo.app.MainApplication;
import com.lanvezo.app.R;
import com.lanvezo.app.dialog.CustomDialogHelper;
import com.lanvezo.app.dialog.LoadingDialogHelper;
import com.lanvezo.app.user.UserSession;
import com.lanvezo.stubserver.AccountApi;
import com.lanvezo.stubserver.StubServer;
import com.lanvezo.testing.TestServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What the film part's test classes share: the server, a fresh login state, Wi-Fi and dialog taps. */
public abstract class FilmTest {
    /**
     * Replaced by a freshly started server before every test; login reads the seeded accounts from
     * it.
     */
    protected StubServer server;

    /**
     * Every controller built by start or undrawn, in build order; closeScreens walks only this
     * list, so a screen built another way is not torn down here.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void startServer() {
        server = TestServer.start();
        // A static flag on the application; resetting it keeps one test's subscriber state from
        // reaching the next.
        MainApplication.isVip = false;
    }

    /** Every screen a test started is closed after it, so none of their threads outlives the test. */
    @After
    public void closeScreens() {
        // The static loading and message dialogs a test may leave showing are dismissed before any
        // screen is destroyed.
        LoadingDialogHelper.dismissLoading();
        CustomDialogHelper.dismissDialog();
        for (ActivityController<?> c : started) {
            // Screens a test already destroyed itself are skipped, so each is torn down only once.
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
    }

    protected <T extends Activity> ActivityController<T> start(Class<T> cls, Intent i) {
        // setup() runs create, start, postCreate, resume and visible, so the returned screen is
        // attached and laid out.
        ActivityController<T> c = Robolectric.buildActivity(cls, i).setup();
        started.add(c);
        return c;
    }

    /** Started but never drawn, so no layout pass catches up with the list before the test looks. */
    protected <T extends Activity> T undrawn(Class<T> cls) {
        // Unlike start, this stops at resume and never calls visible, so the window is not
        // attached and no layout runs; it always uses the plain intent from intent(cls).
        ActivityController<T> c = Robolectric.buildActivity(cls, intent(cls)).create().start().resume();
        started.add(c);
        return c.get();
    }

    protected <T extends Activity> T screen(Class<T> cls, Intent i) {
        return start(cls, i).get();
    }

    protected static Intent intent(Class<?> cls) {
        return new Intent(RuntimeEnvironment.getApplication(), cls);
    }

    /** Logs in a seeded account (…01 subscribes, …02 does not). */
    protected void login(String phone) {
        AccountApi.User u = server.accounts.byPhone(phone);
        // The token login returns and the user's id are put into the session, so screens see this
        // account as logged in.
        UserSession.setToken(server.accounts.login(u));
        UserSession.setUserId(u.userId);
    }

    protected static void wifi(boolean on) {
        // false reports a mobile connection, never no network at all.
        network(on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE);
    }

    protected static void idle(long ms) {
        // Runs every main-looper task due within ms of simulated time while advancing the clock;
        // idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Lets the work the click posted run before the caller checks the result.
        idle(0);
    }

    /** Presses a button of the latest dialog (MessageDialog's positive/negative ids and others alike). */
    /** Gives a worker time to run, the main thread none: the list's adapter must not have changed its rows unannounced. */
    protected static void assertNoUnannouncedRows(ListView list) {
        try {
            // A real sleep: the main looper is not idled here, so only other threads make progress
            // during it.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        // ListView keeps the count from the last change it was told about; if the adapter now
        // reports another count, rows changed without notification.
        assertEquals(list.getCount(), list.getAdapter().getCount());
    }

    protected static void press(int id) {
        // Always the latest dialog, whether or not it still shows; no dialog or no view with the
        // id ends in a NullPointerException.
        Dialog d = ShadowDialog.getLatestDialog();
        View b = d.findViewById(id);
        b.performClick();
        idle(0);
    }

    /** The class name of the next activity the screen started. */
    protected static String started(Activity a) {
        // getNextStartedActivity removes the intent it returns, so a second call reads the one
        // after; if none was started this throws.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String text(View v) {
        // Casts without checking, so the view must be a TextView.
        return ((TextView) v).getText().toString();
    }

    protected static String text(View root, int id) {
        return text(root.findViewById(id));
    }

    protected static String text(Activity a, int id) {
        return text(a.findViewById(id));
    }

    protected static String text(Dialog d, int id) {
        return text(d.findViewById(id));
    }

    /**
     * Ids of the message dialog's buttons, for press.
     */
    protected static final int OK = R.id.msg_dialog_positive;
    protected static final int CANCEL = R.id.msg_dialog_negative;
}
