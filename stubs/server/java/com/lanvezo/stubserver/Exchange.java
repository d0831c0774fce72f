/*
 * Part of the stand-in server (see StubServer): one request and its answer.
 */
package com.lanvezo.stubserver;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class Exchange {

    private final HttpExchange ex;
    private String body;
    private Map<String, String> params;

    Exchange(HttpExchange ex) {
        this.ex = ex;
    }

    public String method() {
        return ex.getRequestMethod();
    }

    public String path() {
        return ex.getRequestURI().getPath();
    }

    public String header(String name) {
        return ex.getRequestHeaders().getFirst(name);
    }

    /** The request body as text (UTF-8). */
    public String body() throws IOException {
        if (body == null) {
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            body = out.toString(StandardCharsets.UTF_8);
        }
        return body;
    }

    /** Query parameters, and form parameters of a url-encoded POST body (the form wins). */
    public Map<String, String> params() throws IOException {
        if (params == null) {
            params = new LinkedHashMap<>();
            parse(ex.getRequestURI().getRawQuery(), params);
            String type = header("Content-Type");
            if ("POST".equals(method()) && (type == null || type.startsWith("application/x-www-form-urlencoded"))
                    && !body().trim().startsWith("{")) {
                parse(body(), params);
            }
        }
        return params;
    }

    /** One parameter, or "" when absent. */
    public String param(String name) throws IOException {
        String v = params().get(name);
        return v == null ? "" : v;
    }

    private static void parse(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Answers 200 with a JSON text; non-ASCII is escaped as \\uXXXX. */
    public void json(JsonNode node) throws IOException {
        byte[] data = StubServer.JSON.writer().with(JsonGenerator.Feature.ESCAPE_NON_ASCII)
                .writeValueAsBytes(node);
        send(200, "application/json; charset=utf-8", data);
    }

    /** The video service's envelope: {"code":0,"error":"","data":data}. */
    public void ok(JsonNode data) throws IOException {
        ObjectNode root = StubServer.JSON.createObjectNode();
        root.put("code", 0);
        root.put("error", "");
        root.set("data", data);
        json(root);
    }

    /** The video service's envelope for a refusal: {"code":code,"error":error,"data":null}. */
    public void fail(int code, String error) throws IOException {
        ObjectNode root = StubServer.JSON.createObjectNode();
        root.put("code", code);
        root.put("error", error);
        root.putNull("data");
        json(root);
    }

    public void text(int status, String text) throws IOException {
        send(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public void html(String html) throws IOException {
        send(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** Answers with the bytes, honouring a single "Range: bytes=a-b" request with 206. */
    public void bytes(byte[] data, String contentType) throws IOException {
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = header("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] ab = range.substring(6).split("-", 2);
            // A suffix range such as "bytes=-500" splits into "" and "500", so this stub answers
            // 206 with bytes 0 to 500 (501 bytes), whereas HTTP reads a suffix range as the last
            // 500 bytes of the file.
            long from = ab[0].isEmpty() ? 0 : Long.parseLong(ab[0].trim());
            long to = ab.length < 2 || ab[1].trim().isEmpty() ? data.length - 1 : Long.parseLong(ab[1].trim());
            if (from >= data.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                send(416, contentType, new byte[0]);
                return;
            }
            to = Math.min(to, data.length - 1);
            byte[] part = new byte[(int) (to - from + 1)];
            System.arraycopy(data, (int) from, part, 0, part.length);
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            send(206, contentType, part);
            return;
        }
        send(200, contentType, data);
    }

    private void send(int status, String contentType, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        if ("HEAD".equals(method())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
