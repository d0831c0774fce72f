/*
 * Stand-in server (not the real service): stands in for the video service, its user accounts and orders,
 * and the app store service, which can't be had. Plain Java on
 * com.sun.net.httpserver, serving every endpoint the app's requests call from its own small data files
 * under stubs/server/data. Tests start it in-process on a free port; `main` starts it for the README's
 * start command. The app reaches it only through the system property `lanvezo.server`.
 */
package com.lanvezo.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

public class StubServer {

    public static final ObjectMapper JSON = new ObjectMapper();

    /** Folder of the data files: the system property `stubserver.data`, else stubs/server/data. */
    public static File dataDir() {
        return new File(System.getProperty("stubserver.data", "stubs/server/data"));
    }

    private final HttpServer http;
    private final Map<String, Handler> routes = new TreeMap<>();

    public final FileApi files;
    public final AccountApi accounts;
    public final HomeApi home;
    public final FilmApi films;
    public final LiveApi live;
    public final VipApi vip;
    public final StoreApi store;

    public interface Handler {
        void handle(Exchange ex) throws IOException;
    }

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", ex -> {
            Exchange e = new Exchange(ex);
            try {
                Handler h = find(ex.getRequestURI().getPath());
                if (h == null) {
                    e.text(404, "not found");
                } else {
                    h.handle(e);
                }
            } catch (Exception err) {
                err.printStackTrace();
                e.text(500, String.valueOf(err));
            } finally {
                ex.close();
            }
        });
        files = new FileApi(this);
        accounts = new AccountApi(this);
        home = new HomeApi(this);
        films = new FilmApi(this);
        live = new LiveApi(this);
        vip = new VipApi(this);
        store = new StoreApi(this);
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free one. */
    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer(port);
        s.http.start();
        return s;
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The base URL that `lanvezo.server` takes, e.g. http://127.0.0.1:8080 */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** A path that ends in '/' serves everything below it; any other path serves itself. */
    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    private Handler find(String path) {
        Handler exact = routes.get(path);
        if (exact != null) {
            return exact;
        }
        String best = null;
        for (String p : routes.keySet()) {
            if (p.endsWith("/") && path.startsWith(p) && (best == null || p.length() > best.length())) {
                best = p;
            }
        }
        return best == null ? null : routes.get(best);
    }

    /** A fresh, mutable copy of one data file (stubs/server/data/<name>.json). */
    public static JsonNode data(String name) {
        try {
            return JSON.readTree(new File(dataDir(), name + ".json"));
        } catch (IOException e) {
            throw new IllegalStateException("data file " + name, e);
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stand-in server at " + s.baseUrl());
    }
}
