package com.lanvezo.app.stats;

import android.content.Context;

import com.lanvezo.app.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Live programme statistics, kept in memory with their times and logged. */
public class ProgramStats {

    private static final String TAG = "ProgramStats";
    private static final List<String> RECORDS = Collections.synchronizedList(new ArrayList<String>());

    private static void record(String event) {
        synchronized (RECORDS) {
            if (RECORDS.size() >= 500) {
                RECORDS.remove(0);
            }
            RECORDS.add(System.currentTimeMillis() + " " + event);
        }
        Logger.debug(TAG, event);
    }

    public static void trackProgram(Context context, String programId) {
        record("program " + programId);
    }

    public static void trackError(int code) {
        record("error " + code);
    }
}
