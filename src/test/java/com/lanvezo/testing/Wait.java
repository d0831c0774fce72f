/*
 * Polls conditions while Robolectric's paused main looper runs. Each round idles the looper,
 * checks the condition, then sleeps so background threads can progress, and the poll fails once a
 * wall-clock deadline passes.
 */
package com.lanvezo.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

/** Runs the main looper while background work (HTTP to the stand-in server, downloads) finishes. */
public final class Wait {

    private Wait() {
    }

    /** Idles the main looper until the condition holds; fails after 10 s. */
    public static void until(String what, BooleanSupplier condition) {
        loop(what, condition, 0);
    }

    /** As until, but the main looper's clock also runs (50 ms a round), for animations and timers. */
    public static void running(String what, BooleanSupplier condition) {
        loop(what, condition, 50);
    }

    /** Occupies threads of the executor until the returned latch is counted down; returns once all of them wait. */
    public static CountDownLatch hold(Executor executor, int threads) {
        // release holds the tasks, and waiting counts each task that has begun.
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch waiting = new CountDownLatch(threads);
        for (int i = 0; i < threads; i++) {
            executor.execute(() -> {
                waiting.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
        // If the executor has fewer free threads than asked for, this times out, since the extra
        // tasks never begin.
        until("the held threads", () -> waiting.getCount() == 0);
        return release;
    }

    private static void loop(String what, BooleanSupplier condition, long step) {
        // The deadline is measured in wall-clock time, independent of the looper's clock.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // With step 0 this runs only the tasks already due; with 50, the looper's clock also
            // moves 50 ms, so delayed tasks fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            // The condition is checked only after a first idle round, so work already posted runs
            // even when the condition already holds.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                // A real sleep lets background threads advance between rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
