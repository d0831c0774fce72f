/*
 * Everything ends in record or keep. record stamps an event line with the agent clock; keep
 * appends to a bounded list and drops the oldest entry once 500 are held. Activity timing takes
 * two calls: enterActivityLifeCycleMethod stores a start per activity, and
 * insertActivityLifeCycleMethod removes it to get the duration. HTTP transactions go to the public
 * httpEvents list, apart from the text events.
 */
package com.ixnodor.agent.app.mobile.events;

import android.app.Activity;

import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.g2.TransactionState;
import com.ixnodor.agent.app.util.IxnodorTimer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Receives what the instrumented app hands the agent (listener calls, activity lifecycle calls,
 * web view loads and HTTP transactions), keeps the latest of each kind in memory and logs it.
 * Nothing here throws into the app.
 */
public class MobileDispatcher {

    private static final String TAG = "[IXNODOR]";
    /**
     * The limit for each list; adding the 501st item removes the first.
     */
    private static final int MAX_RECORDS = 500;

    /** The agent's server settings; null until something sets it. */
    public static ServerConfig mServerConfig;

    /** The recorded HTTP transactions, oldest first. */
    public static final List<TransactionState> httpEvents = Collections.synchronizedList(new ArrayList<TransactionState>());

    /**
     * Text lines of the form "<millis> <event>"; private, so only record adds to it.
     */
    private static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Weak keys, so an activity that never reaches insertActivityLifeCycleMethod is not kept alive
     * here.
     */
    private static final Map<Activity, Long> enterTimes = new WeakHashMap<>();

    public static class ServerConfig {
        public boolean isAddHttpHeader;
        /** Hosts whose requests carry the tracking headers; empty means every host. */
        public Map<String, String> httpDomainMap;
    }

    public static void monitorListener(List<Object> args, String classPath, String method, String descriptor) {
        try {
            StringBuilder types = new StringBuilder();
            if (args != null) {
                for (Object arg : args) {
                    // Types are comma-separated runtime class names; an ImageView and a null give
                    // "(android.widget.ImageView,null)".
                    types.append(types.length() == 0 ? "" : ",").append(arg == null ? "null" : arg.getClass().getName());
                }
            }
            record("listener " + classPath + " " + method + " " + descriptor + " (" + types + ")");
        } catch (Exception e) {
            CLog.e(TAG, "monitorListener: " + e);
        }
    }

    public static void enterActivityLifeCycleMethod(Activity activity) {
        // WeakHashMap is not thread-safe, so every access takes this lock.
        synchronized (enterTimes) {
            enterTimes.put(activity, IxnodorTimer.getIxnodorTimeMilli());
        }
    }

    public static void insertActivityLifeCycleMethod(Activity activity, boolean flag, String method) {
        try {
            Long start;
            synchronized (enterTimes) {
                start = enterTimes.remove(activity);
            }
            // With no matching enter, the duration is 0; an enter at 2000 and this call at 2035
            // give "35ms".
            long duration = start == null ? 0 : IxnodorTimer.getIxnodorTimeMilli() - start;
            record("lifecycle " + activity.getClass().getName() + " " + method + " " + flag + " " + duration + "ms");
        } catch (Exception e) {
            CLog.e(TAG, "insertActivityLifeCycleMethod: " + e);
        }
    }

    public static void insertWebViewEvent(String event, String url) {
        record("webview " + event + " " + url);
    }

    public static void insertHttpEvent(TransactionState transactionState) {
        keep(httpEvents, transactionState);
        CLog.e(TAG, "http " + transactionState);
    }

    public static void insertHttpEvent(TransactionState transactionState, Exception e) {
        // The exception text is stored on the transaction before it is kept and logged.
        transactionState.exception = String.valueOf(e);
        insertHttpEvent(transactionState);
    }

    private static void record(String event) {
        String line = IxnodorTimer.getIxnodorTimeMilli() + " " + event;
        keep(events, line);
        CLog.e(TAG, line);
    }

    private static <T> void keep(List<T> list, T item) {
        // Locks the synchronized list's own monitor, so the size check, the removal and the add
        // happen as one step; without it two threads could both pass the check and exceed the
        // limit.
        synchronized (list) {
            if (list.size() >= MAX_RECORDS) {
                list.remove(0);
            }
            list.add(item);
        }
    }
}
