/*
 * Base for the account tests. Before each test it starts the test server and clears the VIP flag
 * and the static in-progress flags of MeActivity and MeDetailActivity. After each test it closes
 * any loading dialog. The helpers act as a user would: start screens, type and click by view id,
 * take the intent a screen started and pass a finished screen's result back to its caller. Other
 * helpers read the latest toast or dialog text.
 */
package com.lanvezo.app.account;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanvezo.app.MainApplication;
import com.lanvezo.app.R;
import com.lanvezo.app.activity.MeActivity;
import com.lanvezo.app.activity.MeDetailActivity;
import com.lanvezo.app.dialog.LoadingDialogHelper;
import com.lanvezo.app.user.UserSession;
import com.lanvezo.stubserver.AccountApi;
import com.lanvezo.stubserver.StubServer;
import com.lanvezo.testing.Screens;
import com.lanvezo.testing.TestServer;
import com.lanvezo.testing.Wait;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** The stand-in server, a logged-out app with its account statics reset, and the steps of a user. */
abstract class AccountTestBase {
    /**
     * Shared by every test in the JVM so freshPhone never repeats a number; guarded by the
     * synchronized method.
     */
    private static int phones;
    protected StubServer server;
    protected AccountApi accounts;

    @Before
    public void resetAccounts() throws Exception {
        server = TestServer.start();
        accounts = server.accounts;
        MainApplication.isVip = false;
        // These are private statics, so they are set by reflection; a true value left by an
        // earlier test would carry over into this one.
        setStatic(MeActivity.class, "isRequestingUserInfo", false);
        setStatic(MeDetailActivity.class, "loadingUserInfo", false);
    }

    @After
    public void closeLoading() {
        // Closes the loading dialog a test may leave open, so it does not outlive that test.
        LoadingDialogHelper.dismissLoading();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** A phone number no account has yet. */
    protected static synchronized String freshPhone() {
        // The first call gives 1350 followed by 0000001, which is the 11 digits 13500000001; the
        // width grows past 11 digits only after 9999999 calls.
        return String.format("1350%07d", ++phones);
    }

    /** Logs a new account in as the login screen would leave it; returns it. */
    protected AccountApi.User loggedIn(String phone) {
        // Creates the account on the server with password abc123, then puts its token and user id
        // into UserSession as the login screen would.
        AccountApi.User u = accounts.create(phone, "abc123");
        UserSession.setToken(accounts.login(u));
        UserSession.setUserId(u.userId);
        return u;
    }

    protected static <A extends Activity> A start(Class<A> type) {
        // An explicit MAIN intent naming the class in the app package, started the same way as any
        // other intent.
        return start(new Intent(Intent.ACTION_MAIN).setClassName("com.lanvezo.app", type.getName()));
    }

        protected static <A extends Activity> A start(Intent intent) {
        return Screens.open(intent);
    }

    /** The screen the activity started last, or null; consumes it. */
    protected static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    protected static String nextName(Activity a) {
        Intent i = next(a);
        // getShortClassName may keep a package part such as .activity.MeDetailActivity; the greedy
        // regex removes everything up to the last dot, giving MeDetailActivity.
        return i == null ? null : i.getComponent().getShortClassName().replaceFirst(".*\\.", "");
    }

    /** Hands the result the finished screen set back to the caller that started it with the intent. */
    protected static void returnResult(Activity caller, Intent started, Activity finished) {
        // The result code and data are read from the finished activity's shadow, so the finished
        // screen must already have called setResult.
        shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull("no view " + id, v);
        v.performClick();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void waitToast(String text) {
        Wait.until("toast " + text, () -> text.equals(toast()));
    }

    /** A view of the dialog shown last while it shows, or null. */
    protected static <V extends View> V dialogView(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, so a closed dialog's text is never returned.
        return d == null || !d.isShowing() ? null : d.findViewById(id);
    }

    /** The text of a view of the dialog shown last (R.id.hint_title: a hint dialog's title), or null. */
    protected static String dialogText(int id) {
        TextView t = dialogView(id);
        return t == null ? null : t.getText().toString();
    }

    protected static String hint() {
        return dialogText(R.id.hint_title);
    }
}
