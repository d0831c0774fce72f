/*
 * Drives the app's start-up screens under Robolectric against the stub server kept by the base
 * class: the splash and its ad, the error dialogs, the first-run guide, the door intro, exit
 * confirmations, tab switching, upgrade offers and push routing. Tests that edit shared server
 * answers, such as the init ad or the upgrade offer, take a deep copy first and merge it back in a
 * finally block, so later tests see the same data. Started screens are read back as intents and
 * compared as strings of their target class, plus one chosen extra.
 */
package com.lanvezo.app.home;

import static com.lanvezo.testing.Network.network;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.util.LruCache;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanvezo.app.R;
import com.lanvezo.app.activity.HomeActivity;
import com.lanvezo.app.activity.JPushReceiveActivity;
import com.lanvezo.app.activity.MainActivity;
import com.lanvezo.app.activity.MainTabActivity;
import com.lanvezo.app.activity.MeActivity;
import com.lanvezo.app.activity.NaviActivity;
import com.lanvezo.app.activity.SearchActivity;
import com.lanvezo.app.activity.ZhiboActivity;
import com.lanvezo.app.activity.ZhiboDetailActivity;
import com.lanvezo.app.dialog.UpdateDialog;
import com.lanvezo.app.activity.Whatsnew;
import com.lanvezo.app.activity.WhatsnewDoor;
import com.lanvezo.app.upgrade.UpgradeManager;
import com.lanvezo.app.util.ImageLoader;
import com.lanvezo.app.util.SharedData;
import com.lanvezo.testing.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import io.vov.vitamio.Vitamio;

