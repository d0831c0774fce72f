/*
 * Part of the stand-in server (see StubServer): start-up init, home blocks, categories, hot words and search.
 */
package com.lanvezo.stubserver;

public class HomeApi {

    public HomeApi(StubServer server) {
    }
}
