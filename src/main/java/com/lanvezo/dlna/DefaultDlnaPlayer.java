/*
 * Drives a UPnP media renderer through its AVTransport service: stop posts a Stop action, and
 * playUri posts SetAVTransportURI followed by Play. Both methods look up the service and the
 * actions on the given device. Each returns false when the service or an action is missing, or
 * when a posted action fails.
 */
package com.lanvezo.dlna;

import android.text.TextUtils;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;

public class DefaultDlnaPlayer implements DlnaPlayer {

    /**
     * 停止指定的dlna设备的播放
     *
     * @param device 要停止播放的dlna设备
     * @return boolean 停止播放成功 true or 失败 false
     */
    @Override
    public boolean stop(Device device) {
        Service dlnaService = device.getService("urn:schemas-upnp-org:service:AVTransport:1"); //服务描述
        boolean stopResult = false;
        if (dlnaService != null) {
            Action stopAction = dlnaService.getAction("Stop");
            if (stopAction != null) {
                // InstanceID 0 addresses the renderer's default transport instance, and both
                // methods use it.
                stopAction.setArgumentValue("InstanceID", 0);
                stopResult = stopAction.postControlAction();
            }
        }
        return stopResult;
    }

    /**
     * 设置播放流媒体地址，通过指定dlna设备来播放
     *
     * @param device 指定播放视频的设备
     * @param uri    流媒体播放地址
     * @return boolean 播放成功 true or 失败 false
     */
    @Override
    public boolean playUri(Device device, String uri) {
        Service dlnaService = device.getService("urn:schemas-upnp-org:service:AVTransport:1"); //服务描述
        boolean playUriResult = false;
        if (dlnaService != null) {
            Action setUriAction = dlnaService.getAction("SetAVTransportURI");
            if (setUriAction == null) {
                return playUriResult;
            }
            Action playAction = dlnaService.getAction("Play");
            // A null or empty uri is rejected here, before any action is posted, so the device is
            // left untouched.
            if (playAction == null || TextUtils.isEmpty(uri)) {
                return playUriResult;
            }
            setUriAction.setArgumentValue("InstanceID", 0);
            setUriAction.setArgumentValue("CurrentURI", uri);
            setUriAction.setArgumentValue("CurrentURIMetaData", 0);
            // Play is only sent after the device has accepted the new URI; if that post fails, the
            // method returns false without trying to play.
            if (setUriAction.postControlAction()) { //postControlAction 设置播放地址
                playAction.setArgumentValue("InstanceID", 0);
                // Speed "1" requests normal forward playback.
                playAction.setArgumentValue("Speed", "1");
                playUriResult = playAction.postControlAction(); //播放URI地址
            }
        }
        return playUriResult;
    }
}
