/*
 * Part of the stand-in server (see StubServer): live categories, channels with schedules, radio stations.
 */
package com.lanvezo.stubserver;

public class LiveApi {

    public LiveApi(StubServer server) {
    }
}
