/*
 * Drives the Me tab's account screens under Robolectric against the stub server. The tests cover
 * rows opening their screens, a user-info sync held open by a gated route, the settings toggles
 * and cache clearing, logout, the upgrade check in About, feedback, help and sharing. Each test
 * either logs in a fresh phone account or starts logged out, starts an activity and clicks its
 * views. It then asserts on the next started intent, toasts, dialog views and the stub server's
 * recorded state. The server's upgrade offer is shared mutable state, so about() saves a deep copy
 * into the upgrade field and restoreUpgrade writes it back after every test.
 */
package com.lanvezo.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanvezo.app.MainApplication;
import com.lanvezo.app.R;
import com.lanvezo.app.activity.AboutActivity;
import com.lanvezo.app.activity.FeedbackActivity;
import com.lanvezo.app.activity.HelpActivity;
import com.lanvezo.app.activity.MainTabActivity;
import com.lanvezo.app.activity.MeActivity;
import com.lanvezo.app.activity.SettingActivity;
import com.lanvezo.app.user.UserSession;
import com.lanvezo.app.util.ActivityRouter;
import com.lanvezo.app.util.SharedData;
import com.lanvezo.stubserver.AccountApi;
import com.lanvezo.stubserver.StubServer;
import com.lanvezo.testing.Wait;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/** Jobs 19, 26-30, 32: the Me tab, settings, about and the upgrade check, feedback, help, share. */
@RunWith(RobolectricTestRunner.class)
public class MeTabTest extends AccountTestBase {
    private ObjectNode upgrade;

    @After
    public void restoreUpgrade() {
        // setAll writes each saved field back over the live offer. This undoes the swap in about()
        // and the put calls of the forced-upgrade test before the next test runs.
        if (upgrade != null) {
            accounts.upgrade.setAll(upgrade);
        }
    }

