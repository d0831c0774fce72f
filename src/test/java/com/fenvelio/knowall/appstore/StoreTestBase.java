/*
 * Shared base for the Robolectric store tests. Before each test it starts the test server and
 * clears the static download and listener state in ManageService and DownChangeReceiver, so no
 * test inherits tasks, installed apps or listeners from an earlier one. The helpers queue
 * downloads, poll the main looper until a condition holds, open screens and bind list rows. Tests
 * call reachServer to restore access after serverUnreachable, and it also runs after every test.
 */
package com.fenvelio.knowall.appstore;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.fenvelio.knowall.appstore.service.DownChangeReceiver;
import com.fenvelio.knowall.appstore.service.ManageService;
import com.fenvelio.knowall.appstore.util.CommonUtility;
import com.lanvezo.stubserver.StubServer;
import com.lanvezo.testing.Screens;
import com.lanvezo.testing.TestServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The stand-in server and a store without managed downloads or installed apps, for each test. */
public abstract class StoreTestBase {
    protected StubServer server;

    @Before
    public void startStore() {
        server = TestServer.start();
        ManageService.manageAppList.clear();
        ManageService.installedMap.clear();
        // Dropped so that no download manager from an earlier test is kept.
        ManageService.downloadMgr = null;
        DownChangeReceiver.listDownListener = null;
        DownChangeReceiver.downListener = null;
        DownChangeReceiver.searchlistDownListener = null;
    }

    /**
     * Runs after each test, so a test that ended with the server unreachable does not affect the
     * next one.
     */
    @After
    public void reachServer() {
        TestServer.start();
    }

    /** Points the store at a port where nothing listens. */
    protected static void serverUnreachable() {
        // This is loopback port 1, where normally nothing listens, so requests fail quickly
        // instead of reaching the server.
        System.setProperty("lanvezo.server", "http://127.0.0.1:1");
    }

    /** Runs the main looper until the condition holds (requests and downloads run on their own threads). */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline is 20 seconds of wall-clock time; fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Advances the paused main looper by 20 ms so posted and delayed messages run, then
            // sleeps 10 ms so background threads get real time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interruption is rethrown unchecked so that the test stops instead of looping
                // on.
                throw new IllegalStateException(e);
            }
        }
    }

    /** Queues an app's apk as its download button does, and waits for the flag the download ends with. */
    protected static void download(int id, String name, int endFlag) {
        // The id goes into the apk path, the appId parameter and the package name, so id 2 yields
        // package com.store.demo.app2; other tests look apps up by that package.
        CommonUtility.addTask("http://store.example/files/app" + id + ".apk?appId=" + id, name,
                RuntimeEnvironment.getApplication(), null, 0, "com.store.demo.app" + id, ManageService.downloadMgr);
        // Watches the last entry of manageAppList, which relies on addTask appending the new task
        // at the end.
        waitFor(() -> ManageService.manageAppList.get(ManageService.manageAppList.size() - 1).getFlag() == endFlag);
    }

    /** Starts the screen the intent names, as Android would. */
        protected static <A extends Activity> A open(Intent intent) {
        return Screens.open(intent);
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A list row as the list binds it (header rows counted). */
    protected static View row(ListView list, int position) {
        // Passing null as the recycled view makes the adapter inflate and bind a new row on every
        // call, so a click acts on a freshly bound row.
        return list.getAdapter().getView(position, null, list);
    }

    protected static boolean shown(Activity activity, int id) {
        // Throws if the id is not in the activity's layout, because findViewById then returns
        // null.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
