/*
 * Part of the stand-in server (see StubServer): start-up init, home blocks, categories with their pages,
 * hot words, search over the server's own programmes, the vote and activity pages, and the ad trackers.
 * Init, home, categories and hot words come from stubs/server/data/home.json; the programmes from
 * stubs/server/data/programmes.json (shared with FilmApi); votes and ad hits live in memory.
 */
package com.lanvezo.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class HomeApi {

    public static final int PAGE_SIZE = 5;

    private final StubServer server;
    /** The init answer's data, the home page, the categories and the hot words: tests may change them. */
    public final ObjectNode init;
    public final ObjectNode home;
    public final ArrayNode categories;
    public final ArrayNode hotWords;
    public final ObjectNode searchAd;
    public final ArrayNode programmes;
    /** Every request to /ad/ (trackers and landing pages), as path?query, in order. */
    public final List<String> adHits = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> votes = new HashMap<>();
    private final Set<String> voters = new HashSet<>();

    public HomeApi(StubServer server) {
        this.server = server;
        JsonNode data = StubServer.data("home");
        init = (ObjectNode) data.get("init");
        home = (ObjectNode) data.get("home");
        categories = (ArrayNode) data.get("categories");
        hotWords = (ArrayNode) data.get("hotWords");
        searchAd = (ObjectNode) data.get("searchAd");
        programmes = (ArrayNode) StubServer.data("programmes");
        server.route("/video/init", ex -> ex.ok(init));
        server.route("/video/home", ex -> ex.ok(home));
        server.route("/video/category_list", this::categoryList);
        server.route("/video/category_go", this::categoryPage);
        server.route("/search/hot_words", this::hotWords);
        server.route("/search/index/search", this::search);
        server.route("/html/show-party/", this::party);
        server.route("/html/activity", ex -> ex.html(page("活动", "<a href=\"actdetail::人气节目投票::"
                + "https://api.videoapp.example/html/show-party/?vote_key=tv_vote\">人气节目投票</a>")));
        server.route("/ad/", ex -> {
            StringBuilder hit = new StringBuilder(ex.path());
            ex.params().forEach((k, v) -> hit.append(hit.indexOf("?") < 0 ? '?' : '&').append(k).append('=').append(v));
            adHits.add(hit.toString());
            ex.html(page("推广", ""));
        });
    }

    public JsonNode programme(String vid) {
        for (JsonNode p : programmes) {
            if (p.path("vid").asText().equals(vid)) {
                return p;
            }
        }
        return null;
    }

    private void categoryList(Exchange ex) throws IOException {
        ArrayNode list = StubServer.JSON.createArrayNode();
        for (JsonNode c : categories) {
            ObjectNode item = list.addObject();
            for (String f : new String[]{"name", "cid", "icon", "level", "nickname"}) {
                item.set(f, c.get(f));
            }
        }
        ex.ok(list);
    }

    /** A category's page: its programmes (by tag) as detail links the in-app browser opens. */
    private void categoryPage(Exchange ex) throws IOException {
        for (JsonNode c : categories) {
            if (c.path("cid").asText().equals(ex.param("cid")) && c.has("tag")) {
                StringBuilder body = new StringBuilder("<ul>");
                for (JsonNode p : matching(c.get("tag").asText())) {
                    body.append("<li>").append(detailLink(p)).append("</li>");
                }
                ex.html(page(c.path("name").asText(), body.append("</ul>").toString()));
                return;
            }
        }
        ex.html(page("分类", "<p>分类不存在</p>"));
    }

    private void hotWords(Exchange ex) throws IOException {
        ObjectNode root = StubServer.JSON.createObjectNode();
        root.put("code", 0);
        root.put("error", "");
        root.set("data", hotWords);
        root.set("ad_mplus", searchAd);
        ex.json(root);
    }

    /** The programmes whose title, actors or tags contain the keyword, PAGE_SIZE a page (1-based). */
    private void search(Exchange ex) throws IOException {
        String keyword = ex.param("keyword").trim();
        if (keyword.isEmpty()) {
            ex.fail(1, "请输入搜索内容");
            return;
        }
        int page;
        try {
            page = Math.max(1, Integer.parseInt(ex.param("page")));
        } catch (NumberFormatException e) {
            page = 1;
        }
        List<JsonNode> found = matching(keyword);
        ArrayNode result = StubServer.JSON.createArrayNode();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(found.size(), page * PAGE_SIZE); i++) {
            JsonNode p = found.get(i);
            boolean film = p.path("attr").asInt() == 1;
            ObjectNode item = result.addObject();
            item.put("id", p.path("vid").asText());
            item.put("title", p.path("title").asText());
            item.put("actors", p.path("actors").asText());
            item.put("tags", p.path("tags").asText());
            item.put("small_image1", p.path("image").asText());
            item.put("epTotal", film || !p.has("epTotal") ? "null" : p.get("epTotal").asText());
            item.put("attr", p.path("attr").asText());
            item.put("length", film && p.has("length") ? p.get("length").asText() : "null");
        }
        ObjectNode dataMap = StubServer.JSON.createObjectNode();
        dataMap.put("totalPages", (found.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        dataMap.set("result", result);
        ObjectNode data = StubServer.JSON.createObjectNode();
        data.set("dataMap", dataMap);
        ex.ok(data);
    }

    private List<JsonNode> matching(String keyword) {
        String k = keyword.toLowerCase(Locale.ROOT);
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode p : programmes) {
            String text = (p.path("title").asText() + " " + p.path("actors").asText() + " "
                    + p.path("tags").asText()).toLowerCase(Locale.ROOT);
            if (text.contains(k)) {
                found.add(p);
            }
        }
        return found;
    }

    /** The vote page: `vote=<vid>` counts one vote per logged-in user and programme. */
    private void party(Exchange ex) throws IOException {
        if (!"tv_vote".equals(ex.param("vote_key"))) {
            ex.html(page("投票", "<p>活动不存在</p>"));
            return;
        }
        String token = ex.param("token");
        String note = "";
        String vid = ex.param("vote");
        if (!vid.isEmpty()) {
            AccountApi.User user = server.accounts.byToken(token);
            synchronized (votes) {
                if (user == null) {
                    note = "请先登录再投票";
                } else if (programme(vid) == null) {
                    note = "节目不存在";
                } else if (!voters.add(user.userId + "/" + vid)) {
                    note = "您已经投过票了";
                } else {
                    votes.merge(vid, 1, Integer::sum);
                    note = "投票成功";
                }
            }
        }
        StringBuilder body = new StringBuilder("<p>" + note + "</p><ul>");
        for (JsonNode p : programmes) {
            String v = p.path("vid").asText();
            body.append("<li>").append(detailLink(p)).append(" ").append(votes(v)).append("票 <a href=\"?vote_key=tv_vote&token=")
                    .append(enc(token)).append("&vote=").append(v).append("\">投票</a></li>");
        }
        ex.html(page("人气节目投票", body.append("</ul>").toString()));
    }

    public int votes(String vid) {
        synchronized (votes) {
            return votes.getOrDefault(vid, 0);
        }
    }

    private static String detailLink(JsonNode p) {
        String href = "videodetail::" + p.path("vid").asText() + "::" + enc(p.path("title").asText()) + "::"
                + enc(p.path("image").asText()) + "::" + p.path("attr").asText();
        return "<a href=\"" + href + "\">" + p.path("title").asText() + "</a>";
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String page(String title, String body) {
        return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
                + "</h1>" + body + "</body></html>";
    }
}
