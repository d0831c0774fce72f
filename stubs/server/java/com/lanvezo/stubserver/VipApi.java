/*
 * Part of the stand-in server (see StubServer): VIP packages, orders, exchange codes and cards, the carrier subscription.
 */
package com.lanvezo.stubserver;

public class VipApi {

    public VipApi(StubServer server) {
    }
}
