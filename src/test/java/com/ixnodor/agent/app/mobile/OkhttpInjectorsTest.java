/*
 * Checks that calls made through OkhttpInjector (okhttp 2) and Okhttp3Injector (okhttp3) get the
 * same answers a plain client would get, and that each call leaves exactly one TransactionState in
 * the static MobileDispatcher.httpEvents list. A loopback HttpServer answers every test, and its
 * body tells whether the tracking header reached it. The address in closed has nothing listening,
 * so connecting to it fails. Because httpEvents and mServerConfig are static, setUp empties the
 * list and tearDown drops the config. Without that, tests would see each other's records and
 * settings.
 */
package com.ixnodor.agent.app.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.mobile.g2.TransactionState;
import com.ixnodor.agent.app.mobile.g2.TransactionStateUtil;
import com.ixnodor.agent.app.mobile.okhttp.OkhttpInjector;
import com.ixnodor.agent.app.mobile.okhttp3.Okhttp3Injector;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;

@RunWith(RobolectricTestRunner.class)
public class OkhttpInjectorsTest {

    /**
     * Holds each byte value 0 to 255 exactly once, so a body that is sign-extended, re-encoded or
     * cut short cannot compare equal.
     */
    private static final byte[] BINARY = new byte[256];

    static {
        for (int i = 0; i < BINARY.length; i++) {
            BINARY[i] = (byte) i;
        }
    }

    private HttpServer server;
    private String base;
    private String closed;

    @Before
    public void setUp() throws IOException {
        // Answers with the tracking header it was sent, and the path in a header of its own.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // When the header is absent, getFirst gives null and the concatenation yields
            // "id=null", which is 7 bytes; the tests assert that count as bytesReceived.
            byte[] body = ("id=" + exchange.getRequestHeaders().getFirst("IXNODOR_REQUEST_INFO")).getBytes("UTF-8");
            exchange.getResponseHeaders().add("X-Path", exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/bin", exchange -> {
            exchange.sendResponseHeaders(200, 0); // length unknown: sent chunked
            exchange.getResponseBody().write(BINARY);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Binds an ephemeral port only to learn its number and closes it at once, so requests to
        // closed are refused with a ConnectException.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = "http://127.0.0.1:" + socket.getLocalPort() + "/down";
        }
        // The list is static and outlives each test, so it is emptied here; recorded() needs
        // exactly one entry per URL.
        MobileDispatcher.httpEvents.clear();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Clears the header config set by the okhttp3 execute test, so later tests send no
        // tracking header.
        MobileDispatcher.mServerConfig = null;
    }

    @Test
    public void okhttp2CallIsAnsweredUnchangedAndRecorded() throws IOException {
        com.squareup.okhttp.OkHttpClient client = new com.squareup.okhttp.OkHttpClient();
        com.squareup.okhttp.Response response = OkhttpInjector.newCall(client,
                new com.squareup.okhttp.Request.Builder().url(base + "/v2").build()).execute();
        assertEquals(200, response.code());
        assertEquals("/v2", response.header("X-Path"));
        assertEquals("id=null", response.body().string());
        // No server config is set here, so no header is added and the 7 bytes of "id=null" are
        // what must be recorded.
        assertAnswered(base + "/v2", 7);

        try {
            OkhttpInjector.newCall(client, new com.squareup.okhttp.Request.Builder().url(closed).build()).execute();
            fail();
        } catch (ConnectException expected) {
            // The record must carry CONNECT_FAILED and the same toString as the exception the
            // caller received.
            assertFailed(closed, expected);
        }
    }

    @Test
    public void okhttp3ExecuteCarriesTheRequestIdWhenTheConfigAsksForIt() throws IOException {
        MobileDispatcher.mServerConfig = new MobileDispatcher.ServerConfig();
        MobileDispatcher.mServerConfig.isAddHttpHeader = true;
        // Maps the test server's host, so the config applies to this host as well as switching
        // header adding on.
        MobileDispatcher.mServerConfig.httpDomainMap = Collections.singletonMap("127.0.0.1", "");
        okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
        okhttp3.Response response = Okhttp3Injector.newCall(client,
                new okhttp3.Request.Builder().url(base + "/v3").post(okhttp3.RequestBody.create(null, "abc")).build()).execute();
        assertEquals(200, response.code());
        assertEquals("/v3", response.header("X-Path"));
        String body = response.body().string();
        // The body is ASCII, so its character count equals the byte count the injector should have
        // recorded.
        TransactionState state = assertAnswered(base + "/v3", body.length());
        assertEquals("POST", state.httpMethod);
        // The request body is "abc", so 3 bytes sent.
        assertEquals(3, state.bytesSent);
        // Ties the value the server received in the header to the request id held in the recorded
        // state.
        assertEquals("id=" + state.IXNODOR_REQUEST_INFO, body);

        try {
            Okhttp3Injector.newCall(client, new okhttp3.Request.Builder().url(closed).build()).execute();
            fail();
        } catch (ConnectException expected) {
            assertFailed(closed, expected);
        }
    }