    private static void clickRow(ListView list, int position) {
        // Builds the row's view from the adapter and hands it to performItemClick with the
        // position as both position and id. This reaches the list's item listener the way a tap
        // would, without the list being laid out.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void rowsOpenTheirScreens() {
        AccountApi.User u = loggedIn(freshPhone());
        MainTabActivity tabs = start(MainTabActivity.class);
        // tab_button5 switches the host to the Me tab, and getCurrentActivity then returns the
        // embedded activity whose views are clicked below.
        click(tabs, R.id.tab_button5);
        Activity me = tabs.getCurrentActivity();
        // The login button shows the phone number only once the user-info fetch has returned, so
        // the test waits for it before tapping rows.
        Wait.until("user", () -> u.cellphone.equals(text(me, R.id.loginbtn)));
        click(me, R.id.rl_history);
        // Each click is checked at once against the name of the next started activity, so a row
        // that opens nothing or the wrong screen fails right there.
        assertEquals("HistoryActivity", nextName(me));
        click(me, R.id.rl_fav_video);
        assertEquals("FavActivity", nextName(me));
        click(me, R.id.rl_activity);
        assertEquals("HuodongActivity", nextName(me));
        click(me, R.id.me_account_center);
        assertEquals("XinJiangActivity", nextName(me));
        click(me, R.id.btn_right);
        assertEquals("SettingActivity", nextName(me));
        // In the default menu the About row sits at position 1; the full menu in the last test
        // puts it at 5.
        ListView list = me.findViewById(R.id.listview1);
        clickRow(list, 1);
        assertEquals("AboutActivity", nextName(me));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void busyThenFailedSyncShowsLoggedOut() throws Exception {
        loggedIn(freshPhone());
        // With this token the stub server's user-info answer becomes the expired-login error that
        // the test expects at the end.
        UserSession.setToken("revoked");
        // Reaches the stub server's private route table by reflection so the /user/info handler
        // can be wrapped; the cast is unchecked, hence the suppression.
        Field f = StubServer.class.getDeclaredField("routes");
        f.setAccessible(true);
        Map<String, StubServer.Handler> routes = (Map<String, StubServer.Handler>) f.get(server);
        StubServer.Handler info = routes.get("/user/info");
        // arrived tells the test that the request has reached the server; gate keeps the handler
        // blocked so the activity stays in its busy state while the test clicks.
        CountDownLatch arrived = new CountDownLatch(1);
        CountDownLatch gate = new CountDownLatch(1);
        // The wrapper signals arrival, blocks until the gate opens, then delegates to the saved
        // handler so the real response is still sent.
        routes.put("/user/info", ex -> {
            arrived.countDown();
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            info.handle(ex);
        });
        try {
            MeActivity me = start(MeActivity.class);
            // Blocks the test thread until the request is in flight, so the click below is sure to
            // land while the sync is pending.
            arrived.await();
            shadowOf(Looper.getMainLooper()).idle();
            click(me, R.id.loginbtn);
            // While the sync is pending, tapping login only shows the please-wait toast and starts
            // no activity.
            assertEquals("正在请求用户信息，请稍后", toast());
            assertNull(next(me));
            // Releases the held request; the original handler then answers with the token error.
            gate.countDown();
            waitToast("刷新用户信息失败[登录已失效，请重新登录]");
            assertEquals(me.getString(R.string.touchtologin), text(me, R.id.loginbtn));
            assertFalse(MainApplication.isVip);
        } finally {
            gate.countDown();
            routes.put("/user/info", info);
        }
    }

    private static int icon(Activity a, int id) {
        // Reads the drawable resource id that Robolectric recorded for the ImageView, so state
        // icons can be compared by id; this needs the drawable to have come from a resource.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void settingsTogglesAndCache() throws Exception {
        // Stores push as off and initialises JPush first, so the first assertion shows that
        // opening settings applies the stored value by stopping push.
        SharedData.getInstance().setPushEnabled(false);
        JPushInterface.init(RuntimeEnvironment.getApplication());
        // A single 3000-byte file in the image cache. 3000 / 1024 is about 2.93, which the label
        // is expected to show as 2K.
        File cached = new File(ActivityRouter.getImageCacheDir(), "a.png");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[3000]);
        }
        SettingActivity s = start(SettingActivity.class);
        assertTrue("stored off stops push on open", JPushInterface.isPushStopped(null));
        // No user is logged in here, so the logout button is hidden.
        assertEquals(View.GONE, s.findViewById(R.id.logout_btn).getVisibility());
        click(s, R.id.push_v);
        assertFalse(JPushInterface.isPushStopped(null));
        // Across the three rows set_icon_f marks a setting that is on and set_icon one that is
        // off. Wifi-only has just turned on and notify has turned off.
        assertEquals(R.drawable.set_icon_f, icon(s, R.id.push_icon));
        click(s, R.id.wifi_v);
        click(s, R.id.notify_v);
        assertTrue(SharedData.getInstance().isWifiOnly());
        assertFalse(SharedData.getInstance().isNotifyEnabled());
        assertEquals(R.drawable.set_icon_f, icon(s, R.id.wifi_icon));
        assertEquals(R.drawable.set_icon, icon(s, R.id.notify_icon));
        // A second push tap stops push again, so the row toggles both ways.
        click(s, R.id.push_v);
        assertTrue(JPushInterface.isPushStopped(null));

