/*
 * Stand-in for CyberLink UPnP's ControlPoint (a device): no network search; once
 * started, a search finds the one stand-in MediaRenderer (Device.renderer()), which stays listed until stop.
 */
package org.cybergarage.upnp;

public class ControlPoint {

    private final DeviceList devices = new DeviceList();
    private boolean started;

    /**
     * Always answers true; CyberLink's start answers false when its SSDP or HTTP servers cannot
     * open.
     */
    public synchronized boolean start() {
        started = true;
        return true;
    }

    public synchronized boolean search() {
        if (!started) {
            return false;
        }
        if (!devices.contains(Device.renderer())) {
            devices.add(Device.renderer());
        }
        return true;
    }

    public synchronized boolean stop() {
        started = false;
        devices.clear();
        return true;
    }

    /** A snapshot of the devices found so far. */
    public synchronized DeviceList getDeviceList() {
        DeviceList copy = new DeviceList();
        copy.addAll(devices);
        return copy;
    }
}
