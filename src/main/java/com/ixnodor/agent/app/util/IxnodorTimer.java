/*
 * Returns System.currentTimeMillis, so stamps follow any change to the device clock.
 */
package com.ixnodor.agent.app.util;

/** The clock the agent stamps its records with. */
public class IxnodorTimer {

    public static long getIxnodorTimeMilli() {
        return System.currentTimeMillis();
    }
}