/** Start-up: the splash ad, its error paths, the first-run guide, the door intro, leaving the app. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends HomeTestBase {

    /**
     * Returns the node held inside the server's init answer, not a copy, so edits made through it
     * change what the next start receives; the cast assumes "init" holds an object.
     */
    private ObjectNode initAd() {
        return (ObjectNode) server.home.init.get("init");
    }

    /** Every screen the activity started, oldest first, until the splash moved on to the guide or the tabs. */
    private static List<String> startUp(MainActivity splash) {
        // Entries from earlier polls stay in front, while within one poll each intent is inserted
        // at the size the list had when the poll began: intents A then B read in one poll give [B,
        // A], and a C from a later poll is put after them.
        List<String> started = new ArrayList<>();
        // The poll ends once an entry ends with Whatsnew or MainTabActivity; the pattern must
        // match the whole entry, so a screen listed with a url after it never ends the wait.
        until("the next screen after the splash", () -> {
            int at = started.size();
            for (Intent i; (i = next(splash)) != null; ) {
                started.add(at, target(i) + (i.hasExtra("url") ? " " + i.getStringExtra("url") : "")); // newest first
            }
            return started.stream().anyMatch(s -> s.matches(".*(Whatsnew|MainTabActivity)"));
        });
        return started;
    }

    @Test
    public void splashAdCountsDownReportsItsViewAndTapThenTheGuideFollowsOnReturn() {
        MainActivity first = start(MainActivity.class);
        // The first start must open exactly one screen, the guide, so no ad page comes before it.
        assertEquals("[.activity.Whatsnew]", startUp(first).toString());
        until("the ad's impression", () -> server.home.adHits.contains("/ad/imp?id=init"));
        // While the countdown runs, the skip label ends in a seconds count from 1 to 5.
        assertTrue(((TextView) first.findViewById(R.id.ad_time_textview)).getText().toString().matches("跳过 [1-5]"));

        // the picture loaders wait, so that the tap comes before the countdown; loads still running from
        // earlier screens end first, so none of them reports to the splash's load callback
        int mark = server.home.adHits.size();
        // The latch is counted down in the finally block even when the wait for the ad's listener
        // throws, so the loader's executor is not left held for later tests.
        CountDownLatch picture = Wait.hold(ReflectionHelpers.<ExecutorService>getStaticField(ImageLoader.class, "EXECUTOR"), 4);
        // Emptying the picture cache makes this splash load its ad picture through the executor
        // rather than reuse the one from the first start.
        ReflectionHelpers.<LruCache<?, ?>>getStaticField(ImageLoader.class, "MEMORY").evictAll();
        // Built with a controller instead of start so the test can pause and resume this splash
        // later.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity splash = screen.get();
        View ad = splash.findViewById(R.id.adImageView);
        try {
            // performClick on a view with no listener does nothing, so the click waits until the
            // splash has set one.
            until("the ad", () -> shadowOf(ad).getOnClickListener() != null);
            ad.performClick();
        } finally {
            picture.countDown();
        }
        // Only hits after mark count, so the impression from the first start cannot satisfy this
        // wait.
        until("the ad's impression", () -> server.home.adHits.stream().skip(mark).anyMatch("/ad/imp?id=init"::equals));
        // Six seconds outlasts the countdown, whose label showed at most 5.
        idle(6000);
        Intent page = next(splash);
        // The tap opens the landing page in place of the next screen; the guide must not be
        // stacked over it.
        assertNull("no guide over the ad page", next(splash));
        assertEquals(".activity.WebViewActivity url=https://ad.example/ad/landing?id=init", opened(page, "url"));
        // Pausing and resuming stands for coming back from the landing page, after which the
        // splash moves on to the guide.
        screen.pause().resume();
        assertEquals("[.activity.Whatsnew]", startUp(splash).toString());
        until("the click report", () -> server.home.adHits.stream().skip(mark).anyMatch("/ad/click?id=init"::equals));
        assertTrue(SharedData.getInstance().getBoolean("IS_SHOW_MARKET"));
    }

    @Test
    public void withoutAdMaterialOrWhenItsPictureFailsTheNextScreenComesAtOnce() {
        // The copy is taken before any edit; the finally block merges it back with setAll.
        ObjectNode saved = initAd().deepCopy();
        try {
            // Without ad_mplus the init answer carries no ad, so the ad layout stays gone and the
            // guide comes straight away.
            initAd().remove("ad_mplus");
            MainActivity splash = start(MainActivity.class);
            assertEquals("[.activity.Whatsnew]", startUp(splash).toString());
            assertEquals(View.GONE, splash.findViewById(R.id.layout_ad).getVisibility());

            ((ObjectNode) saved.get("ad_mplus").get("mtrs").get(0)).put("url", "http://img.example/missing/ad.jpg");
            // The copy now points its first material at a missing picture, so the ad exists but
            // its picture fails to load.
            initAd().setAll(saved);
            int mark = server.home.adHits.size();
            splash = start(MainActivity.class);
            assertEquals("[.activity.Whatsnew]", startUp(splash).toString());
            assertEquals(View.GONE, splash.findViewById(R.id.layout_ad).getVisibility());
            // An unchanged hit count shows that no impression is reported for an ad whose picture
            // failed.
            assertEquals(mark, server.home.adHits.size());
        } finally {
            ((ObjectNode) saved.get("ad_mplus").get("mtrs").get(0)).put("url", "http://img.example/files/ad_init.jpg");
            // saved itself was changed above, so its picture url is written back before the merge.
            initAd().setAll(saved);
        }
    }

    @Test
    public void playerInitFailureOrAnInitAnswerWithoutInitShowsTheErrorAndOkLeaves() {
        ObjectNode saved = server.home.init.deepCopy();
        try {
            // Two rounds: the player library's init fails in the first, the server's answer loses
            // its init node in the second; each expects its own string in the error dialog.
            for (int error : new int[]{R.string.init_vitamio_error, R.string.initerror}) {
                // The init result is false only in the first round, when error is
                // init_vitamio_error.
                Vitamio.setInitResult(error != R.string.init_vitamio_error);
                server.home.init.remove(error == R.string.initerror ? "init" : "");
                MainActivity splash = start(MainActivity.class);
                until("the error dialog", () -> dialogText().contains(splash.getString(error)));
                // No screen is started while the error dialog is up.
                assertNull(next(splash));
                // Confirming the dialog must finish the splash in both rounds.
                press(true);
                assertTrue(splash.isFinishing());
            }
        } finally {
            server.home.init.setAll(saved);
        }
    }

    @Test
    public void firstRunGuideSwallowsBackAndItsStartControlOpensTheTabsOnce() {
        // The first start leaves the guide due, and the guide is then started on its own so the
        // test can drive it.
        assertEquals("[.activity.Whatsnew]", startUp(start(MainActivity.class)).toString());
        Whatsnew guide = start(Whatsnew.class);
        // key returns true and the guide stays open, so back is consumed rather than leaving.
        assertTrue(key(guide, KeyEvent.KEYCODE_BACK));
        assertFalse(guide.isFinishing());
        ViewPager pager = guide.findViewById(R.id.whatsnew_viewpager);
        pager.setCurrentItem(2);
        // The idle lets the pager lay out the page it moved to before its last child is searched.
        idle(500);
        View page = pager.getChildAt(pager.getChildCount() - 1);
        List<View> start = new ArrayList<>();
        // Fills the list with views whose text is the whats_start string; the cast holds because
        // start was created as an ArrayList.
        page.findViewsWithText((ArrayList<View>) start, guide.getString(R.string.whats_start), View.FIND_VIEWS_WITH_TEXT);
        start.get(0).performClick();
        assertEquals(".activity.MainTabActivity", target(next(guide)));
        assertTrue(guide.isFinishing());
        // The guide stores the current version under FIRST_INSTALL_HINT, which the next splash
        // start reads to skip the guide, as the last assertion shows.
        assertEquals(UpgradeManager.getVersion(), SharedData.getInstance().getString("FIRST_INSTALL_HINT"));
        // the next start skips the guide
        assertEquals("[.activity.MainTabActivity]", startUp(start(MainActivity.class)).toString());
    }

    @Test
    public void doorIntroSwallowsBackAndOpensTheTabsAfterTwoSeconds() {
        // Uptime is read before the start so the check below spans the whole intro.
        long t0 = SystemClock.uptimeMillis();
        WhatsnewDoor door = start(WhatsnewDoor.class);
        assertTrue(key(door, KeyEvent.KEYCODE_BACK));
        until("the tabs", () -> ".activity.MainTabActivity".equals(target(next(door))));
        // Back having been swallowed, the tabs open no sooner than two seconds after the start.
        assertTrue(SystemClock.uptimeMillis() - t0 >= 2000);
        assertTrue(door.isFinishing());
    }

    @Test
    public void backOnTheSplashAsksBeforeLeavingExceptWhileTheUpdateBarShows() {
        // network(-1) is the offline case, in which the upgrade check is not made, as the
        // optional-upgrade test asserts.
        network(-1);
        MainActivity splash = start(MainActivity.class);
        // The update bar is shown by hand; while it is visible, back is still consumed but no exit
        // dialog appears.
        splash.findViewById(R.id.update_progress).setVisibility(View.VISIBLE);
        assertTrue(key(splash, KeyEvent.KEYCODE_BACK));
        assertFalse(dialogText().contains(splash.getString(R.string.exit_confirm)));
        splash.findViewById(R.id.update_progress).setVisibility(View.GONE);
        key(splash, KeyEvent.KEYCODE_BACK);
        assertTrue(dialogText().contains(splash.getString(R.string.exit_confirm)));
        // Cancelling keeps the splash; a second back confirmed with OK finishes it.
        press(false);
        assertFalse(splash.isFinishing());
        key(splash, KeyEvent.KEYCODE_BACK);
        press(true);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void tabButtonsShowTheirScreensAndOtherKeysGoToTheCurrentOne() {
        MainTabActivity tabs = start(MainTabActivity.class);
        // The tabs open on the home screen with the first button selected.
        assertTrue(tabs.getCurrentActivity() instanceof HomeActivity);
        assertTrue(tabs.findViewById(R.id.tab_button1).isSelected());
        // each button, the screen it shows, a text it loads (tab_button3 has no action), the button then selected
        int[] steps = {R.id.tab_button6, R.id.tab_button2, R.id.tab_button4, R.id.tab_button5, R.id.tab_button3, R.id.tab_button1};
        Class<?>[] screens = {NaviActivity.class, ZhiboActivity.class, SearchActivity.class, MeActivity.class, MeActivity.class,
                HomeActivity.class};
        // null means no text is awaited for that step.
        String[] loads = {"人气投票", "央视", "悬疑", null, null, "高清影院"};
        // At step 4, tab_button3 keeps MeActivity and leaves tab_button5 selected.
        int[] selected = {R.id.tab_button6, R.id.tab_button2, R.id.tab_button4, R.id.tab_button5, R.id.tab_button5, R.id.tab_button1};
        for (int i = 0; i < steps.length; i++) {
            tabs.findViewById(steps[i]).performClick();
            assertEquals(screens[i], tabs.getCurrentActivity().getClass());
            String text = loads[i];
            // loads left running would end in a later test
            until(text + " shown", () -> text == null || !withText(tabs, text).isEmpty());
            // Exactly one button is selected after each click: all six are checked against
            // selected[i].
            for (int b : steps) {
                assertEquals(b == selected[i], tabs.findViewById(b).isSelected());
            }
        }
        // MENU is consumed by the tabs themselves.
        assertTrue(key(tabs, KeyEvent.KEYCODE_MENU));
    }

    @Test
    public void backOnTheTabsAsksAndOkClosesEveryScreen() {
        MainActivity splash = start(MainActivity.class);
        MainTabActivity tabs = start(MainTabActivity.class);
        key(tabs, KeyEvent.KEYCODE_BACK);
        assertTrue(dialogText().contains(tabs.getString(R.string.exit_confirm)));
        press(true);
        // OK on the exit dialog finishes the tabs, the splash behind them and the tab's current
        // screen together.
        assertTrue(tabs.isFinishing() && splash.isFinishing() && tabs.getCurrentActivity().isFinishing());
    }

    /** Starts the app and waits until its upgrade check is held. */
    /** Waits for this start's own check: a late check of an earlier test may answer first with another offer. */
    private void startUpWithUpgradeCheck() {
        start(MainActivity.class);
        // For example, a test that set forceUpgrade to 1 waits until the held upgrade info also
        // says 1.
        int force = server.accounts.upgrade.path("forceUpgrade").asInt();
        until("the upgrade check", () -> UpgradeManager.getUpgradeInfo() != null
                && UpgradeManager.getUpgradeInfo().findPath("forceUpgrade").asInt() == force);
    }

    @Test
    public void forcedUpgradeCannotBeDismissedAndRefusesABadApkUrl() {
        ObjectNode saved = server.accounts.upgrade.deepCopy();
        try {
            // The offer is forced and its src is a relative path, which OK answers with the
            // invalid-path toast.
            server.accounts.upgrade.put("forceUpgrade", 1).put("src", "apk/lanvezo-1.1.apk");
            startUpWithUpgradeCheck();
            // The prompt is looked for once Home has started on the held check.
            start(HomeActivity.class);
            Dialog prompt = shown(UpdateDialog.class);
            // A forced prompt cannot be cancelled, shows version 1.1 and hides its cancel layout.
            assertFalse(shadowOf(prompt).isCancelable());
            assertTrue(texts(prompt.getWindow().getDecorView()).contains("1.1"));
            assertEquals(View.GONE, prompt.findViewById(R.id.layout_cancel).getVisibility());
            prompt.findViewById(R.id.btn_ok).performClick();
            assertEquals("apk下载路径不合法", toast());
            assertFalse(prompt.isShowing());
        } finally {
            server.accounts.upgrade.setAll(saved);
        }
    }

    @Test
    public void forcedUpgradeShowsTheDownloadAndStopsPollingWhenClosed() {
        ObjectNode saved = server.accounts.upgrade.deepCopy();
        try {
            server.accounts.upgrade.put("forceUpgrade", 1);
            startUpWithUpgradeCheck();
            start(HomeActivity.class);
            Dialog prompt = shown(UpdateDialog.class);
            // Threads alive before OK are remembered so that only threads started by the download
            // count below.
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            prompt.findViewById(R.id.btn_ok).performClick();
            assertTrue(prompt.findViewById(R.id.layout_progress_bar).isShown());
            prompt.dismiss();
            // The wait ends when no new thread has ScheduledThreadPool in its stack, so the
            // progress polling has stopped after dismiss.
            until("the poll's end", () -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> !before.contains(t) && Arrays.toString(t.getStackTrace()).contains("ScheduledThreadPool")));
        } finally {
            server.accounts.upgrade.setAll(saved);
        }
    }

    @Test
    public void optionalUpgradeIsOfferedOnceWhenDueAndDownloadsTheApk() {
        network(-1);
        start(MainActivity.class);
        idle(1000);
        // Offline, no upgrade check is made at all.
        assertNull("no check offline", UpgradeManager.getUpgradeInfo());
        network(ConnectivityManager.TYPE_WIFI);
        startUpWithUpgradeCheck();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        Dialog prompt = shown(UpdateDialog.class);
        // An optional offer can be cancelled, unlike the forced one.
        assertTrue(shadowOf(prompt).isCancelable());
        prompt.findViewById(R.id.btn_ok).performClick();
        assertFalse(prompt.isShowing());
        DownloadManager dm = (DownloadManager) home.get().getSystemService(Context.DOWNLOAD_SERVICE);
        // OK queues exactly one download request, for the apk under /files/.
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertTrue(shadowOf(shadowOf(dm).getRequest(0)).getUri().toString().endsWith("/files/lanvezo-1.1.apk"));
        // The resume after the accepted offer must show no new prompt.
        home.pause().resume();
        assertNull("not due again", shown(UpdateDialog.class));
    }

    @Test
    public void pushExtrasOpenTheirScreenOnceFromHome() {
        // Each row gives the stored push extras, the extra to read from the started intent and the
        // expected result; the last row holds broken JSON and expects null, as nothing is opened.
        String[][] pushes = {{"{\"vid\":\"1001\"}", "vid", ".activity.FilmDetailActivity vid=1001"},
                {"{\"url\":\"https://x.example/p\"}", "EXTRA_URL", ".activity.WebPageActivity EXTRA_URL=https://x.example/p"},
                {"{\"tid\":\"101\"}", "tid", ".activity.ZhiboDetailActivity tid=101"}, {"{vid:", "vid", null}};
        // Created but not started, with tid 102; at the end it is expected to be finished.
        ZhiboDetailActivity live = Robolectric.buildActivity(ZhiboDetailActivity.class, new Intent().putExtra("tid", "102")).create().get();
        for (String[] push : pushes) {
            SharedData.getInstance().put("PUSH_EXTRAS", push[0]);
            // Home routes stored extras through JPushReceiveActivity.
            Intent receive = next(start(HomeActivity.class));
            assertEquals(".activity.JPushReceiveActivity", target(receive));
            JPushReceiveActivity router = start(receive);
            assertEquals(push[2], opened(next(router), push[1]));
            assertTrue(router.isFinishing());
            // The extras are cleared after each route, so one push opens its screen once.
            assertNull(SharedData.getInstance().getString("PUSH_EXTRAS"));
        }
        assertTrue("the open live detail makes way", live.isFinishing());
    }
}
