/*
 * Each test launches MainActivity and watches what it starts, using Wait to poll until the
 * expected screen or dialog appears. The tests cover a normal start into the tabs, a server that
 * refuses connections, and no network. Tests that repoint the lanvezo.server property rely on the
 * @After hook to point it back at the test server for the next test.
 */
package com.lanvezo.app;

import static com.lanvezo.testing.Network.network;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvezo.app.activity.MainActivity;
import com.lanvezo.app.activity.MainTabActivity;
import com.lanvezo.app.upgrade.UpgradeManager;
import com.lanvezo.app.util.SharedData;
import com.lanvezo.stubserver.StubServer;
import com.lanvezo.testing.TestServer;
import com.lanvezo.testing.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

/** The app starts from its launcher activity into the main tabs. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private StubServer server;
    /**
     * Written from inside the Wait lambda, which can only return a boolean, so the captured intent
     * is kept here.
     */
    private Intent next;

    @Before
    public void setUp() {
        server = TestServer.start();
        // not a first run: the start chain goes straight to the main tabs
        SharedData.getInstance().put("FIRST_INSTALL_HINT", UpgradeManager.getVersion());
    }

    @After
    public void restoreServer() {
        // Runs after every test, including those that repointed the property at a closed or other
        // port.
        System.setProperty("lanvezo.server", server.baseUrl());
    }

    private Activity launch() {
        // setup() drives the activity through create, start and resume, which begins the start
        // chain.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        next = null;
        return main;
    }

    private Intent awaitNextScreen(Activity from) {
        // getNextStartedActivity consumes the intent it returns, so it is kept in next rather than
        // fetched again.
        Wait.running("the next screen", () -> (next = shadowOf(from).getNextStartedActivity()) != null);
        return next;
    }

    @Test
    public void homeTabShowsTheServersHomeBlocks() {
        Intent tabs = awaitNextScreen(launch());
        assertEquals(MainTabActivity.class.getName(), tabs.getComponent().getClassName());

        Activity tabHost = Robolectric.buildActivity(MainTabActivity.class, tabs).setup().get();
        // The expected text comes from the server's own home data, so the test follows whatever
        // blocks the server holds.
        String firstBlock = server.home.home.get("block").get(0).get("title").asText();
        Wait.until("the home blocks", () -> shows(tabHost.getWindow().getDecorView(), firstBlock));
    }

    @Test
    public void serverDownShowsTheInitErrorDialog() throws Exception {
        int closedPort;
        // The port is freed on close, so the app's init request to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("lanvezo.server", "http://127.0.0.1:" + closedPort);
        Activity main = launch();
        String initError = main.getString(R.string.initerror);
        Wait.running("the init error dialog", () -> ShadowDialog.getLatestDialog() != null
                && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), initError));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The error dialog must stop the chain: no screen may have been started.
        assertFalse(shadowOf(main).getNextStartedActivity() != null);
    }

    @Test
    public void noNetworkOpensTheMainTabsAtOnce() {
        // With no network, the tabs must open even though the server property no longer points at
        // the test server.
        network(-1);
        System.setProperty("lanvezo.server", "http://127.0.0.1:1");

        Intent tabs = awaitNextScreen(launch());
        assertEquals(MainTabActivity.class.getName(), tabs.getComponent().getClassName());
    }

    private static boolean shows(View view, String text) {
        // contentEquals compares any CharSequence, so styled text such as a Spanned still matches.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
