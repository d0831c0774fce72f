/*
 * Turns each broadcast into one of three states. Wi-Fi is checked before mobile, so Wi-Fi wins
 * when both report connected, and neither gives NO_STATE. lastState starts null, which no state
 * equals, so the first call always reaches the listener.
 */
package com.lanvezo.app.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvezo.app.ienum.NET_STATE;
import com.lanvezo.app.util.NetworkUtil;

/**
 * Reports the active network to its listener: the first reading always, later ones only when they
 * differ from the last. The intent may be null (the state is read from the context).
 */
public class NetStateReceiver extends BroadcastReceiver {

    public interface NetStateListener {
        void onNetStateChanged(NET_STATE state);
    }

    private NetStateListener listener;
    private NET_STATE lastState;

    public void setListener(NetStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NET_STATE state = NET_STATE.NO_STATE;
        if (NetworkUtil.isWifiConnected(context)) {
            state = NET_STATE.WIFI_CONNECTED;
        } else if (NetworkUtil.isMobileNetwork(context)) {
            state = NET_STATE.MOBILE_CONNECTED;
        }
        if (state == lastState) {
            return;
        }
        // The state is remembered even with no listener set, so a listener added later hears only
        // the next change.
        lastState = state;
        if (listener != null) {
            listener.onNetStateChanged(state);
        }
    }
}
