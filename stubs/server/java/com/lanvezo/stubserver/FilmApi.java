/*
 * Part of the stand-in server (see StubServer): programme detail, episodes, rates, recommendations and fault reports.
 */
package com.lanvezo.stubserver;

public class FilmApi {

    public FilmApi(StubServer server) {
    }
}
