/*
 * Stand-in for CyberLink UPnP's Action (a device): collects argument values and
 * posts the action to the stand-in renderer, which answers whether it took it.
 */
package org.cybergarage.upnp;

import java.util.HashMap;
import java.util.Map;

public class Action {

    private final Device device;
    private final String name;
    private final Map<String, String> arguments = new HashMap<String, String>();

    Action(Device device, String name) {
        this.device = device;
        this.name = name;
    }

    public void setArgumentValue(String name, String value) {
        arguments.put(name, value);
    }

    public void setArgumentValue(String name, int value) {
        arguments.put(name, String.valueOf(value));
    }

    /**
     * Sends only CurrentURI; CyberLink posts every argument value in its SOAP request.
     */
    public boolean postControlAction() {
        return device.perform(name, arguments.get("CurrentURI"));
    }
}