        // Advances the main looper clock 100 ms so posted work, including the size update, has run
        // before the label is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TextView size = s.findViewById(R.id.clean_t);
        assertEquals("2K", size.getText().toString());
        click(s, R.id.clean_v);
        // Cleaning is only complete after two seconds of looper time. By then the file is gone,
        // the label is empty and the cache_cleard flag is stored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(cached.exists());
        assertEquals("", size.getText().toString());
        assertTrue(SharedData.getInstance().getBoolean("cache_cleard"));
    }

    /**
     * Taps logout, checks the confirm dialog's message and accepts it. The caller's
     * SettingActivity must be showing its logout button, which happens only when a user is logged
     * in.
     */
    private static void confirmLogout(SettingActivity s) {
        click(s, R.id.logout_btn);
        assertEquals("退出登录", dialogText(R.id.msg_dialog_message));
        dialogView(R.id.msg_dialog_positive).performClick();
    }

    @Test
    public void logoutSignsOff() {
        AccountApi.User u = loggedIn(freshPhone());
        // Sets VIP by hand so the test can see logout clear it.
        MainApplication.isVip = true;
        MeActivity me = start(MeActivity.class);
        Wait.until("user", () -> u.cellphone.equals(text(me, R.id.loginbtn)));
        click(me, R.id.btn_right);
        Intent started = next(me);
        // Settings is started from the intent MeActivity actually fired, so returnResult can later
        // deliver the result against that same intent.
        SettingActivity s = start(started);
        confirmLogout(s);
        // The token is cleared and the button hidden at once, before the server answers; the
        // success toast only follows.
        assertEquals("", UserSession.getToken());
        assertEquals(View.GONE, s.findViewById(R.id.logout_btn).getVisibility());
        waitToast("注销成功");
        // The stub server holds no token for this user any more, so the session is ended on the
        // server too.
        assertTrue(u.tokens.isEmpty());
        assertFalse(MainApplication.isVip);
        s.finish();
        // Delivering the finished settings screen's result back to MeActivity is what makes the Me
        // tab redraw as logged out.
        returnResult(me, started, s);
        assertEquals(me.getString(R.string.touchtologin), text(me, R.id.loginbtn));
    }

    @Test
    public void logoutOfUnknownUserFails() {
        loggedIn(freshPhone());
        // The stub server does not know this id, so the logout request fails, yet the local user
        // id is still cleared.
        UserSession.setUserId("99999999");
        SettingActivity s = start(SettingActivity.class);
        confirmLogout(s);
        waitToast("注销失败[用户不存在或已退出]");
        assertEquals("", UserSession.getUserId());
    }

    /** About, with the data file's upgrade offer (restored after the test). */
    private AboutActivity about() {
        // The copy is taken before the offer is replaced, so restoreUpgrade undoes both this swap
        // and any later put calls.
        upgrade = accounts.upgrade.deepCopy();
        // Loads the offer from the server's accounts data set, so every About test starts from the
        // same offer whatever earlier tests changed.
        accounts.upgrade.setAll((ObjectNode) StubServer.data("accounts").get("upgrade"));
        return start(AboutActivity.class);
    }

    private static void check(AboutActivity about) {
        // Clears Robolectric's dialog record first, so the wait sees the dialog from this click
        // and not one left by an earlier check.
        ShadowDialog.reset();
        click(about, R.id.btnCheckUpdate);
        // The check is asynchronous: btn_ok exists only once the server's offer has arrived and
        // the dialog has been built.
        Wait.until("upgrade dialog", () -> dialogView(R.id.btn_ok) != null);
    }

    @Test
    public void optionalUpgradeDownloads() {
        AboutActivity about = about();
        // The installed version is 1.0 and the data set offers 1.1, so an upgrade dialog is
        // expected.
        assertEquals("版本: 1.0", text(about, R.id.version));
        click(about, R.id.btnCheckUpdate);
        check(about);
        assertEquals("正在检查更新", toast());
        assertEquals(about.getString(R.string.update_latest_version_name, "1.1"), dialogText(R.id.textview_latest_version_name));
        // Each update note of the offer becomes one child view; the data set's offer gives two.
        assertEquals(2, ((ViewGroup) dialogView(R.id.layout_update_content)).getChildCount());
        // An optional upgrade keeps the cancel row and lets the dialog be dismissed.
        assertEquals(View.VISIBLE, dialogView(R.id.layout_cancel).getVisibility());
        assertTrue(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        // Accepting closes the dialog and queues exactly one request with the system
        // DownloadManager, counted through its shadow.
        dialogView(R.id.btn_ok).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        DownloadManager dm = (DownloadManager) about.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
    }

    @Test
    public void forcedBadUrlAndCurrentVersion() {
        AboutActivity about = about();
        // Forced upgrade: the cancel row is hidden and the dialog can't be dismissed. Accepting
        // replaces the buttons with a progress bar instead of closing.
        accounts.upgrade.put("forceUpgrade", 1);
        check(about);
        assertEquals(View.GONE, dialogView(R.id.layout_cancel).getVisibility());
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        dialogView(R.id.btn_ok).performClick();
        assertEquals(View.VISIBLE, dialogView(R.id.layout_progress_bar).getVisibility());
        assertEquals(View.GONE, dialogView(R.id.layout_btns).getVisibility());

        // The earlier put stays in effect. An ftp address is refused with a toast, and the dialog
        // closes without downloading.
        accounts.upgrade.put("src", "ftp://api.example/files/a.apk");
        check(about);
        dialogView(R.id.btn_ok).performClick();
        assertEquals("apk下载路径不合法", toast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Offering the installed version 1.0 switches the dialog to its already-latest form, with
        // another title and the update_ok2 button label.
        accounts.upgrade.put("lastestVersion", "1.0");
        check(about);
        assertEquals(about.getString(R.string.update_latest_version), dialogText(R.id.textview_update_title));
        assertEquals(about.getString(R.string.update_latest_version_name, "1.0"), dialogText(R.id.textview_latest_version_name));
        assertEquals(about.getString(R.string.update_ok2), dialogText(R.id.btn_ok));
    }

    @Test
    public void feedbackIsSent() {
        FeedbackActivity fb = start(FeedbackActivity.class);
        TextView left = fb.findViewById(R.id.leftnum);
        // The counter starts at 200 and counts every character typed, spaces included: three
        // spaces leave 197.
        assertEquals("还可以输入200字", left.getText().toString());
        type(fb, R.id.content, "   ");
        assertEquals("197", left.getText().toString());
        // Content of only spaces is not sent, and toast() reads empty.
        click(fb, R.id.submitbtn);
        assertEquals("", toast());
        // Putting the current report count into the content makes the text unique, so the last
        // stored report can be matched to this submission.
        int before = accounts.reports.size();
        type(fb, R.id.content, "播放卡顿 " + before);
        type(fb, R.id.contact, "qq 12345");
        click(fb, R.id.submitbtn);
        // The screen finishes only after the server has accepted the report.
        Wait.until("sent", fb::isFinishing);
        assertEquals("提交反馈成功", toast());
        Map<String, String> report = accounts.reports.get(accounts.reports.size() - 1);
        assertEquals("播放卡顿 " + before, report.get("content"));
        assertEquals("qq 12345", report.get("contact"));
    }

    @Test
    public void helpShareAndFeedbackRowsOfTheFullMenu() throws Exception {
        HelpActivity help = start(HelpActivity.class);
        // The title bar's left button carries the help title and closes the screen.
        assertEquals(help.getString(R.string.help), text(help, R.id.btn_left));
        click(help, R.id.btn_left);
        assertTrue(help.isFinishing());

        ActivityController<MeActivity> c = Robolectric.buildActivity(MeActivity.class);
        // useSimpleMenu is set on the built but not yet created activity, so setup runs onCreate
        // with it false and builds the full six-row menu.
        Field f = MeActivity.class.getDeclaredField("useSimpleMenu");
        f.setAccessible(true);
        f.set(c.get(), false);
        MeActivity me = c.setup().get();
        ListView list = me.findViewById(R.id.listview1);
        assertEquals(6, list.getAdapter().getCount());
        // In the full menu, help, feedback and about are rows 2, 3 and 5; row 4 opens the share
        // dialog instead of a screen.
        clickRow(list, 2);
        assertEquals("HelpActivity", nextName(me));
        clickRow(list, 3);
        assertEquals("FeedbackActivity", nextName(me));
        clickRow(list, 5);
        assertEquals("AboutActivity", nextName(me));
        clickRow(list, 4);
        GridView grid = dialogView(R.id.share_grid);
        assertNotNull(grid);
        // Grid cell 3 picks a share platform. lastShare returns the values of the last share,
        // checked at indexes 0, 1 and 4: the platform, the title text and the link.
        grid.performItemClick(null, 3, 3);
        String[] share = OnekeyShare.lastShare();
        assertEquals("Wechat", share[0]);
        assertEquals("下载爱点点高清客户端", share[1]);
        assertEquals("https://m.example/h", share[4]);
    }
}
