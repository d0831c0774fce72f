/*
 * Every public method turns its event into a line of text and passes it to record. record
 * timestamps the line, keeps it in a bounded in-memory list and logs the bare event.
 */
package com.lanvezo.app.record;

import android.content.Context;

import com.lanvezo.app.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Play statistics (the film screen's plays and pre-roll ads, the live screen's programmes), kept in memory with their times and logged. */
public class PlayRecordManager {

    private static final String TAG = "PlayRecordManager";
    private static final List<String> RECORDS = Collections.synchronizedList(new ArrayList<String>());

    /** Keeps one event with its time. */
    public static void record(String event) {
        // The list is synchronized, but the size check, removal and add must happen as one step,
        // so the whole sequence holds the list's own lock.
        synchronized (RECORDS) {
            // At most 500 lines are kept: with 500 stored, a new event removes the oldest one at
            // index 0.
            if (RECORDS.size() >= 500) {
                RECORDS.remove(0);
            }
            RECORDS.add(System.currentTimeMillis() + " " + event);
        }
        Logger.debug(TAG, event);
    }

    public static void reportError(int code) {
        record("error " + code);
    }

    public static void save(Context context, String vid, String fdnCode) {
        record("play vid=" + vid + " fdnCode=" + fdnCode);
    }

    public static void reportClick(String slot) {
        record("ad click " + slot);
    }

    public static void reportShow(String slot) {
        record("ad show " + slot);
    }
}
