/*
 * Error-level logging for the agent, under the tag the caller gives.
 */
package com.ixnodor.agent.app.log;

import android.util.Log;

/** The agent's log. */
public class CLog {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
