/*
 * Stand-in for CyberLink UPnP's Device (a device): the one stand-in MediaRenderer,
 * with an AVTransport:1 service whose SetAVTransportURI, Play and Stop actions set the URI and transport
 * state it keeps. Test-only members: renderer(), getCurrentURI(), getTransportState() ("STOPPED" or
 * "PLAYING"), setRefusing(boolean) (a refusing renderer answers false to every action).
 */
package org.cybergarage.upnp;

public class Device {

    static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final Device RENDERER = new Device("客厅电视 (DLNA)");

    private final String friendlyName;
    private final Service avTransport;
    private String currentUri;
    private String transportState = "STOPPED";
    private boolean refusing;

    private Device(String friendlyName) {
        this.friendlyName = friendlyName;
        this.avTransport = new Service(this, "SetAVTransportURI", "Play", "Stop");
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public Service getService(String serviceType) {
        return AV_TRANSPORT.equals(serviceType) ? avTransport : null;
    }

    /** Carries out one posted action; false when refused. */
    synchronized boolean perform(String action, String uri) {
        if (refusing) {
            return false;
        }
        if ("SetAVTransportURI".equals(action)) {
            if (uri == null || uri.isEmpty()) {
                return false;
            }
            currentUri = uri;
            transportState = "STOPPED";
        } else if ("Play".equals(action)) {
            if (currentUri == null) {
                return false;
            }
            transportState = "PLAYING";
        } else {
            transportState = "STOPPED";
        }
        return true;
    }

    /** Tests only. */
    public static Device renderer() {
        return RENDERER;
    }

    /** Tests only. */
    public synchronized String getCurrentURI() {
        return currentUri;
    }

    /** Tests only. */
    public synchronized String getTransportState() {
        return transportState;
    }

    /** Tests only. */
    public synchronized void setRefusing(boolean refusing) {
        this.refusing = refusing;
    }
}
