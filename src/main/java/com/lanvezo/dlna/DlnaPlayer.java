/*
 * Contract for stopping a DLNA device and playing a URI on it.
 */
package com.lanvezo.dlna;

import org.cybergarage.upnp.Device;

public interface DlnaPlayer {

    boolean stop(Device device);

    /**
     * 从指定设备中播放指定视频地址uri
     */
    boolean playUri(Device device, String uri);

}
