/*
 * Covers caching films for offline play: the episode picker opened from the detail screen, the
 * manager's downloading and downloaded tabs, a cached series' episode list and playback from
 * cache. Before each test DownloadFileUtils.rootDir is set to a download folder under the app's
 * external files, and wifi is turned on. Files are fetched from the stub server through
 * FileDownloader, or written directly as 1 KB files laid out as vid/[episode/]title.mp4.
 * Assertions read grid cells and rows built straight from adapters, toasts, started intents and
 * whether files exist on disk.
 */
package com.lanvezo.app.film;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvezo.app.MainApplication;
import com.lanvezo.app.R;
import com.lanvezo.app.activity.DownloadActivity;
import com.lanvezo.app.activity.DownloadSelectActivity;
import com.lanvezo.app.activity.DownloadedEpisodeActivity;
import com.lanvezo.app.activity.FilmDetailActivity;
import com.lanvezo.app.download.DownloadFileUtils;
import com.lanvezo.app.fragments.download.DownloadedFragment;
import com.lanvezo.app.fragments.download.Downloading2Fragment;
import com.lanvezo.player.CachePlayerActivity;
import com.lanvezo.testing.TestServer;
import com.lanvezo.testing.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.wlf.filedownloader.FileDownloader;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends DetailTest {
    private String root;
    /**
     * Kept so tests can pause and resume the picker, which makes it re-read the download state.
     */
    private ActivityController<DownloadSelectActivity> picker;

    @Before
    public void freshRoot() {
        root = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "download").getAbsolutePath();
        // Static root read by the app's download code, so each test's files land under this
        // folder.
        DownloadFileUtils.rootDir = root;
        wifi(true);
    }

    /** The cache picker as the detail screen's download button opens it. */
    private DownloadSelectActivity picker(String vid) {
        FilmDetailActivity a = open(vid);
        // Waits for playback so the film's details are loaded before the download button is
        // tapped.
        playing(a);
        click(a, R.id.film_detail_download);
        Intent i = shadowOf(a).getNextStartedActivity();
        picker = start(DownloadSelectActivity.class, i);
        return picker.get();
    }

    private static View cell(Activity a, int i) {
        GridView grid = a.findViewById(R.id.select_gridview);
        return grid.getAdapter().getView(i, null, grid);
    }

    private static void toast(String text) {
        // Waits until exactly this text is the current toast, for toasts raised after asynchronous
        // work.
        Wait.until(text, () -> text.equals(toast()));
    }

    /**
     * Writes 1024 zero bytes under root and creates the parent folders, so scans list a 1.0K video
     * without any download.
     */
    private File file(String path) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[1024]);
        return f;
    }

    private DownloadActivity manager(int page) {
        DownloadActivity d = screen(DownloadActivity.class, intent(DownloadActivity.class));
        // page 0 selects the downloading tab; any other value selects the downloaded tab.
        click(d, page == 0 ? R.id.tab_downloading : R.id.tab_downloaded);
        return d;
    }

    /** Taps a button of the manager's tab (both tabs' views are in the activity). */
    private static TextView find(DownloadActivity d, Class<?> tab, int id) {
        // Returns the view with this id from the first fragment of the given class, or null when
        // no such fragment is attached.
        for (Fragment f : d.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f)) {
                return f.getView().findViewById(id);
            }
        }
        return null;
    }

    private static void tap(DownloadActivity d, Class<?> tab, int id) {
        // idle(0) runs the click's posted work before the caller's next assertion.
        find(d, tab, id).performClick();
        idle(0);
    }

    private static ListView list(Activity a, int id, int count) {
        ListView list = a.findViewById(id);
        // Waits until the adapter exists and holds exactly count rows.
        Wait.until(count + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    @Test
    public void pickedEpisodeDownloadsWithPosterThenPlaysFromCache() {
        DownloadSelectActivity s = picker("1010");
        assertEquals("1", text(cell(s, 0), R.id.episode_num_txt));
        cell(s, 0).performClick();
        // A second tap right after the first is refused as too fast, and the first episode's
        // download starts.
        cell(s, 1).performClick();
        assertEquals("你点太快了~", toast());
        toast("开始下载");
        // Series episodes are saved as vid/episode/title.mp4, with the poster once as
        // vid/title.png.
        File mp4 = new File(root, "1010/1/自然之美.mp4");
        Wait.until("download", mp4::isFile);
        assertEquals(server.films.downloadSize, mp4.length());
        assertTrue(new File(root, "1010/自然之美.png").length() > 0);
        cell(s, 0).performClick();
        assertEquals("该视频正在下载", toast());

        // Pausing and resuming makes the picker see the finished file, so the same cell now opens
        // the cache player instead of downloading.
        picker.pause().resume();
        cell(s, 0).performClick();
        Intent play = shadowOf(s).getNextStartedActivity();
        assertEquals("自然之美 第1集", play.getStringExtra("VIDEO_NAME"));
        assertEquals(mp4.getAbsolutePath(), play.getStringExtra("VIDEO_PATH"));
        CachePlayerActivity p = screen(CachePlayerActivity.class, play);
        idle(1000);
        assertFalse(p.isFinishing());

        // The storage bar opens the download manager.
        click(s, R.id.mobile_size_root);
        assertEquals(DownloadActivity.class.getName(), started(s));
    }

    @Test
    public void deletedDownloadCanBeFetchedAgain() {
        DownloadSelectActivity s = picker("1001");
        cell(s, 0).performClick();
        // A single film has no episode folder: vid/title.mp4.
        File mp4 = new File(root, "1001/功夫之王.mp4");
        Wait.until("download", mp4::isFile);
        DownloadActivity d = manager(1);
        list(d, R.id.downloaded_listview, 1);
        // Edit mode, select all, delete and confirm remove both the row and the file.
        click(d, R.id.btn_right);
        tap(d, DownloadedFragment.class, R.id.select_all_btn);
        tap(d, DownloadedFragment.class, R.id.delete_btn);
        press(OK);
        list(d, R.id.downloaded_listview, 0);
        assertFalse(mp4.exists());

        picker.pause().resume();
        cell(s, 0).performClick();
        toast("开始下载");
        Wait.until("download again", mp4::isFile);
    }

    @Test
    public void pickerRefusesWithoutEpisodesOffWifiAndOnDeadLinks() {
        // With no program detail the picker toasts that the link is empty and finishes during
        // create.
        MainApplication.getInstance().setProgramDetail(null);
        DownloadSelectActivity none = Robolectric.buildActivity(DownloadSelectActivity.class).create().get();
        assertEquals("下载链接为空", toast());
        assertTrue(none.isFinishing());

        DownloadSelectActivity s = picker("1001");
        wifi(false);
        cell(s, 0).performClick();
        assertEquals("非WIFI条件下，不能下载", toast());
        wifi(true);
        offline(() -> {
            cell(s, 0).performClick();
            toast("请求下载地址失败");
        });
        // A size of -1 makes the stub report the link as dead; the finally block restores the size
        // even if the toast never comes.
        int size = server.films.downloadSize;
        server.films.downloadSize = -1;
        try {
            cell(s, 0).performClick();
            toast("下载地址失效");
        } finally {
            server.films.downloadSize = size;
        }
        // After a dead link the cell is disabled.
        assertFalse(cell(s, 0).isEnabled());
    }

    @Test
    public void downloadingTabResumesPausedTasksShowsFailuresAndDeletesSelected() throws IOException {
        String url = "http://download.example/files/F1007E02_800_dl.mp4?size=4096";
        // started and paused while the server is silent, so the small file can't finish before the pause
        try (ServerSocket silent = new ServerSocket(0)) {
            TestServer.pointedAt("http://127.0.0.1:" + silent.getLocalPort(), () -> {
                FileDownloader.createAndStart(url, root + "/1007/2", "城市之光.mp4");
                FileDownloader.pause(url);
            });
        }
        // The row title comes from the save folder and file name: root/1007/2 with 城市之光.mp4 shows
        // as 城市之光 第2集, marked paused.
        DownloadActivity d = manager(0);
        final Class<?> TAB = Downloading2Fragment.class;
        ListView rows = list(d, R.id.downloading_listview, 1);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("城市之光 第2集", text(row, R.id.tvFileName));
        assertEquals("暂停", text(row, R.id.speedText));
        // Off wifi, tapping a paused row refuses to resume it.
        wifi(false);
        rows.performItemClick(row, 0, 0);
        assertEquals("非WIFI情况下不能下载", toast());
        wifi(true);
        // Start all resumes the task with wifi back; once complete, it leaves this tab.
        tap(d, TAB, R.id.start_all_btn);
        Wait.until("completed", () -> new File(root, "1007/2/城市之光.mp4").isFile());
        list(d, R.id.downloading_listview, 0);

        // A file the server lacks shows the HTTP not-found reason in the row text, and tapping the
        // failed row starts it again.
        FileDownloader.createAndStart("http://download.example/missing/x.mp4", root + "/1002", "星际归途.mp4");
        list(d, R.id.downloading_listview, 1);
        Wait.until("failure shown", () -> "下载出错(Http请求文件不存在)".equals(text(rows.getAdapter().getView(0, null, rows), R.id.tvText)));
        rows.performItemClick(row, 0, 0);
        assertEquals("开始下载", toast());

        // Edit mode turns the right button into cancel. Delete with nothing selected only toasts;
        // once the last task is deleted, edit mode ends and can't be entered on an empty list.
        click(d, R.id.btn_right);
        assertEquals("取消", text(d, R.id.btn_right));
        tap(d, TAB, R.id.delete_btn);
        assertEquals("您没有选择要删除的任务", toast());
        rows.performItemClick(row, 0, 0);
        tap(d, TAB, R.id.delete_btn);
        press(OK);
        list(d, R.id.downloading_listview, 0);
        assertEquals(0, FileDownloader.getDownloadFiles().size());
        assertEquals("编辑", text(d, R.id.btn_right));
        click(d, R.id.btn_right);
        assertEquals("没有可编辑的数据", toast());
    }

    /** Confirms a delete whose worker starts only after the click's own looper pass. */
    private static void pressOkWithTheDeleteHeld() {
        // The latch holds AsyncTask's serial executor, so the delete worker is queued but can't
        // start until OK's own handling has finished; counting down lets it run.
        CountDownLatch held = Wait.hold(AsyncTask.SERIAL_EXECUTOR, 1);
        press(OK);
        held.countDown();
    }

    @Test
    public void downloadedTabPlaysFilmsOpensSeriesAndDeletesSelected() throws Exception {
        File film = file("1001/功夫之王.mp4");
        file("1001/功夫之王.png");
        file("1007/1/城市之光.mp4");
        file("1007/3/城市之光.mp4");
        DownloadActivity d = manager(1);
        final Class<?> TAB = DownloadedFragment.class;
        ListView rows = list(d, R.id.downloaded_listview, 2);
        // Row order isn't fixed, so f is the index of the film row and 1 - f the series row.
        int f = "功夫之王.mp4".equals(text(rows.getAdapter().getView(0, null, rows), R.id.film_name_txt)) ? 0 : 1;
        // The series row sums its episodes: 2 files × 1024 bytes = 2048 bytes, shown as 2.0K.
        assertEquals("共2个视频  2.0K", text(rows.getAdapter().getView(1 - f, null, rows), R.id.film_info_txt));
        // A film row opens the cache player with the file's path; a series row opens the episode
        // list with both episodes.
        rows.performItemClick(null, f, 0);
        Intent play = shadowOf(d).getNextStartedActivity();
        assertEquals(CachePlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(film.getAbsolutePath(), play.getStringExtra("VIDEO_PATH"));
        rows.performItemClick(null, 1 - f, 0);
        Intent series = shadowOf(d).getNextStartedActivity();
        assertEquals(DownloadedEpisodeActivity.class.getName(), series.getComponent().getClassName());
        assertEquals(2, ((java.util.List<?>) series.getSerializableExtra("EPISODES")).size());

        click(d, R.id.btn_right);
        tap(d, TAB, R.id.delete_btn);
        assertEquals("您没有选择要删除的视频", toast());
        rows.performItemClick(null, f, 0);
        tap(d, TAB, R.id.delete_btn);
        pressOkWithTheDeleteHeld();
        assertNoUnannouncedRows(rows);
        list(d, R.id.downloaded_listview, 1);
        // Deleting the film removes the whole 1001 folder, poster included, and edit mode ends.
        assertFalse(new File(root, "1001").exists());
        assertEquals("编辑", text(d, R.id.btn_right));
    }

    @Test
    public void downloadedTabCountsSelectionAfreshAfterRescanAndKeepsEditModeOverRestart() throws Exception {
        file("1001/功夫之王.mp4");
        ActivityController<DownloadActivity> c = start(DownloadActivity.class, intent(DownloadActivity.class));
        DownloadActivity d = c.get();
        click(d, R.id.tab_downloaded);
        ListView rows = list(d, R.id.downloaded_listview, 1);
        TextView delete = find(d, DownloadedFragment.class, R.id.delete_btn);
        click(d, R.id.btn_right);
        rows.performItemClick(null, 0, 0);
        // Switching tabs rescans, and the delete counter starts again at 0 even though the same
        // file is still listed.
        assertEquals("删除(1)", text(delete));
        click(d, R.id.tab_downloading);
        click(d, R.id.tab_downloaded);
        Wait.until("rescan", () -> "删除(0)".equals(text(delete)));

        // Edit mode, entered again, survives stop and restart: the delete button is shown and rows
        // keep the selection mark.
        click(d, R.id.btn_right);
        c.pause().stop().restart().start().resume();
        list(d, R.id.downloaded_listview, 1);
        assertTrue(delete.isShown());
        assertEquals(View.VISIBLE, rows.getAdapter().getView(0, null, rows).findViewById(R.id.selected_image).getVisibility());
    }

    @Test
    public void managerClosedAtOnceLeavesNoSizeUpdate() {
        // Destroys the manager straight after start, then runs 200 ms of looper time; the test
        // passes if no late size update throws on the destroyed screen.
        start(DownloadActivity.class, intent(DownloadActivity.class)).pause().stop().destroy();
        idle(200);
    }

    @Test
    public void downloadedEpisodesPlayInOrderAndDeleteSelected() throws Exception {
        // Episodes 10 and 2 are listed by episode number, so 2 comes first where a string sort
        // would put 10 first.
        file("1007/10/城市之光.mp4");
        file("1007/2/城市之光.mp4");
        DownloadActivity d = manager(1);
        ListView rows = list(d, R.id.downloaded_listview, 1);
        rows.performItemClick(null, 0, 0);
        DownloadedEpisodeActivity e = screen(DownloadedEpisodeActivity.class, shadowOf(d).getNextStartedActivity());
        ListView eps = list(e, R.id.downloaded_episode_listview, 2);
        eps.performItemClick(null, 0, 0);
        assertEquals("城市之光.mp4 第2集", shadowOf(e).getNextStartedActivity().getStringExtra("VIDEO_NAME"));

        click(e, R.id.btn_right);
        click(e, R.id.delete_btn);
        assertEquals("您没有选择要删除的视频", toast());
        // Row 1 is episode 10; only its folder is deleted, and episode 2 stays.
        eps.performItemClick(null, 1, 0);
        click(e, R.id.delete_btn);
        pressOkWithTheDeleteHeld();
        assertNoUnannouncedRows(eps);
        list(e, R.id.downloaded_episode_listview, 1);
        assertFalse(new File(root, "1007/10").exists());
        assertTrue(new File(root, "1007/2").exists());

        // Opened with a bare intent, the screen toasts that the series info couldn't be loaded.
        screen(DownloadedEpisodeActivity.class, intent(DownloadedEpisodeActivity.class));
        assertEquals("获取电视剧信息失败", toast());
    }
}
