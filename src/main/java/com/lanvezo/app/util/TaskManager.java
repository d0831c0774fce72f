/*
 * Runs one listener's work through a queue guarded by the instance lock. enqueue adds a task and
 * calls next when idle. next takes tasks until one must be run or delivered, hands it to a worker
 * thread or posts a kept result, and returns with running still true. Each delivery is posted to
 * the main thread and goes through complete, which stores the result, calls taskComplete and then
 * calls next again. A generation number copied into each hand-off lets cancel discard completions
 * already in flight.
 */
package com.lanvezo.app.util;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs a listener's tasks one at a time in call order: taskWorking on a background thread, then
 * taskComplete on the main thread with the same params (result null when taskWorking threw). The
 * next task starts after the previous taskComplete returned. cancel() drops the queue and the
 * running task's completion. Results of loadCache, loadCacheRefresh, update and updateRefresh are
 * kept in memory per params[0].
 */
public class TaskManager {

    private static final String TAG = "TaskManager";
    /**
     * Shared by all managers; each manager keeps at most one task on it at a time.
     */
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "task-manager");
            t.setDaemon(true);
            return t;
        }
    });

    /** Run taskWorking and deliver its result. */
    private static final int RUN = 0;
    /** Run, and keep the result. */
    private static final int RUN_KEEP = 1;
    /** Deliver the kept result, or run and keep when there is none. */
    private static final int CACHE_OR_RUN = 2;
    /** Deliver the kept result, or nothing when there is none. */
    private static final int CACHE_ONLY = 3;

    private final TaskListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LinkedList<Task> queue = new LinkedList<Task>();
    private final Map<String, String> kept = new HashMap<String, String>();
    private boolean running;
    /**
     * Bumped by cancel; a completion carrying an older value is dropped and does not restart the
     * queue.
     */
    private int generation;

    private static class Task {
        final String[] params;
        final int mode;

        Task(String[] params, int mode) {
            this.params = params;
            this.mode = mode;
        }

        String key() {
            return params != null && params.length > 0 ? params[0] : null;
        }
    }

    public TaskManager(TaskListener listener) {
        this.listener = listener;
    }

    public void load(String... params) {
        enqueue(new Task(params, RUN));
    }

    public void loadCache(String... params) {
        enqueue(new Task(params, CACHE_OR_RUN));
    }

    public void loadCacheRefresh(String... params) {
        // The kept-result task is queued without starting anything, then enqueue adds the fresh
        // run behind it and starts the pair. When a result is kept, the caller gets it first and
        // then a second taskComplete with the new result.
        synchronized (this) {
            queue.add(new Task(params, CACHE_ONLY));
        }
        enqueue(new Task(params, RUN_KEEP));
    }

    public void update(String... params) {
        enqueue(new Task(params, RUN_KEEP));
    }

    public void updateRefresh(String... params) {
        enqueue(new Task(params, RUN_KEEP));
    }

    public synchronized void cancel() {
        // A taskWorking already running on a worker is not stopped; only its delivery is
        // discarded. Kept results survive.
        queue.clear();
        generation++;
        running = false;
    }

    private synchronized void enqueue(Task task) {
        queue.add(task);
        if (!running) {
            next();
        }
    }

    private synchronized void next() {
        while (true) {
            final Task task = queue.poll();
            if (task == null) {
                running = false;
                return;
            }
            running = true;
            final int gen = generation;
            if (task.mode == CACHE_OR_RUN || task.mode == CACHE_ONLY) {
                // The test is containsKey rather than a null check, so a kept null result from a
                // failed run is delivered without running again.
                if (kept.containsKey(task.key())) {
                    final String result = kept.get(task.key());
                    // Even a kept result is posted rather than delivered here, so taskComplete
                    // always runs on the main thread and never inside the caller's load call.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            complete(task, result, gen);
                        }
                    });
                    return;
                }
                if (task.mode == CACHE_ONLY) {
                    // When nothing is kept, this task is skipped and the loop moves to the next
                    // one without going asynchronous.
                    continue;
                }
            }
            WORKERS.execute(new Runnable() {
                @Override
                public void run() {
                    String result = null;
                    try {
                        result = listener.taskWorking(task.params);
                    } catch (Throwable e) {
                        Logger.error(TAG, "taskWorking failed: " + e);
                    }
                    final String done = result;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            complete(task, done, gen);
                        }
                    });
                }
            });
            return;
        }
    }

    private void complete(Task task, String result, int gen) {
        synchronized (this) {
            if (gen != generation) {
                return;
            }
            if (task.mode != RUN) {
                kept.put(task.key(), result);
            }
        }
        try {
            // This call runs outside the lock. If taskComplete queues more work, enqueue sees
            // running still true and only appends, and the finally block then starts it.
            listener.taskComplete(result, task.params);
        } finally {
            synchronized (this) {
                // Runs even when taskComplete throws, so the queue keeps moving. After a cancel
                // inside taskComplete the generation differs and nothing restarts.
                if (gen == generation) {
                    next();
                }
            }
        }
    }
}
