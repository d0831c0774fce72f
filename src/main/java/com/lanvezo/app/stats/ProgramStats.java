/*
 * Turns live-programme events into text lines for PlayRecordManager.record: trackProgram(context,
 * "7") records "live program 7" and trackError(404) records "live error 404".
 */
package com.lanvezo.app.stats;

import android.content.Context;

import com.lanvezo.app.record.PlayRecordManager;

/** Live programme statistics, kept with the other play statistics. */
public class ProgramStats {

    public static void trackProgram(Context context, String programId) {
        PlayRecordManager.record("live program " + programId);
    }

    public static void trackError(int code) {
        PlayRecordManager.record("live error " + code);
    }
}
