/*
 * Part of the stand-in server (see StubServer): user accounts with SMS codes, login, profile, passwords,
 * upgrade info and feedback. The accounts live in memory, seeded from stubs/server/data/accounts.json.
 */
package com.lanvezo.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Keeps every account in memory and answers the /user, /upgrade and /feedback routes with it.
 * Handlers that read or change accounts or SMS codes are synchronized on this object, so each one
 * sees the user list and the code map unchanged while it runs. The lookups they call are also
 * synchronized, and Java locks are reentrant, so those nested calls do not block.
 */
public class AccountApi {

    /** One account. VIP time is [vipBegin, vipEnd) in epoch ms; equal values = never a subscriber. */
    public static class User {
        public String userId;
        public String cellphone = "";
        public String password = "";
        public String nickname = "";
        public String avatar = "";
        /**
         * Index into SEX_DESC: 0, 1 or 2. The update handler accepts only these values; info reads
         * the field as an array index.
         */
        public int sex;
        public String birthday = "";
        public String activityFlag = "";
        public long vipBegin;
        public long vipEnd;
        /**
         * Set once migrate has moved this account's VIP time to another account; a later migrate
         * from it fails with 1010.
         */
        public boolean moved;
        /** Old-system login name (for the migration), or "". */
        public String loginName = "";
        /** "qq:<token>" or "weixin:<token>" of a third-party account, or "". */
        public String platform = "";
        /**
         * Every token that login has issued and logout has not yet cleared, so several sessions
         * can be valid at once.
         */
        public final List<String> tokens = new ArrayList<>();

        /**
         * With vipBegin one day ago and vipEnd 30 days ahead, this gives true. With both fields
         * left at 0, now < 0 fails, so it gives false.
         */
        public boolean isVip() {
            long now = System.currentTimeMillis();
            return vipBegin <= now && now < vipEnd;
        }
    }

    private static final String[] SEX_DESC = {"保密", "男", "女"};
    /**
     * 86,400,000 ms. Because this is a long, days * DAY in the constructor is computed in long
     * arithmetic.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private final List<User> users = new ArrayList<>();
    /**
     * Ids are handed out in creation order and never reused: seeded users get 10001, 10002 and so
     * on in file order, and later registrations continue from there.
     */
    private int nextId = 10001;
    private final JsonNode data;
    /** Issued SMS codes by "phone/type": {code, expiry time}. */
    private final Map<String, String[]> smsCodes = new HashMap<>();
    private final Random random = new Random();

