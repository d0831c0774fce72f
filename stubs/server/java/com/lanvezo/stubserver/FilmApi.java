/*
 * Part of the stand-in server (see StubServer): programme detail, episodes, rates and recommendations of
 * the programmes in stubs/server/data/programmes.json (shared with HomeApi), with the player ads and the
 * download size from stubs/server/data/film.json. A programme marked "vip" answers 20013 to anyone who is
 * not a subscriber; a rate marked "vip" comes to them without its URL, as a notice row. The streams and
 * the downloads are files of FileApi (/files/, ranges supported).
 */
package com.lanvezo.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

public class FilmApi {

    public static final int CODE_VIP = 20013;

    private final StubServer server;
    /** The player ads (pre-roll, pause, detail banner) every detail carries: tests may change them. */
    public final ObjectNode ads;
    /** Bytes of each download file. */
    public volatile int downloadSize;
    private final String vipNotice;

    public FilmApi(StubServer server) {
        this.server = server;
        JsonNode data = StubServer.data("film");
        ads = (ObjectNode) data.get("ads");
        downloadSize = data.path("downloadSize").asInt();
        vipNotice = data.path("vipNotice").asText();
        server.route("/video/program_detail", this::detail);
        server.route("/video/program_episodes", this::episodes);
        server.route("/video/video_rate", this::rates);
        server.route("/video/recommend", this::recommend);
    }

    /** The programme of the request's vid, or null after answering the refusal. */
    private JsonNode programme(Exchange ex) throws IOException {
        JsonNode p = server.home.programme(ex.param("vid"));
        if (p == null) {
            ex.fail(1, "节目不存在");
            return null;
        }
        if (p.path("vip").asBoolean() && !isVip(ex)) {
            ex.fail(CODE_VIP, "该节目为会员专享，开通会员即可观看");
            return null;
        }
        return p;
    }

    private boolean isVip(Exchange ex) throws IOException {
        AccountApi.User u = server.accounts.byToken(ex.param("token"));
        return u != null && u.isVip();
    }

    /** Own fields before ad_mplus: the app reads title, info, attr, length, the film's code under "" and playurl depth-first. */
    private void detail(Exchange ex) throws IOException {
        JsonNode p = programme(ex);
        if (p == null) {
            return;
        }
        ObjectNode d = StubServer.JSON.createObjectNode();
        d.put("title", p.path("title").asText());
        d.put("info", p.path("info").asText());
        d.put("attr", p.path("attr").asInt());
        if (p.has("length")) {
            d.put("length", p.path("length").asInt());
        }
        if (p.has("fdn")) {
            d.put("", p.path("fdn").asText());
        }
        String first = p.has("fdn") ? p.path("fdn").asText() : "";
        for (JsonNode e : p.path("episodes")) {
            if (first.isEmpty()) {
                first = e.path("fdn").asText();
            }
        }
        for (JsonNode r : p.path("rates")) {
            if (!r.path("vip").asBoolean() && !first.isEmpty()) {
                d.put("playurl", streamUrl(first, r));
                break;
            }
        }
        d.set("ad_mplus", ads);
        ex.ok(d);
    }

    private void episodes(Exchange ex) throws IOException {
        JsonNode p = programme(ex);
        if (p == null) {
            return;
        }
        ObjectNode d = StubServer.JSON.createObjectNode();
        ArrayNode list = d.putArray("list");
        for (JsonNode e : p.path("episodes")) {
            ObjectNode item = list.addObject();
            item.put("num", e.path("num").asText());
            item.put("", e.path("fdn").asText());
        }
        ex.ok(d);
    }

    /** Play and download rates of one episode (or film) by its fdn code. */
    private void rates(Exchange ex) throws IOException {
        JsonNode p = programme(ex);
        if (p == null) {
            return;
        }
        String fdn = ex.param("fdn_code");
        boolean known = !fdn.isEmpty() && fdn.equals(p.path("fdn").asText());
        for (JsonNode e : p.path("episodes")) {
            known |= !fdn.isEmpty() && fdn.equals(e.path("fdn").asText());
        }
        if (!known) {
            ex.fail(2, "播放地址不存在");
            return;
        }
        boolean vip = isVip(ex);
        ObjectNode d = StubServer.JSON.createObjectNode();
        ArrayNode live = d.putArray("livestream");
        ArrayNode download = d.putArray("download");
        for (JsonNode r : p.path("rates")) {
            boolean allowed = vip || !r.path("vip").asBoolean();
            rate(live, r, allowed ? streamUrl(fdn, r) : vipNotice, allowed);
            rate(download, r, allowed ? "http://download.example/files/" + fdn + "_" + r.path("bitrate").asInt()
                    + "_dl.mp4?size=" + downloadSize : "", allowed);
        }
        ex.ok(d);
    }

    private static void rate(ArrayNode into, JsonNode r, String url, boolean allowed) {
        ObjectNode item = into.addObject();
        item.put("name", r.path("name").asText());
        item.put("bitrate", r.path("bitrate").asInt());
        item.put("is_vip", r.path("vip").asBoolean());
        item.put("url", url);
        item.put("notice_code", allowed ? 0 : CODE_VIP);
    }

    private static String streamUrl(String fdn, JsonNode rate) {
        return "http://video.example/files/" + fdn + "_" + rate.path("bitrate").asInt() + ".mp4";
    }

    private void recommend(Exchange ex) throws IOException {
        JsonNode p = server.home.programme(ex.param("vid"));
        ArrayNode list = StubServer.JSON.createArrayNode();
        if (p != null) {
            for (JsonNode vid : p.path("recommend")) {
                JsonNode r = server.home.programme(vid.asText());
                if (r != null) {
                    ObjectNode item = list.addObject();
                    item.put("id", r.path("vid").asText());
                    item.put("title", r.path("title").asText());
                    item.put("small_image1", r.path("image").asText());
                }
            }
        }
        ex.ok(list);
    }
}