    @Test
    public void okhttp3EnqueueHandsOnTheResponseAndTheFailure() throws Exception {
        okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
        // Callbacks run on the client's dispatcher threads, so the list is synchronized and the
        // latch waits for both, one count per call.
        List<Object> results = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(2);
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                results.add(e);
                done.countDown();
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                results.add(response.code() + " " + response.body().string());
                done.countDown();
            }
        };
        // Taken before either call is queued, so a recorded start time earlier than this would
        // show a wrong clock or a stale record.
        long before = System.currentTimeMillis();
        Okhttp3Injector.newCall(client, new okhttp3.Request.Builder().url(base + "/async").build()).enqueue(callback);
        Okhttp3Injector.newCall(client, new okhttp3.Request.Builder().url(closed).build()).enqueue(callback);
        assertTrue(done.await(10, TimeUnit.SECONDS));

        assertTrue(results.contains("200 id=null"));
        TransactionState state = assertAnswered(base + "/async", 7);
        assertEquals("GET", state.httpMethod);
        assertTrue(state.startTime >= before && state.startTime <= state.endTime);
        // The two callbacks can finish in either order; once the success string is removed, the
        // only entry left must be the failure.
        results.remove("200 id=null");
        assertTrue(results.get(0) instanceof ConnectException);
        assertFailed(closed, (Exception) results.get(0));
    }

    @Test
    public void bodiesOfUnknownLengthArriveByteForByteAndABrokenOneFailsTheCall() throws Exception {
        com.squareup.okhttp.Response response2 = OkhttpInjector.newCall(new com.squareup.okhttp.OkHttpClient(),
                new com.squareup.okhttp.Request.Builder().url(base + "/bin").build()).execute();
        assertArrayEquals(BINARY, response2.body().bytes());
        okhttp3.Response response3 = Okhttp3Injector.newCall(new okhttp3.OkHttpClient(),
                new okhttp3.Request.Builder().url(base + "/bin").build()).execute();
        assertArrayEquals(BINARY, response3.body().bytes());
        // One record per client for /bin, and each must count all 256 bytes, even though the
        // chunked reply gives no length up front.
        assertEquals(2, MobileDispatcher.httpEvents.size());
        MobileDispatcher.httpEvents.forEach(state -> assertEquals(256, state.bytesReceived));

        // A chunked body cut off by the server: the call fails as reading the body would.
        try (ServerSocket broken = new ServerSocket(0)) {
            String url = "http://127.0.0.1:" + broken.getLocalPort() + "/cut";
            new Thread(() -> {
                // Serves exactly two connections, one for each client below; each reads the
                // request, then sends a chunk header announcing 0xa (10) bytes but only 3 before
                // closing.
                for (int i = 0; i < 2; i++) {
                    try (Socket socket = broken.accept()) {
                        socket.getInputStream().read(new byte[4096]);
                        socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                                + "a\r\nabc").getBytes("UTF-8"));
                    } catch (IOException ignored) {
                    }
                }
            }).start();
            try {
                OkhttpInjector.newCall(new com.squareup.okhttp.OkHttpClient(),
                        new com.squareup.okhttp.Request.Builder().url(url).build()).execute();
                fail();
            } catch (IOException expected) {
                // The failure reaches the caller from execute, and the record must hold the same
                // exception text.
                assertEquals(expected.toString(), recorded(url).exception);
            }
            // Both calls use the same url, so the first record is removed before the second is
            // looked up.
            MobileDispatcher.httpEvents.clear();
            try {
                Okhttp3Injector.newCall(new okhttp3.OkHttpClient(), new okhttp3.Request.Builder().url(url).build()).execute();
                fail();
            } catch (IOException expected) {
                assertEquals(expected.toString(), recorded(url).exception);
            }
        }
    }

    /**
     * Requires status 200, the given received byte count and no error code; returns the record so
     * tests can check more fields.
     */
    private static TransactionState assertAnswered(String url, long bytes) {
        TransactionState state = recorded(url);
        assertEquals(200, state.statusCode);
        assertEquals(bytes, state.bytesReceived);
        assertEquals(0, state.errorCode);
        return state;
    }

    private static void assertFailed(String url, Exception thrown) {
        TransactionState state = recorded(url);
        assertEquals(TransactionStateUtil.CONNECT_FAILED, state.errorCode);
        assertEquals(thrown.toString(), state.exception);
    }

    /** The one transaction recorded for url. */
    private static TransactionState recorded(String url) {
        List<TransactionState> found = new ArrayList<>();
        // Iterates while holding the list's monitor, since enqueue callbacks may still be adding
        // records from other threads.
        synchronized (MobileDispatcher.httpEvents) {
            for (TransactionState state : MobileDispatcher.httpEvents) {
                if (url.equals(state.url)) {
                    found.add(state);
                }
            }
        }
        // Zero matches and duplicate matches both fail here, so every call must record itself
        // exactly once.
        assertEquals(1, found.size());
        return found.get(0);
    }
}
