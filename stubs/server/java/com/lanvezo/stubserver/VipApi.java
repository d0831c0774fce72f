/*
 * Part of the stand-in server (see StubServer): VIP packages, orders (created per payment type, paid
 * through the payment services' notifications, listed page by page), exchange codes and cards, the
 * carrier's monthly subscription, the play-URL lookup of the in-app browser, and the exchange portal
 * with its rule pages (under /template/). Packages, codes, cards, the carrier's number prefixes and the
 * pages come from stubs/server/data/vip.json; orders and used codes live in memory.
 */
package com.lanvezo.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class VipApi {

    /** One order; paid once the payment service notifies it. */
    public static class Order {
        public String orderId;
        public String userId;
        public JsonNode product;
        public String payType;
        public long createTime;
        public String nonce;
        public boolean paid;
        public long expireTime;
    }

    private static final long DAY = 24L * 3600 * 1000;

    private final StubServer server;
    private final JsonNode data;
    private final String privatePem;
    private final String publicPem;
    private final List<Order> orders = new ArrayList<>();
    /** Used exchange codes and card numbers, with the user who redeemed them. */
    private final Map<String, String> used = new HashMap<>();

    public VipApi(StubServer server) {
        this.server = server;
        data = StubServer.data("vip");
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(1024);
            KeyPair pair = gen.generateKeyPair();
            privatePem = Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded());
            publicPem = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        server.route("/vip/packages", ex -> {
            if (user(ex) != null) {
                ex.ok(packages());
            }
        });
        server.route("/vip/order/create", this::createOrder);
        server.route("/vip/order/list", this::listOrders);
        server.route("/pay/alipay/notify", this::alipayNotify);
        server.route("/pay/wxpay/notify", this::wxpayNotify);
        server.route("/vip/exchange/code", this::exchangeCode);
        server.route("/vip/exchange/card", this::exchangeCard);
        server.route("/mobile/order", ex -> carrier(ex, true));
        server.route("/mobile/refund", ex -> carrier(ex, false));
        server.route("/ProgramDetail/PlayURLforApp", this::playUrl);
        server.route("/template/", ex -> {
            JsonNode page = data.path("pages").get(ex.path().substring("/template/".length()));
            if (page == null) {
                ex.text(404, "not found");
            } else {
                ex.html(page.asText());
            }
        });
    }

    /** The logged-in user of the request, or null after answering "login expired". */
    private AccountApi.User user(Exchange ex) throws IOException {
        AccountApi.User u = server.accounts.byToken(ex.param("token"));
        if (u == null || !u.userId.equals(ex.param("userId"))) {
            ex.fail(1007, "登录已失效，请重新登录");
            return null;
        }
        return u;
    }

    private ArrayNode packages() {
        ArrayNode list = StubServer.JSON.createArrayNode();
        for (JsonNode p : data.path("packages")) {
            ObjectNode item = list.addObject();
            item.put("product_id", p.path("product_id").asText());
            item.put("product_name", p.path("product_name").asText());
            item.put("price", yuan(p.path("fee").asInt()) + "元");
            item.put("init_price", yuan(p.path("init_fee").asInt()) + "元");
        }
        return list;
    }

    private JsonNode product(String productId) {
        for (JsonNode p : data.path("packages")) {
            if (p.path("product_id").asText().equals(productId)) {
                return p;
            }
        }
        return null;
    }

    private static String yuan(int fen) {
        return String.format("%d.%02d", fen / 100, fen % 100);
    }

    private static String md5(String text) {
        try {
            return String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds the days to the user's membership: from its end while it runs, else from now. */
    private void extendVip(AccountApi.User u, int days) {
        synchronized (server.accounts) {
            long now = System.currentTimeMillis();
            if (!u.isVip()) {
                u.vipBegin = now;
                u.vipEnd = now;
            }
            u.vipEnd += days * DAY;
        }
    }

    private synchronized void createOrder(Exchange ex) throws IOException {
        AccountApi.User u = user(ex);
        if (u == null) {
            return;
        }
        JsonNode product = product(ex.param("product_id"));
        String payType = ex.param("pay_type");
        if (product == null) {
            ex.fail(3001, "产品不存在");
            return;
        }
        if (!payType.equals("1") && !payType.equals("2")) {
            ex.fail(3002, "支付方式错误");
            return;
        }
        Order o = new Order();
        o.orderId = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", orders.size() + 1);
        o.userId = u.userId;
        o.product = product;
        o.payType = payType;
        o.createTime = System.currentTimeMillis();
        o.nonce = UUID.randomUUID().toString().replace("-", "");
        orders.add(o);
        ObjectNode d = StubServer.JSON.createObjectNode();
        if (payType.equals("1")) {
            d.put("out_trade_no", o.orderId);
            d.put("payType", "1");
            d.put("total_fee", yuan(product.path("fee").asInt()));
            d.put("subject", product.path("product_name").asText());
            d.put("body", product.path("product_name").asText() + " " + product.path("days").asInt() + "天");
            d.put("partner", data.path("alipay").path("partner").asText());
            d.put("seller", data.path("alipay").path("seller").asText());
            d.put("private_pem", privatePem);
            d.put("public_pem", publicPem);
            d.put("return_url", "https://api.example/pay/alipay/return");
            d.put("notify_url", "https://api.example/pay/alipay/notify");
        } else {
            d.put("appid", data.path("wxpay").path("appid").asText());
            d.put("partnerid", data.path("wxpay").path("partnerid").asText());
            // WeChat Pay issues the prepay id from its unified-order call; this stub puts its own
            // order id in that place, and wxpayNotify later looks the order up by it.
            d.put("prepayid", o.orderId);
            d.put("noncestr", o.nonce);
            d.put("timestamp", String.valueOf(o.createTime / 1000));
            d.put("package", "Sign=WXPay");
            d.put("sign", wxSign(o));
        }
        ex.ok(d);
    }

    /**
     * Joins the five parameters in name order and hashes them with MD5 as uppercase hex. WeChat
     * Pay's signature adds "&key=" and the merchant's API key before hashing; this stub leaves
     * that out, and wxpayNotify compares against this same string.
     */
    private String wxSign(Order o) {
        return md5("appid=" + data.path("wxpay").path("appid").asText() + "&noncestr=" + o.nonce
                + "&package=Sign=WXPay&partnerid=" + data.path("wxpay").path("partnerid").asText()
                + "&prepayid=" + o.orderId + "&timestamp=" + o.createTime / 1000);
    }

    private Order order(String orderId, String payType) {
        for (Order o : orders) {
            if (o.orderId.equals(orderId) && o.payType.equals(payType)) {
                return o;
            }
        }
        return null;
    }

    /** Marks the order paid once and adds its package's days to its user. */
    private void pay(Order o) {
        if (!o.paid) {
            AccountApi.User u = server.accounts.byId(o.userId);
            extendVip(u, o.product.path("days").asInt());
            o.paid = true;
            o.expireTime = u.vipEnd;
        }
    }

    /** Alipay's notification to the notify_url: out_trade_no, total_fee, trade_status. */
    private synchronized void alipayNotify(Exchange ex) throws IOException {
        // Alipay's notifications also carry sign and sign_type, to be checked with Alipay's public
        // key. This stub checks no signature. It pays any pay-type-1 order whose total_fee matches
        // its package fee in yuan (a fee of 1990 must arrive as "19.90") and whose status is
        // TRADE_SUCCESS or TRADE_FINISHED.
        Order o = order(ex.param("out_trade_no"), "1");
        String status = ex.param("trade_status");
        if (o == null || !ex.param("total_fee").equals(yuan(o.product.path("fee").asInt()))
                || !(status.equals("TRADE_SUCCESS") || status.equals("TRADE_FINISHED"))) {
            ex.text(200, "fail");
            return;
        }
        pay(o);
        ex.text(200, "success");
    }

    /** WeChat Pay's notification: prepayid, noncestr and sign as handed out, result_code SUCCESS. */
    private synchronized void wxpayNotify(Exchange ex) throws IOException {
        // WeChat Pay posts its result as an XML body that names the order by out_trade_no. This
        // stub reads plain parameters instead and accepts a notification only when prepayid,
        // noncestr and sign repeat what createOrder handed out and result_code is SUCCESS.
        Order o = order(ex.param("prepayid"), "2");
        if (o == null || !o.nonce.equals(ex.param("noncestr")) || !wxSign(o).equals(ex.param("sign"))
                || !ex.param("result_code").equals("SUCCESS")) {
            ex.text(200, "FAIL");
            return;
        }
        pay(o);
        ex.text(200, "SUCCESS");
    }

    /** One page of the user's orders, newest first; next_json is the cursor of the next page, "" on the last. */
    private synchronized void listOrders(Exchange ex) throws IOException {
        AccountApi.User u = user(ex);
        if (u == null) {
            return;
        }
        int offset = 0;
        String cursor = ex.param("next_json");
        if (!cursor.isEmpty()) {
            try {
                offset = StubServer.JSON.readTree(cursor).path("offset").asInt(-1);
            } catch (IOException e) {
                offset = -1;
            }
            if (offset < 0) {
                ex.fail(3010, "参数错误");
                return;
            }
        }
        List<Order> mine = new ArrayList<>();
        for (int i = orders.size() - 1; i >= 0; i--) {
            if (orders.get(i).userId.equals(u.userId)) {
                mine.add(orders.get(i));
            }
        }
        int end = Math.min(mine.size(), offset + data.path("pageSize").asInt());
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ObjectNode d = StubServer.JSON.createObjectNode();
        d.put("next_json", end < mine.size() ? "{\"offset\":" + end + "}" : "");
        ArrayNode list = d.putArray("list");
        for (Order o : mine.subList(Math.min(offset, end), end)) {
            ObjectNode item = list.addObject();
            item.put("orderId", o.orderId);
            item.put("subject", "会员购买");
            item.put("body", o.product.path("product_name").asText() + " " + o.product.path("days").asInt() + "天");
            item.put("create_time", time.format(new Date(o.createTime)));
            item.put("product_name", o.product.path("product_name").asText());
            item.put("expire_date", o.paid ? new SimpleDateFormat("yyyy-MM-dd").format(new Date(o.expireTime)) : "");
            item.put("pay_status", o.paid ? "1" : "0");
            item.put("pay_type", o.payType);
            item.put("pay_status_desc", o.paid ? "已支付" : "未支付");
            item.put("pay_type_desc", o.payType.equals("1") ? "支付宝" : "微信支付");
            item.put("total_fee", String.valueOf(o.product.path("fee").asInt()));
            item.put("productId", o.product.path("product_id").asText());
        }
        ex.ok(d);
    }

    private synchronized void exchangeCode(Exchange ex) throws IOException {
        AccountApi.User u = user(ex);
        if (u == null) {
            return;
        }
        String code = ex.param("code").trim();
        for (JsonNode c : data.path("codes")) {
            if (c.path("code").asText().equalsIgnoreCase(code)) {
                if (used.containsKey("code:" + c.path("code").asText())) {
                    ex.fail(3021, "该兑换码已被使用");
                } else {
                    used.put("code:" + c.path("code").asText(), u.userId);
                    extendVip(u, c.path("days").asInt());
                    ex.ok(null);
                }
                return;
            }
        }
        ex.fail(3020, "兑换码无效");
    }

    private synchronized void exchangeCard(Exchange ex) throws IOException {
        AccountApi.User u = user(ex);
        if (u == null) {
            return;
        }
        String cardNo = ex.param("card_no").trim();
        for (JsonNode c : data.path("cards")) {
            if (c.path("card_no").asText().equals(cardNo)) {
                if (!c.path("card_pwd").asText().equals(ex.param("card_pwd").trim())) {
                    ex.fail(3023, "卡密码错误");
                } else if (used.containsKey("card:" + cardNo)) {
                    ex.fail(3024, "该卡已被使用");
                } else {
                    used.put("card:" + cardNo, u.userId);
                    extendVip(u, c.path("days").asInt());
                    ex.ok(null);
                }
                return;
            }
        }
        ex.fail(3022, "卡号不存在");
    }

    private boolean carrierNumber(String phone) {
        for (JsonNode p : data.path("carrier").path("prefixes")) {
            if (phone.matches(p.asText() + "\\d{8}")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The carrier's monthly subscription, ordered or refunded for the user's own number (typeId): a number
     * outside the carrier is refused (20065); an order while one is pending or held, or a refund of none,
     * is refused with the retry message (20064). Accepted ones wait for the carrier's confirmation.
     */
    private synchronized void carrier(Exchange ex, boolean order) throws IOException {
        AccountApi.User u = user(ex);
        if (u == null) {
            return;
        }
        String phone = ex.param("typeId");
        JsonNode messages = data.path("carrier");
        synchronized (server.accounts) {
            if (!phone.equals(u.cellphone) || !carrierNumber(phone)) {
                ex.fail(20065, messages.path("notCarrier").asText());
            } else if (order ? !u.activityFlag.isEmpty() : !u.activityFlag.equals("SERVICE_PAY")) {
                ex.fail(20064, messages.path("retry").asText());
            } else {
                u.activityFlag = order ? "SERVICE_PAYING" : "SERVICE_REFUNDING";
                ex.ok(null);
            }
        }
    }

    /** Stands in for the carrier's confirmation (a text message to the user): a pending order or refund completes. */
    public void carrierConfirm(AccountApi.User u) {
        synchronized (server.accounts) {
            if (u.activityFlag.equals("SERVICE_PAYING")) {
                u.activityFlag = "SERVICE_PAY";
            } else if (u.activityFlag.equals("SERVICE_REFUNDING")) {
                u.activityFlag = "";
            }
        }
    }

    /** The stream of one episode of a programme: {"resultSet": [{"playUrl"}]}, empty without an item id. */
    private void playUrl(Exchange ex) throws IOException {
        ObjectNode root = StubServer.JSON.createObjectNode();
        ArrayNode set = root.putArray("resultSet");
        String item = ex.param("categoryItemId");
        if (!item.isEmpty()) {
            String episode = ex.param("episodeNumber");
            set.addObject().put("playUrl", "http://img.example/files/play_" + item.replaceAll("[^A-Za-z0-9]", "_")
                    + (episode.isEmpty() ? "" : "_" + episode) + ".mp4");
        }
        ex.json(root);
    }
}