    /** How long an issued SMS code stays valid (ms); a test may shorten it. */
    public volatile long smsCodeLifetimeMs = 5 * 60 * 1000;
    /** The offered version the upgrade check answers with; a test may change it. */
    public final ObjectNode upgrade;
    /** Every feedback report received (contact, content, vid, type, source, userId), oldest first. */
    public final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<>());

    /**
     * Seeds the accounts before any route is registered, so the first request already sees them.
     */
    public AccountApi(StubServer server) {
        data = StubServer.data("accounts");
        upgrade = (ObjectNode) data.get("upgrade");
        long now = System.currentTimeMillis();
        for (JsonNode n : data.path("users")) {
            User u = create(n.path("cellphone").asText(), n.path("password").asText());
            u.loginName = n.path("loginName").asText();
            u.nickname = n.path("nickname").asText();
            u.sex = n.path("sex").asInt();
            u.birthday = n.path("birthday").asText();
            int days = n.path("vipDays").asInt();
            // A seeded user with vipDays 30 gets a span from one day ago to 30 days ahead, so
            // isVip is true at once. Zero or a negative value leaves both ends at 0, which means
            // never a subscriber.
            if (days > 0) {
                u.vipBegin = now - DAY;
                u.vipEnd = now + days * DAY;
            }
        }
        server.route("/user/sms_code", this::smsCode);
        server.route("/user/register", this::register);
        server.route("/user/login", this::loginByPhone);
        server.route("/user/bind_check", this::bindCheck);
        server.route("/user/bind_mobile", this::bindMobile);
        server.route("/user/change_pwd", this::changePwd);
        server.route("/user/info", this::info);
        server.route("/user/update", this::update);
        server.route("/user/account_check", this::accountCheck);
        server.route("/user/migrate", this::migrate);
        server.route("/user/logout", this::logout);
        server.route("/upgrade/check", this::upgradeCheck);
        server.route("/feedback", this::feedback);
        server.route("/feedback/options", ex -> ex.ok(data.get("feedbackOptions")));
        // Each field under "pages" maps a route path to HTML text, which that route serves as it
        // stands.
        data.path("pages").fields().forEachRemaining(p -> server.route(p.getKey(), ex -> ex.html(p.getValue().asText())));
    }

    /**
     * Returning null for an empty token means the empty token field of a logged-out request never
     * matches an account.
     */
    public synchronized User byToken(String token) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        for (User u : users) {
            if (u.tokens.contains(token)) {
                return u;
            }
        }
        return null;
    }

    /**
     * A null id matches no account, because equals(null) is false.
     */
    public synchronized User byId(String userId) {
        for (User u : users) {
            if (u.userId.equals(userId)) {
                return u;
            }
        }
        return null;
    }

    /**
     * The empty check keeps accounts created with an empty phone, such as third-party ones from
     * bindCheck, from being found by an empty phone parameter.
     */
    public synchronized User byPhone(String phone) {
        for (User u : users) {
            if (!phone.isEmpty() && u.cellphone.equals(phone)) {
                return u;
            }
        }
        return null;
    }

    /**
     * Checks nothing and can add a second account with the same phone, so callers must rule out
     * duplicates first.
     */
    public synchronized User create(String phone, String password) {
        User u = new User();
        u.userId = String.valueOf(nextId++);
        u.cellphone = phone;
        u.password = password;
        users.add(u);
        return u;
    }

    /** Issues a new login token for the account. */
    public synchronized String login(User u) {
        // A random UUID with its dashes removed: 32 hex characters.
        String token = UUID.randomUUID().toString().replace("-", "");
        u.tokens.add(token);
        return token;
    }

    /** The SMS code last issued for the phone and type ("0" register, "1" reset or bind), or null. For tests. */
    public synchronized String smsCode(String phone, String type) {
        String[] c = smsCodes.get(phone + "/" + type);
        return c == null ? null : c[0];
    }

    private static boolean validPhone(String phone) {
        // Exactly 11 digits with a leading 1.
        return phone.matches("1\\d{10}");
    }

    private static boolean validPassword(String password) {
        // 6 to 16 ASCII letters or digits; any other character is rejected.
        return password.matches("[A-Za-z0-9]{6,16}");
    }

    /** Null when the code matches an unexpired one issued for the phone and type (it is then used up). */
    private String useCode(String phone, String type, String code) {
        String key = phone + "/" + type;
        String[] c = smsCodes.get(key);
        if (c == null || !c[0].equals(code)) {
            return "验证码错误";
        }
        smsCodes.remove(key);
        return System.currentTimeMillis() > Long.parseLong(c[1]) ? "验证码已过期，请重新获取" : null;
    }

    /**
     * Each call adds a new token and keeps the older ones. The answer has the form
     * {"result":{"token":…,"userId":…}}.
     */
    private void answerLogin(Exchange ex, User u) throws IOException {
        ObjectNode result = StubServer.JSON.createObjectNode();
        result.put("token", login(u));
        result.put("userId", u.userId);
        ObjectNode d = StubServer.JSON.createObjectNode();
        d.set("result", result);
        ex.ok(d);
    }

    /**
     * Type "0" needs a phone no account owns. Type "1" is refused only when nobody is logged in
     * and the phone is unowned, or when a logged-in user asks for a phone that another account
     * owns. So a logged-in user can get a code for a new phone they want to bind, and anyone can
     * get one for an owned phone to reset its password.
     */
    private synchronized void smsCode(Exchange ex) throws IOException {
        String phone = ex.param("phone");
        String type = ex.param("type");
        User owner = byPhone(phone);
        User me = byToken(ex.param("token"));
        if (!validPhone(phone)) {
            ex.fail(1001, "手机号格式不正确");
        } else if (!type.equals("0") && !type.equals("1")) {
            ex.fail(1011, "验证码类型错误");
        } else if (type.equals("0") && owner != null) {
            ex.fail(1002, "该手机号已注册");
        } else if (type.equals("1") && me == null && owner == null) {
            ex.fail(1003, "该手机号未注册");
        } else if (type.equals("1") && me != null && owner != null && owner != me) {
            ex.fail(1008, "该手机号已被其他账号绑定");
        } else {
            // Padded to six digits, so a draw of 42 becomes "000042". A new request replaces the
            // earlier code for the same phone and type.
            String code = String.format("%06d", random.nextInt(1000000));
            smsCodes.put(phone + "/" + type,
                    new String[] {code, String.valueOf(System.currentTimeMillis() + smsCodeLifetimeMs)});
            ex.ok(null);
        }
    }

    /**
     * The code is checked last, so a request that fails the phone or password check does not use
     * up a valid code.
     */
    private synchronized void register(Exchange ex) throws IOException {
        String phone = ex.param("phone");
        String password = ex.param("password");
        String error;
        if (!validPhone(phone)) {
            ex.fail(1001, "手机号格式不正确");
        } else if (byPhone(phone) != null) {
            ex.fail(1002, "该手机号已注册");
        } else if (!validPassword(password)) {
            ex.fail(1011, "密码格式不正确");
        } else if ((error = useCode(phone, "0", ex.param("code"))) != null) {
            ex.fail(1004, error);
        } else {
            answerLogin(ex, create(phone, password));
        }
    }

    /**
     * An unknown phone and a wrong password give the same answer. Accounts with an empty phone
     * cannot log in here, because byPhone never matches them.
     */
    private synchronized void loginByPhone(Exchange ex) throws IOException {
        User u = byPhone(ex.param("phone"));
        if (u == null || !u.password.equals(ex.param("password"))) {
            ex.fail(1006, "手机号或密码错误");
        } else {
            answerLogin(ex, u);
        }
    }

    /**
     * Looks up a third-party account by the key "type:token", for example "qq:abc". If no account
     * has that key, it creates one with empty phone and password and logs it in. Either way the
     * caller gets a fresh login token.
     */
    private synchronized void bindCheck(Exchange ex) throws IOException {
        String type = ex.param("type");
        String token = URLDecoder.decode(ex.param("token"), StandardCharsets.UTF_8);
        if (!type.equals("qq") && !type.equals("weixin")) {
            ex.fail(1011, "不支持的账号类型");
            return;
        }
        if (token.isEmpty()) {
            ex.fail(1011, "token不能为空");
            return;
        }
        String key = type + ":" + token;
        for (User u : users) {
            if (u.platform.equals(key)) {
                answerLogin(ex, u);
                return;
            }
        }
        User u = create("", "");
        u.platform = key;
        try {
            // If the JSON has no nickname field, path gives a missing node and asText turns it
            // into "".
            u.nickname = StubServer.JSON.readTree(ex.param("userinfo")).path("nickname").asText();
        } catch (Exception e) {
            // a profile text that is no JSON leaves the nickname empty
        }
        answerLogin(ex, u);
    }

    /**
     * With a token, binds the phone and password to the logged-in account; the phone must be
     * unowned or already its own. Without a token, it resets the password of the account that owns
     * the phone. An empty token skips the session check, but a non-empty unknown one fails with
     * 1007.
     */
    private synchronized void bindMobile(Exchange ex) throws IOException {
        String phone = ex.param("phone");
        String password = ex.param("password");
        String token = ex.param("token");
        User me = byToken(token);
        User owner = byPhone(phone);
        String error;
        if (!token.isEmpty() && me == null) {
            ex.fail(1007, "登录已失效，请重新登录");
        } else if (!validPhone(phone)) {
            ex.fail(1001, "手机号格式不正确");
        } else if (!validPassword(password)) {
            ex.fail(1011, "密码格式不正确");
        } else if (me == null && owner == null) {
            ex.fail(1003, "该手机号未注册");
        } else if (me != null && owner != null && owner != me) {
            ex.fail(1008, "该手机号已被其他账号绑定");
        } else if ((error = useCode(phone, "1", ex.param("code"))) != null) {
            ex.fail(1004, error);
        } else {
            // For a logged-in caller with a new phone, owner is null, so the phone is attached to
            // me.
            User u = me != null ? me : owner;
            u.cellphone = phone;
            u.password = password;
            ex.ok(null);
        }
    }

    /**
     * The old password must match before the new one is checked for format, so a wrong old
     * password is reported first.
     */
    private synchronized void changePwd(Exchange ex) throws IOException {
        User u = byToken(ex.param("token"));
        String newPassword = ex.param("newPassword");
        if (u == null) {
            ex.fail(1007, "登录已失效，请重新登录");
        } else if (!u.password.equals(ex.param("oldPassword"))) {
            ex.fail(1006, "原密码错误");
        } else if (!validPassword(newPassword)) {
            ex.fail(1011, "密码格式不正确");
        } else {
            u.password = newPassword;
            ex.ok(null);
        }
    }

    /**
     * The token alone is not enough: its account must also have the userId sent with the request.
     */
    private synchronized void info(Exchange ex) throws IOException {
        User u = byToken(ex.param("token"));
        if (u == null || !u.userId.equals(ex.param("userId"))) {
            ex.fail(1007, "登录已失效，请重新登录");
            return;
        }
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ObjectNode d = StubServer.JSON.createObjectNode();
        d.put("nickname", u.nickname);
        d.put("cellphone", u.cellphone);
        d.put("avatar", u.avatar.isEmpty() ? "http://img.example/files/avatar_" + u.userId + ".png" : u.avatar);
        d.put("sex", u.sex);
        // sex must be 0, 1 or 2 here to index SEX_DESC.
        d.put("sexDesc", SEX_DESC[u.sex]);
        d.put("birthday", u.birthday);
        d.put("vip", u.isVip());
        // An account that never had VIP has both times at 0, so these two fields show the epoch
        // instant in the local time zone. vipEndTimeDesc is left blank for such an account.
        d.put("vipBeginTime", time.format(new Date(u.vipBegin)));
        d.put("vipEndTime", time.format(new Date(u.vipEnd)));
        d.put("vipEndTimeDesc", u.vipBegin == u.vipEnd ? "" : new SimpleDateFormat("yyyy-MM-dd").format(new Date(u.vipEnd)));
        d.put("activityFlag", u.activityFlag);
        ex.ok(d);
    }

    /**
     * Every field is checked before anything changes, so one bad field leaves the whole account
     * unchanged. A parameter that is absent leaves its field as it is. An empty birthday passes
     * the check and clears the stored one. The birthday pattern takes a four-digit year with a
     * one- or two-digit month and day.
     */
    private synchronized void update(Exchange ex) throws IOException {
        User u = byToken(ex.param("token"));
        Map<String, String> p = ex.params();
        String nickname = p.get("nickname");
        String birthday = p.get("birthday");
        String sex = p.get("sex");
        if (u == null) {
            ex.fail(1007, "登录已失效，请重新登录");
        } else if (nickname != null && nickname.trim().isEmpty()) {
            ex.fail(1011, "昵称不能为空");
        } else if (birthday != null && !birthday.isEmpty() && !birthday.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
            ex.fail(1011, "生日格式不正确");
        } else if (sex != null && !sex.matches("[012]")) {
            ex.fail(1011, "性别不正确");
        } else {
            if (nickname != null) {
                u.nickname = nickname.trim();
            }
            if (birthday != null) {
                u.birthday = birthday;
            }
            if (sex != null) {
                u.sex = Integer.parseInt(sex);
            }
            ex.ok(null);
        }
    }

    /**
     * Takes the first notice in file order whose checkType matches and whose account is "*" or the
     * given account; with no match, msg stays empty. It only reads the seeded data, so it takes no
     * lock.
     */
    private void accountCheck(Exchange ex) throws IOException {
        String msg = "";
        for (JsonNode n : data.path("notices")) {
            String account = n.path("account").asText();
            if ((account.equals("*") || account.equals(ex.param("account")))
                    && n.path("checkType").asText().equals(ex.param("checkType"))) {
                msg = n.path("msg").asText();
                break;
            }
        }
        ObjectNode d = StubServer.JSON.createObjectNode();
        d.put("msg", msg);
        ex.ok(d);
    }

    /**
     * The old account may be given by user id, old login name or phone; if several accounts match,
     * the loop keeps the last one. An empty value matches none.
     */
    private synchronized void migrate(Exchange ex) throws IOException {
        User me = byToken(ex.param("token"));
        String old = ex.param("oldUserId");
        User from = null;
        for (User u : users) {
            if (!old.isEmpty() && (u.userId.equals(old) || u.loginName.equals(old) || u.cellphone.equals(old))) {
                from = u;
            }
        }
        if (me == null) {
            ex.fail(1007, "登录已失效，请重新登录");
        } else if (from == null || !from.password.equals(ex.param("password"))) {
            ex.fail(1006, "用户名或密码错误");
        } else if (from == me) {
            ex.fail(1011, "不能转移到同一账号");
        } else if (from.moved) {
            ex.fail(1010, "该账号已转移");
        } else {
            long now = System.currentTimeMillis();
            // Only VIP time that has not yet run out is moved. For example, with from.vipBegin one
            // day ago and from.vipEnd ten days ahead, left is ten days. If me is not VIP, its span
            // restarts at now and ends ten days ahead; if me is VIP until five days ahead, it then
            // ends fifteen days ahead. from's span is cut to end now. If from's span starts in the
            // future, all of it is moved and from is left with a zero span.
            long left = from.vipEnd - Math.max(now, from.vipBegin);
            if (left > 0) {
                if (!me.isVip()) {
                    me.vipBegin = now;
                    me.vipEnd = now;
                }
                me.vipEnd += left;
                from.vipEnd = Math.max(from.vipBegin, now);
            }
            // Set even when no VIP time was left to move, so each old account can be migrated only
            // once.
            from.moved = true;
            ex.ok(null);
        }
    }

    /**
     * The key may be a login token or a user id. Clearing every token ends all sessions of the
     * account, not only the caller's.
     */
    private synchronized void logout(Exchange ex) throws IOException {
        String key = ex.param("key");
        User u = byToken(key);
        if (u == null && !key.isEmpty()) {
            u = byId(key);
        }
        if (u == null) {
            ex.fail(1007, "用户不存在或已退出");
        } else {
            u.tokens.clear();
            ex.ok(null);
        }
    }

    /** Compares dotted versions number by number ("1.10" is after "1.9"); a missing part counts as 0. */
    static int compareVersions(String a, String b) {
        // Splitting on non-digits turns "1.10" into [1, 10] and "1.9" into [1, 9], so 10 against 9
        // puts "1.10" later. A leading "v" yields an empty first part, which counts as 0, and
        // "1.0" compares equal to "1".
        String[] x = a.split("\\D+");
        String[] y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) {
                return Long.compare(p, q);
            }
        }
        return 0;
    }

    private void upgradeCheck(Exchange ex) throws IOException {
        String version = ex.header("version");
        synchronized (upgrade) {
            // A missing version header counts as "", which is all zeros, so any offered version
            // above 0 is newer. An equal or later client version gets null data.
            boolean newer = compareVersions(version == null ? "" : version, upgrade.path("lastestVersion").asText()) < 0;
            // The lock keeps a test from changing upgrade halfway through the check. The deep copy
            // means the answer does not share that object.
            ex.ok(newer ? upgrade.deepCopy() : null);
        }
    }

    /**
     * Needs no login: an unknown or missing token is stored with a null userId, and absent fields
     * are stored as null. It answers with its own envelope of code, errorcode, error and null data
     * through ex.json, instead of through ex.ok.
     */
    private void feedback(Exchange ex) throws IOException {
        if (ex.param("content").trim().isEmpty()) {
            ex.fail(1011, "反馈内容不能为空");
            return;
        }
        Map<String, String> report = new LinkedHashMap<>();
        for (String name : new String[] {"contact", "content", "vid", "type", "source"}) {
            report.put(name, ex.params().get(name));
        }
        User u = byToken(ex.param("token"));
        report.put("userId", u == null ? null : u.userId);
        reports.add(report);
        ObjectNode root = StubServer.JSON.createObjectNode();
        root.put("code", 0);
        root.put("errorcode", 0);
        root.put("error", "");
        root.putNull("data");
        ex.json(root);
    }
}
