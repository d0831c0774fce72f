/*
 * Part of the stand-in server (see StubServer): the app store's signed protocol: sessions, columns, categories, apps, videos.
 * Every API call is a POST of {"head":{"i","tm","sign"},"body":{...}}, plain or as Base64 of DES/ECB/PKCS5Padding
 * under the key's first 8 bytes; sign = MD5(i + tm + key). A bad sign answers st 401; a session that was never
 * issued or has expired answers st 901. Replies are {"head":{"st","msg","i"},"body":{...}} with HTTP 200.
 * Data: stubs/server/data/store.json; apks and pictures are the server's /files/.
 */
package com.lanvezo.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class StoreApi {

    private static final String[] LIST_FIELDS = {"id", "apk", "name", "size", "downnum", "slogourl", "introduction",
            "versioncode", "downurl"};
    private static final String[] INFO_FIELDS = {"apk", "name", "size", "downnum", "slogourl", "versioncode", "downurl",
            "description", "screenshots", "score", "versionname", "publishtime"};

    private final JsonNode data;
    private final String key;
    private final long sessionMillis;
    /** Issued session id → the time it expires. */
    private final Map<String, Long> sessions = new ConcurrentHashMap<>();
    /** Every download result reported to /store/clientLog, as its query. */
    public final List<String> clientLog = new CopyOnWriteArrayList<>();

    private interface Api {
        JsonNode answer(JsonNode body) throws IOException;
    }

    /** A protocol refusal: its st and msg go in the reply head. */
    private static class Refusal extends IOException {
        final int st;

        Refusal(int st, String msg) {
            super(msg);
            this.st = st;
        }
    }

    public StoreApi(StubServer server) {
        data = StubServer.data("store");
        key = data.path("key").asText();
        sessionMillis = data.path("sessionSeconds").asLong() * 1000;
        server.route("/store/session", ex -> handle(ex, false, body -> StubServer.JSON.createObjectNode()));
        server.route("/store/columns", ex -> handle(ex, true, body -> object("columns", data.get("columns"))));
        server.route("/store/categories", ex -> handle(ex, true, this::categories));
        server.route("/store/columnApps", ex -> handle(ex, true, this::apps));
        server.route("/store/categoryApps", ex -> handle(ex, true, this::apps));
        server.route("/store/appInfo", ex -> handle(ex, true, this::appInfo));
        server.route("/store/videos", ex -> handle(ex, true, this::videos));
        server.route("/store/clientLog", this::clientLog);
        server.route("/store/page/", this::page);
    }

    /** Ends every session issued so far, as a restart of the service would. */
    public void expireSessions() {
        sessions.clear();
    }

    private void handle(Exchange ex, boolean needSession, Api api) throws IOException {
        ObjectNode reply = StubServer.JSON.createObjectNode();
        ObjectNode head = reply.putObject("head");
        try {
            String text = ex.body().trim();
            JsonNode request = StubServer.JSON.readTree(text.startsWith("{") ? text : decrypt(text));
            JsonNode reqHead = request.path("head");
            String i = reqHead.path("i").asText("");
            if (!sign(i, reqHead.path("tm").asText()).equals(reqHead.path("sign").asText())) {
                throw new Refusal(401, "签名错误");
            }
            if (needSession) {
                Long expires = sessions.get(i);
                if (expires == null || expires < System.currentTimeMillis()) {
                    sessions.remove(i);
                    throw new Refusal(901, "会话已失效，请重试");
                }
            } else {
                i = UUID.randomUUID().toString().replace("-", "");
                sessions.put(i, System.currentTimeMillis() + sessionMillis);
            }
            reply.set("body", api.answer(request.path("body")));
            head.put("st", 200);
            head.put("msg", "");
            head.put("i", i);
        } catch (Refusal r) {
            head.put("st", r.st);
            head.put("msg", r.getMessage());
        } catch (Exception e) {
            head.put("st", 400);
            head.put("msg", "请求无法识别");
        }
        ex.json(reply);
    }

    private String sign(String i, String tm) throws IOException {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest((i + tm + key).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : md5) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private String decrypt(String base64) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
        return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    private static ObjectNode object(String name, JsonNode value) {
        ObjectNode node = StubServer.JSON.createObjectNode();
        node.set(name, value);
        return node;
    }

    private static ObjectNode copy(JsonNode from, String[] fields) {
        ObjectNode to = StubServer.JSON.createObjectNode();
        for (String f : fields) {
            if (from.has(f)) {
                to.set(f, from.get(f));
            }
        }
        return to;
    }

    private JsonNode app(int id) {
        for (JsonNode app : data.get("apps")) {
            if (app.path("id").asInt() == id) {
                return app;
            }
        }
        return null;
    }

    /** Items [(p-1)*size, p*size) of the list; pages count from 1. */
    private static ArrayNode slice(List<JsonNode> all, JsonNode pager) {
        int size = Math.max(1, pager.path("pageSize").asInt(10));
        int from = (Math.max(1, pager.path("currentPage").asInt(1)) - 1) * size;
        ArrayNode out = StubServer.JSON.createArrayNode();
        for (int k = from; k < Math.min(all.size(), from + size); k++) {
            out.add(all.get(k));
        }
        return out;
    }

    private JsonNode categories(JsonNode body) {
        String type = body.path("type").asText("");
        ArrayNode list = StubServer.JSON.createArrayNode();
        for (JsonNode c : data.get("categories")) {
            if (type.isEmpty() || type.equals(c.path("type").asText())) {
                list.add(copy(c, new String[] {"id", "name", "icon"}));
            }
        }
        return object("columns", list);
    }

    /** The apps of a column or a category (`cid`), one page; a column's first page carries its banners. */
    private JsonNode apps(JsonNode body) {
        String cid = body.path("cid").asText();
        List<JsonNode> all = new ArrayList<>();
        for (JsonNode app : data.get("apps")) {
            boolean inColumn = false;
            for (JsonNode c : app.path("columns")) {
                inColumn |= c.asText().equals(cid);
            }
            if (inColumn || cid.equals(app.path("category").asText())) {
                all.add(copy(app, LIST_FIELDS));
            }
        }
        ObjectNode out = object("appInfoList", slice(all, body.path("pager")));
        if (body.path("pager").path("currentPage").asInt(1) == 1) {
            out.set("banners", data.path("banners").path(cid));
            out.set("advBanners", data.path("advBanners").path(cid));
        }
        return out;
    }

    private JsonNode appInfo(JsonNode body) throws IOException {
        JsonNode app = app(body.path("appId").asInt());
        if (app == null) {
            throw new Refusal(404, "应用不存在");
        }
        return object("appInfo", copy(app, INFO_FIELDS));
    }

    private JsonNode videos(JsonNode body) {
        String type = body.path("type").asText("");
        List<JsonNode> all = new ArrayList<>();
        for (JsonNode v : data.get("videos")) {
            JsonNode app = app(v.path("appId").asInt());
            if (app != null && (type.isEmpty() || type.equals(v.path("type").asText()))) {
                all.add(copy(app, LIST_FIELDS).set("coverimg", v.get("coverimg")));
            }
        }
        return object("videoList", slice(all, body.path("pager")));
    }

    /** A download result: a finished download (downResult=1) counts for the app's downloads. */
    private void clientLog(Exchange ex) throws IOException {
        clientLog.add(ex.params().toString());
        JsonNode app = "1".equals(ex.param("downResult")) && !ex.param("appId").isEmpty()
                ? app(Integer.parseInt(ex.param("appId"))) : null;
        if (app != null) {
            synchronized (this) {
                ((ObjectNode) app).put("downnum", app.path("downnum").asLong() + 1);
            }
        }
        ObjectNode reply = StubServer.JSON.createObjectNode();
        reply.putObject("head").put("st", 200).put("msg", "");
        ex.json(reply);
    }

    private void page(Exchange ex) throws IOException {
        JsonNode page = data.path("pages").path(ex.path().substring("/store/page/".length()));
        if (page.isMissingNode()) {
            ex.text(404, "not found");
            return;
        }
        ex.html("<html><head><meta charset=\"utf-8\"><title>" + page.path("title").asText() + "</title></head><body><h1>"
                + page.path("title").asText() + "</h1><p>" + page.path("text").asText() + "</p></body></html>");
    }
}
