/*
 * Tests the download task list in DownloadManagerActivity. Each row shows the task's state and
 * action text. The action resumes a failed download, and delete removes the row. Tasks stored
 * before a restart come back when ManageService is created again, and a partial file resumes to
 * the full apk length.
 */
package com.fenvelio.knowall.appstore.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvelio.knowall.appstore.R;
import com.fenvelio.knowall.appstore.StoreTestBase;
import com.fenvelio.knowall.appstore.down.DownloadManager;
import com.fenvelio.knowall.appstore.service.ManageService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerActivityTest extends StoreTestBase {

    /**
     * The application context is used for the intents and the apk directory.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    private ListView openManager() {
        DownloadManagerActivity a = open(new Intent(app, DownloadManagerActivity.class));
        return a.findViewById(R.id.download_list_lv);
    }

    private static String text(ListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    @Test
    public void listsTasksWithTheirStatesAndActsOnThem() {
        download(4, "泡泡龙", 3);
        serverUnreachable();
        // This download starts while the server is unreachable, so it ends with flag 7 instead of
        // 3.
        download(5, "忍者格斗", 7);
        reachServer();

        ListView list = openManager();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("已下载", text(list, 0, R.id.download_state_tv));
        assertEquals("安装", text(list, 0, R.id.download_action_bt));
        assertEquals("下载失败", text(list, 1, R.id.download_state_tv));
        assertEquals("继续", text(list, 1, R.id.download_action_bt));

        // With the server reachable again, the action resumes the failed task until it shows the
        // downloaded state.
        row(list, 1).findViewById(R.id.download_action_bt).performClick();
        waitFor(() -> text(list, 1, R.id.download_state_tv).equals("已下载"));
        row(list, 0).findViewById(R.id.download_delete_bt).performClick();
        // Each click deletes whichever task is at position 0 at that moment, so the two clicks
        // remove both tasks.
        row(list, 0).findViewById(R.id.download_delete_bt).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(list.getEmptyView().isShown());
    }

    @Test
    public void savedTasksComeBackAfterRestartAndAPartialOneResumes() throws Exception {
        download(6, "坦克大战", 3);
        download(7, "枪战英雄", 3);
        File partial = new File(DownloadManager.apkDir(app), "枪战英雄.apk");
        // The finished apk of app 7 is cut to 1000 bytes, leaving a partial file.
        try (RandomAccessFile f = new RandomAccessFile(partial, "rw")) {
            f.setLength(1000);
        }
        // Drops the in-memory manager and task list, so only the stored tasks remain.
        ManageService.downloadMgr = null;
        ManageService.manageAppList.clear();

        // Creating the service loads the stored tasks again.
        Robolectric.buildService(ManageService.class).create();
        ListView list = openManager();
        assertEquals("已下载", text(list, 0, R.id.download_state_tv));
        // 1000 bytes is under one kilobyte and shows as 0K; the full apk of 65536 bytes shows as
        // 64K.
        assertEquals("已暂停  0K/64K", text(list, 1, R.id.download_state_tv));
        row(list, 1).findViewById(R.id.download_action_bt).performClick();
        waitFor(() -> ManageService.manageAppList.get(1).getFlag() == 3);
        // The resumed file ends at 65536 bytes, not 1000 + 65536, so the download did not simply
        // append a whole new copy.
        assertEquals(65536, partial.length());
    }
}
