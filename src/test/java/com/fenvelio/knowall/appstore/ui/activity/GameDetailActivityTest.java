/*
 * Tests GameDetailActivity. Covered are the app's details and its screenshots, downloading the apk
 * with the detail button and then installing it, the button after a failed install, and fetching a
 * new session after the server expires the current one. A dynamic proxy in
 * DownChangeReceiver.listDownListener records every download event, so tests check event names and
 * their order as text.
 */
package com.fenvelio.knowall.appstore.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvelio.knowall.appstore.R;
import com.fenvelio.knowall.appstore.StoreTestBase;
import com.fenvelio.knowall.appstore.dao.DownloadTaskDAO;
import com.fenvelio.knowall.appstore.down.DownChangeListener;
import com.fenvelio.knowall.appstore.down.DownloadManager;
import com.fenvelio.knowall.appstore.service.DownChangeReceiver;
import com.fenvelio.knowall.appstore.service.ManageService;
import com.fenvelio.knowall.appstore.util.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class GameDetailActivityTest extends StoreTestBase {

    /**
     * The list is copy-on-write because the proxy adds events from whichever thread calls the
     * listener while the test thread reads them.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    private GameDetailActivity detail(int gid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameDetailActivity.class);
        GameDetailActivity a = open(intent.putExtra("gid", gid).putExtra("appName", "app" + gid));
        // Returns when either the detail has loaded or the empty-network view is shown, so a
        // failed load returns too.
        waitFor(() -> a.appDetail != null || shown(a, R.id.net_null_rl));
        return a;
    }

    /** Downloads the app's apk with the detail screen's button; every receiver event is kept in events. */
    private GameDetailActivity download(int gid) {
        GameDetailActivity a = detail(gid);
        // The proxy answers every DownChangeListener call by recording the method name and its
        // arguments.
        DownChangeReceiver.listDownListener = (DownChangeListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {DownChangeListener.class}, (proxy, m, args) -> events.add(m.getName() + Arrays.toString(args)));
        a.findViewById(R.id.to_load_game_bt).performClick();
        // events.toString joins all entries, so contains finds the event in any one of them.
        waitFor(() -> events.toString().contains("onDownSuccess"));
        return a;
    }

    @Test
    public void showsDetailWithScreenshotsThatOpenFullScreen() {
        GameDetailActivity a = detail(3);
        assertEquals("疯狂赛车", ((TextView) a.findViewById(R.id.detial_app_name_tv)).getText());
        assertEquals("版本：1.3.0", ((TextView) a.findViewById(R.id.detial_version_name_tv)).getText().toString());
        LinearLayout shots = a.findViewById(R.id.detial_scrollview_ll);
        // The screenshot strip holds three images.
        assertEquals(3, shots.getChildCount());

        shots.getChildAt(1).performClick();
        Intent full = nextStarted(a);
        GameDetailBigPictureActivity pictures = open(full);
        Gallery gallery = pictures.findViewById(R.id.iv_show);
        // Checked modulo 3, the screenshot count, so any gallery position that shows screenshot 1
        // passes.
        assertEquals(1, gallery.getSelectedItemPosition() % 3);
        gallery.performItemClick(gallery.getSelectedView(), gallery.getSelectedItemPosition(), 0);
        // Tapping the shown picture closes the full-screen view.
        assertTrue(pictures.isFinishing());
    }

    @Test
    public void downloadButtonFetchesApkShowsProgressAndHandsItToInstaller() {
        GameDetailActivity a = download(1);
        File apk = new File(DownloadManager.apkDir(a), "星际跑酷.apk");
        // The served apk is 65536 bytes.
        assertEquals(65536, apk.length());
        String all = events.toString();
        // Compares first positions in the joined text: create must come before waiting, and
        // connecting before the processing event reporting 65536 of 65536 bytes; on failure the
        // whole text is the message.
        assertTrue(all, all.indexOf("onDownCreate") < all.indexOf("onDownWaiting")
                && all.indexOf("onDownConnecting") < all.indexOf("onDownProcessing[com.store.demo.app1, 65536, 65536"));

        Button button = a.findViewById(R.id.to_load_game_bt);
        assertTrue(button.isEnabled());
        // With the download done, the button starts a view intent that hands the apk file to the
        // installer.
        button.performClick();
        Intent install = nextStarted(a);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(apk), install.getData());

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.store.demo.app1";
        installed.versionCode = 11;
        // Registers the package at version 11 with the shadow package manager.
        shadowOf(a.getPackageManager()).installPackage(installed);
        // Robolectric registers manifest receivers by their actions only, so a package broadcast is handed over here
        new DownChangeReceiver().onReceive(a, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.store.demo.app1")));
        // After the broadcast the listener hears of the install, installedMap holds version 11 and
        // the task's flag becomes 4.
        assertTrue(events.toString().contains("onInstallSuccess"));
        assertEquals(11, (int) ManageService.installedMap.get("com.store.demo.app1"));
        assertEquals(4, ManageService.manageAppList.get(0).getFlag());
    }

    @Test
    public void failedInstallOffersDownloadAgainAndDropsStoredTask() {
        GameDetailActivity a = download(2);
        // The apk is deleted so that the next install fails.
        assertTrue(new File(DownloadManager.apkDir(a), "糖果消消乐.apk").delete());
        Button button = a.findViewById(R.id.to_load_game_bt);
        button.performClick();
        assertEquals("安装失败，请重新下载", ShadowToast.getTextOfLatestToast());
        // The failed install resets the task's flag to 0 and removes the stored task, so the next
        // click downloads again.
        assertEquals(0, ManageService.manageAppList.get(0).getFlag());
        assertTrue(DownloadTaskDAO.getInstance().getAllDownloadTasks().isEmpty());

        // Cleared so the wait below sees only the new download's events.
        events.clear();
        button.performClick();
        waitFor(() -> events.toString().contains("onDownSuccess"));
    }

    @Test
    public void sessionTheServerExpiredIsFetchedAgain() {
        detail(2);
        String first = PreferenceUtils.getStringValue(PreferenceUtils.SESSION_I, "");
        // The first detail load fetched a session and stored it.
        assertNotEquals("", first);

        // The server drops its sessions, so the next request using the stored one is refused.
        server.store.expireSessions();
        GameDetailActivity a = detail(2);
        assertEquals("会话已失效，请重试", ShadowToast.getTextOfLatestToast());
        // The refused request clears the stored session.
        assertEquals("", PreferenceUtils.getStringValue(PreferenceUtils.SESSION_I, "x"));

        // Clicking the empty view retries; the retry fetches a new session and the detail loads.
        a.findViewById(R.id.net_null_rl).performClick();
        waitFor(() -> a.appDetail != null);
        assertTrue(shown(a, R.id.app_detail_main_sl));
        String second = PreferenceUtils.getStringValue(PreferenceUtils.SESSION_I, "");
        assertNotEquals("", second);
        // The new session differs from the first.
        assertNotEquals(first, second);
    }
}
