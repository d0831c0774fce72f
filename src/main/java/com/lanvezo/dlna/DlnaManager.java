/*
 * Keeps one shared list of found renderers and the one chosen for casting. Stored lists are
 * unmodifiable copies replaced as a whole, so a reader keeps a consistent snapshot while the
 * searcher publishes a new one.
 */
package com.lanvezo.dlna;

import org.cybergarage.upnp.Device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The renderers the searcher has found and the one chosen for casting. The searcher thread
 * replaces the list as a whole; readers get an unchanging snapshot.
 */
public class DlnaManager {

    private static final DlnaManager INSTANCE = new DlnaManager();

    /**
     * Volatile so a list published by the searcher thread is seen by other threads without
     * locking.
     */
    private volatile List<Device> devices = Collections.emptyList();
    private volatile Device selectedDevice;

    public static DlnaManager getInstance() {
        return INSTANCE;
    }

    public List<Device> getDevices() {
        return devices;
    }

    void setDevices(List<Device> found) {
        // List equality compares elements in order, so an unchanged round keeps the same list
        // object.
        if (!devices.equals(found)) {
            devices = Collections.unmodifiableList(new ArrayList<Device>(found));
        }
    }

    public Device getSelectedDevice() {
        return selectedDevice;
    }

    public void setSelectedDevice(Device device) {
        selectedDevice = device;
    }
}
