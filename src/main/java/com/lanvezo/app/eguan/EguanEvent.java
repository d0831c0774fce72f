/*
 * Public mutable fields only, with no logic; every update is written directly by whoever holds the
 * instance.
 */
package com.lanvezo.app.eguan;

/** The counters of one playback that EguanTracker keeps. */
public class EguanEvent {
    public String contentId;
    public int startTime;
    public int playedMillis;
    public int interruptCount;
    public int heartbeatCount;
    public long lastTickTime;
}
