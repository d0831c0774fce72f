/*
 * Three connection states: none, mobile data and Wi-Fi.
 */
package com.lanvezo.app.ienum;

/** The phone's active network. */
public enum NET_STATE {
    NO_STATE, MOBILE_CONNECTED, WIFI_CONNECTED
}
