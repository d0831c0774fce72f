/*
 * Part of the stand-in server (see StubServer): live categories, TV channels with three days of schedule
 * (the day before yesterday, yesterday, today, computed from the current date and time) and replays, and
 * radio stations with their stream URLs, from stubs/server/data/live.json. A channel marked "vip" answers
 * 20030 to a request without a known login and 20013 to a user who is not a subscriber.
 */
package com.lanvezo.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

public class LiveApi {

    public static final int CODE_VIP = 20013;
    public static final int CODE_LOGIN = 20030;

    private final StubServer server;
    /** Categories, TV channels, radio stations and the daily schedule: tests may change them. */
    public final ArrayNode categories;
    public final ArrayNode channels;
    public final ArrayNode stations;
    public final ArrayNode schedule;

    public LiveApi(StubServer server) {
        this.server = server;
        JsonNode data = StubServer.data("live");
        categories = (ArrayNode) data.get("categories");
        channels = (ArrayNode) data.get("channels");
        stations = (ArrayNode) data.get("stations");
        schedule = (ArrayNode) data.get("schedule");
        server.route("/video/tv_category", ex -> ex.ok(categories));
        server.route("/video/tv_list", this::list);
        server.route("/video/tv_detail", this::detail);
        server.route("/video/radio_stream", this::stream);
    }

    private static JsonNode find(ArrayNode items, String field, String value) {
        for (JsonNode n : items) {
            if (n.path(field).asText().equals(value)) {
                return n;
            }
        }
        return null;
    }

    /** The channels (or stations) of one category, with each channel's current and next programme. */
    private void list(Exchange ex) throws IOException {
        if (find(categories, "id", ex.param("cid")) == null) {
            ex.fail(1, "栏目不存在");
            return;
        }
        LocalTime now = LocalTime.now();
        ObjectNode d = StubServer.JSON.createObjectNode();
        ArrayNode list = d.putArray("list");
        for (JsonNode c : channels) {
            if (c.path("cid").asText().equals(ex.param("cid"))) {
                int current = currentSlot(now);
                ObjectNode item = list.addObject();
                item.put("tid", c.path("tid").asInt());
                item.put("name", c.path("name").asText());
                item.put("title", "正在播出：" + schedule.get(current).path("title").asText());
                item.put("title2", "即将播出：" + schedule.get((current + 1) % schedule.size()).path("title").asText());
                item.put("icon", c.path("icon").asText());
                item.put("pic", c.path("pic").asText());
            }
        }
        for (JsonNode s : stations) {
            if (s.path("cid").asText().equals(ex.param("cid"))) {
                ObjectNode item = list.addObject();
                item.put("tid", s.path("tid").asInt());
                item.put("name", s.path("name").asText());
                item.put("icon", s.path("icon").asText());
            }
        }
        ex.ok(d);
    }

    /** The index of the schedule row on air at the given time (the first row starts the day). */
    private int currentSlot(LocalTime now) {
        int current = 0;
        for (int i = 0; i < schedule.size(); i++) {
            if (!LocalTime.parse(schedule.get(i).path("time").asText()).isAfter(now)) {
                current = i;
            }
        }
        return current;
    }

    /** A channel's stream, name and schedule, or a station's stream-URL address; own fields before "tvs". */
    private void detail(Exchange ex) throws IOException {
        String tid = ex.param("tid");
        JsonNode station = find(stations, "tid", tid);
        if (station != null) {
            ObjectNode d = StubServer.JSON.createObjectNode();
            d.put("playurl", station.path("stream").asText().isEmpty() ? ""
                    : "https://api.radioapp.example/video/radio_stream?tid=" + tid);
            d.put("name", station.path("name").asText());
            ex.ok(d);
            return;
        }
        JsonNode c = find(channels, "tid", tid);
        if (c == null) {
            ex.fail(1, "频道不存在");
            return;
        }
        if (c.path("vip").asBoolean()) {
            AccountApi.User u = server.accounts.byToken(ex.param("token"));
            if (u == null) {
                ex.fail(CODE_LOGIN, "该频道为会员专享，请登录后开通会员");
                return;
            }
            if (!u.isVip()) {
                ex.fail(CODE_VIP, "该频道为会员专享，开通会员即可观看");
                return;
            }
        }
        String live = c.path("playurl").asText();
        ObjectNode d = StubServer.JSON.createObjectNode();
        d.put("playurl", live);
        d.put("name", c.path("name").asText());
        ArrayNode tvs = d.putArray("tvs");
        LocalDateTime now = LocalDateTime.now();
        int current = currentSlot(now.toLocalTime());
        for (int back = 2; back >= 0; back--) {
            LocalDate day = now.toLocalDate().minusDays(back);
            ObjectNode tv = tvs.addObject();
            tv.put("day", back == 0 ? "今天" : day.format(DateTimeFormatter.ofPattern("M月d日")));
            ArrayNode list = tv.putArray("list");
            for (int i = 0; i < schedule.size(); i++) {
                String time = schedule.get(i).path("time").asText();
                ObjectNode row = list.addObject();
                row.put("time", time);
                row.put("title", schedule.get(i).path("title").asText());
                row.put("isNow", back == 0 && i == current ? 1 : 0);
                if (back == 0 && i == current) {
                    row.put("playurl", live);
                } else if (back > 0 || i < current) {
                    row.put("playurl", "http://live.example/files/replay_" + tid + "_"
                            + day.format(DateTimeFormatter.BASIC_ISO_DATE) + "_" + time.replace(":", "") + ".m3u8");
                }
            }
        }
        ex.ok(d);
    }

    /** The plain-text stream URL of a station; 404 for a station without one. */
    private void stream(Exchange ex) throws IOException {
        JsonNode s = find(stations, "tid", ex.param("tid"));
        if (s == null || s.path("stream").asText().isEmpty()) {
            ex.text(404, "no stream");
            return;
        }
        ex.text(200, s.path("stream").asText());
    }
}
