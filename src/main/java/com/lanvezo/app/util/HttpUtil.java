/*
 * Performs blocking HTTP GETs that return the body as text, after pointing the URL at the
 * configured server when one is set. requestGet opens the connection through HttpInjector, applies
 * timeouts and headers, requires status 200 and reads the stream with readAll. get wraps
 * requestGet and turns any exception into null. ImageLoader reuses serverUrl and readAll for its
 * own downloads.
 */
package com.lanvezo.app.util;

import com.ixnodor.agent.app.mobile.g2.HttpInjector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/** The app's HTTP entry for plain GETs, and the one place that reads the server setting. */
public class HttpUtil {

    private static final String TAG = "HttpUtil";

    /**
     * With the system property lanvezo.server set (a base URL such as http://127.0.0.1:8080), an
     * http(s) URL keeps its path and query and takes the base's scheme, host and port; otherwise
     * the URL is returned unchanged.
     */
    public static String serverUrl(String url) {
        String base = System.getProperty("lanvezo.server");
        if (base == null || base.trim().length() == 0 || url == null) {
            return url;
        }
        String lower = url.toLowerCase();
        int start;
        if (lower.startsWith("http://")) {
            start = 7;
        } else if (lower.startsWith("https://")) {
            start = 8;
        } else {
            return url;
        }
        // The authority ends at the first slash or question mark after the scheme, and cut takes
        // the earlier of the two. It is -1 when neither occurs, so a bare host keeps no rest and
        // maps to the base alone.
        int slash = url.indexOf('/', start);
        int query = url.indexOf('?', start);
        int cut = slash < 0 ? query : (query < 0 ? slash : Math.min(slash, query));
        String rest = cut < 0 ? "" : url.substring(cut);
        // A query that follows the host directly gets a leading slash, so the result reads
        // base/?query instead of joining the query to the port.
        if (rest.startsWith("?")) {
            rest = "/" + rest;
        }
        base = base.trim();
        // Trailing slashes are dropped because rest already begins with one.
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + rest;
    }

    /** Blocking GET; the body text, or null on any failure. */
    public static String get(String url, Map<String, String> headers) {
        try {
            return requestGet(url, headers);
        } catch (Exception e) {
            Logger.debug(TAG, "GET " + url + " failed: " + e);
            return null;
        }
    }

    /** Blocking GET; the body text, or an IOException on failure. */
    public static String requestGet(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) HttpInjector.openConnection(new URL(serverUrl(url)));
        try {
            // Connecting may take up to 15 s and each read up to 20 s; a timeout surfaces as an
            // IOException.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    conn.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            int status = conn.getResponseCode();
            // Any status other than 200 throws, including other 2xx codes; the message names the
            // URL as passed in, not the rewritten one.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            // The body is always decoded as UTF-8, whatever charset the response declares.
            return new String(readAll(conn.getInputStream()), "UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    /** A non-blank text other than "HTTP_ERROR"; the callers check the JSON themselves. */
    public static boolean isValidResponse(String result) {
        return result != null && result.trim().length() > 0 && !"HTTP_ERROR".equals(result);
    }

    /** The whole stream, closed afterwards. */
    public static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // Copies in 8 KiB chunks until read returns -1. The caller hands the stream over,
            // because it is closed here even when reading fails.
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
