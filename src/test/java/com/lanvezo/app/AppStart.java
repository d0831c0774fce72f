/*
 * The run walks the app screen by screen. Each started activity is opened and the main looper is
 * advanced in short steps until the activity starts another. The run stops at MainTabActivity, or
 * throws after five screens or when an activity starts nothing. The guide screen is handled on the
 * way by paging to its end and clicking its start text. The field screens numbers the PNGs in the
 * order they are taken.
 */
package com.lanvezo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvezo.app.activity.MainTabActivity;
import com.lanvezo.app.activity.Whatsnew;
import com.lanvezo.stubserver.StubServer;
import com.lanvezo.testing.Screens;
import com.lanvezo.testing.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The README's start command: starts the stand-in server, points `lanvezo.server` at it and starts the
 * app as Android would (the manifest's Application class, then the launcher activity), runs the main
 * looper, follows the app to its main tabs, and prints each screen it reaches with its visible texts,
 * saving a PNG of it under target/screens. Not part of the test suite (run it by name).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private int screens;

    @Test
    public void start() throws Exception {
        StubServer server = TestServer.start();
        System.out.println("stand-in server at " + server.baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // At most five hops; each hop polls 300 times with run(100), which is 30 seconds of looper
        // time, before giving up on a next screen.
        for (int step = 0; step < 5 && intent != null; step++) {
            Activity activity = Screens.open(intent);
            intent = null;
            for (int t = 0; t < 300 && intent == null; t++) {
                run(100);
                intent = shadowOf(activity).getNextStartedActivity();
                // About two seconds of looper time into the guide (the 21st poll), it is captured
                // and then dismissed through its start control; the loop keeps polling for the
                // activity it then starts.
                if (t == 20 && activity instanceof Whatsnew) {
                    show(activity);
                    pressStart(activity);
                }
            }
            // The tab host is checked only after polling, so if it starts nothing the poll runs
            // its full 300 rounds first; it then gets two more seconds to load before the last
            // capture.
            if (activity instanceof MainTabActivity) {
                run(2000);
                show(activity);
                return;
            }
            show(activity);
        }
        throw new AssertionError("the app did not reach its main tabs");
    }

    /** Lets the main looper run for the given time while background work finishes. */
    private static void run(long millis) throws InterruptedException {
        // Each 50 ms of looper time is paired with a 10 ms real sleep, so background threads
        // actually progress; run(100) does two rounds, which is 100 ms of looper time and 20 ms of
        // wall time.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** The first-run guide: swipe to its last page and press its start control. */
    private static void pressStart(Activity guide) throws InterruptedException {
        ViewPager pager = guide.findViewById(R.id.whatsnew_viewpager);
        // The last page index is count minus 1; the 500 ms run lets the pager lay that page out
        // before its views are collected.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        run(500);
        List<View> buttons = new ArrayList<>();
        collect(pager, buttons);
        for (View v : buttons) {
            // Every TextView under the pager that shows the start string gets clicked, not only
            // the first one found.
            if (v instanceof TextView && guide.getString(R.string.whats_start).contentEquals(((TextView) v).getText())) {
                v.performClick();
            }
        }
    }

    private void show(Activity activity) throws IOException {
        View root = activity.getWindow().getDecorView();
        List<View> views = new ArrayList<>();
        collect(root, views);
        StringBuilder texts = new StringBuilder();
        for (View v : views) {
            // Only text that is shown, on screen and not empty is printed, so hidden views and
            // off-page pager children are left out.
            if (v instanceof TextView && v.isShown() && v.getGlobalVisibleRect(new Rect()) && ((TextView) v).getText().length() > 0) {
                texts.append(" | ").append(((TextView) v).getText());
            }
        }
        String name = activity.getClass().getSimpleName();
        System.out.println("SCREEN " + name + texts);
        File dir = new File("target/screens");
        dir.mkdirs();
        // The counter is incremented before formatting, so the first capture of MainTabActivity
        // after two others is 03-MainTabActivity.png.
        File png = new File(dir, String.format("%02d-%s.png", ++screens, name));
        // Bitmap.createBitmap rejects a width or height of zero, so an unmeasured root still
        // yields a 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + png.getPath());
    }

    /**
     * Depth-first walk in pre-order: each parent is added before its children.
     */
    private static void collect(View view, List<View> into) {
        into.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), into);
            }
        }
    }
}
