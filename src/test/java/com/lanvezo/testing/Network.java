/*
 * Sets the active network that Robolectric's ConnectivityManager reports, so code that checks
 * connectivity sees a connected network of the given type, or none.
 */
package com.lanvezo.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The device's active network, as the tests set it. */
public final class Network {

    private Network() {
    }

    /** Connects to a network of the type (a ConnectivityManager.TYPE_*), or to none for -1. */
    public static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // For -1 there is no active network; otherwise the network is a connected, available
        // NetworkInfo of that type with subtype 0.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }
}
