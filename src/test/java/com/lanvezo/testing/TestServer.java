/*
 * Shares one stub server per JVM and sets the lanvezo.server system property that points the app
 * at it.
 */
package com.lanvezo.testing;

import com.lanvezo.stubserver.StubServer;

import java.io.IOException;

/** The stand-in server for tests: one per test JVM on a free port, with `lanvezo.server` pointing at it. */
public final class TestServer {

    private static StubServer server;

    private TestServer() {
    }

    public static synchronized StubServer start() {
        // Created once, on port 0 so the system picks a free port; later calls only point
        // lanvezo.server at it again, which undoes any change a test made.
        if (server == null) {
            try {
                server = StubServer.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty("lanvezo.server", server.baseUrl());
        return server;
    }

    /** Runs r with `lanvezo.server` pointing at base, then points it back. */
    public static void pointedAt(String base, Runnable r) {
        // Call this after start: the old value is put back, and System.setProperty does not accept
        // null.
        String before = System.getProperty("lanvezo.server");
        System.setProperty("lanvezo.server", base);
        try {
            r.run();
        } finally {
            System.setProperty("lanvezo.server", before);
        }
    }
}
