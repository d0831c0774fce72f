/*
 * Stand-in for CyberLink UPnP's DeviceList (a device): the devices a ControlPoint
 * has found.
 */
package org.cybergarage.upnp;

import java.util.ArrayList;

public class DeviceList extends ArrayList<Device> {

    public Device getDevice(int n) {
        return get(n);
    }
}
