/*
 * Stand-in for CyberLink UPnP's Service (a device): one service of the stand-in
 * renderer, giving a fresh Action for each of its action names.
 */
package org.cybergarage.upnp;

import java.util.Arrays;
import java.util.List;

public class Service {

    private final Device device;
    private final List<String> actions;

    Service(Device device, String... actions) {
        this.device = device;
        this.actions = Arrays.asList(actions);
    }

    public Action getAction(String name) {
        return actions.contains(name) ? new Action(device, name) : null;
    }
}
