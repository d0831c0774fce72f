/*
 * Part of the stand-in server (see StubServer): the app store's signed protocol: sessions, columns, categories, apps, videos.
 */
package com.lanvezo.stubserver;

public class StoreApi {

    public StoreApi(StubServer server) {
    }
}
