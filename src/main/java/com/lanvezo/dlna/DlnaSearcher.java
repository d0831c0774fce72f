/*
 * Runs on its own daemon thread. It starts the control point; each round it searches, keeps
 * devices with AVTransport, publishes them to DlnaManager, then waits ROUND_INTERVAL_MS.
 * searchCount and running are guarded by the thread's monitor, which research and stopSearch
 * notify. Once searchCount reaches ROUNDS, the thread waits until it is woken with the count below
 * ROUNDS, or is stopped.
 */
package com.lanvezo.dlna;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the control point and searches in rounds, a few seconds apart, handing the devices that
 * can play a URL (AVTransport) to DlnaManager after each round. After the last round it waits for
 * research(); stopSearch() ends it.
 */
public class DlnaSearcher extends Thread {

    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final int ROUNDS = 3;
    private static final long ROUND_INTERVAL_MS = 3000;

    private final ControlPoint controlPoint;
    private int searchCount;
    private boolean running = true;

    public DlnaSearcher(ControlPoint controlPoint) {
        super("DlnaSearcher");
        this.controlPoint = controlPoint;
        setDaemon(true);
    }

    /**
     * Lowering the count below ROUNDS before research lets the thread run more rounds; 0 gives
     * three more.
     */
    public synchronized void setSearchCount(int count) {
        searchCount = count;
    }

    /** Wakes the searcher for new rounds. */
    public synchronized void research() {
        // Only wakes the thread. The wait loop rechecks searchCount, so no round runs unless the
        // count is below ROUNDS.
        notifyAll();
    }

    public synchronized void stopSearch() {
        running = false;
        notifyAll();
    }

    @Override
    public void run() {
        controlPoint.start();
        try {
            while (true) {
                synchronized (this) {
                    // The loop guards against spurious wakeups and against a research call made
                    // while the count is still at ROUNDS.
                    while (running && searchCount >= ROUNDS) {
                        wait();
                    }
                    if (!running) {
                        return;
                    }
                    searchCount++;
                }
                // The search runs outside the lock, so research and stopSearch don't wait for it.
                controlPoint.search();
                List<Device> found = new ArrayList<Device>();
                for (Device device : controlPoint.getDeviceList()) {
                    if (device.getService(AV_TRANSPORT) != null) {
                        found.add(device);
                    }
                }
                // Published every round, including an empty list when nothing is found.
                DlnaManager.getInstance().setDevices(found);
                synchronized (this) {
                    if (running) {
                        // Waits between rounds. A notify from research or stopSearch cuts the wait
                        // short, and running is rechecked at the top of the loop.
                        wait(ROUND_INTERVAL_MS);
                    }
                }
            }
        } catch (InterruptedException e) {
            // ends the search
        }
    }
}
