/*
 * Part of the stand-in server (see StubServer): user accounts with SMS codes, login, profile, passwords,
 * upgrade info and feedback. The accounts live in memory, seeded from stubs/server/data/accounts.json.
 */
package com.lanvezo.stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AccountApi {

    /** One account. VIP time is [vipBegin, vipEnd) in epoch ms; equal values = never a subscriber. */
    public static class User {
        public String userId;
        public String cellphone = "";
        public String password = "";
        public String nickname = "";
        public String avatar = "";
        public int sex;
        public String birthday = "";
        public String activityFlag = "";
        public long vipBegin;
        public long vipEnd;
        public boolean moved;
        public final List<String> tokens = new ArrayList<>();

        public boolean isVip() {
            long now = System.currentTimeMillis();
            return vipBegin <= now && now < vipEnd;
        }
    }

    private final List<User> users = new ArrayList<>();
    private int nextId = 10001;

    public AccountApi(StubServer server) {
    }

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

    public synchronized User byId(String userId) {
        for (User u : users) {
            if (u.userId.equals(userId)) {
                return u;
            }
        }
        return null;
    }

    public synchronized User byPhone(String phone) {
        for (User u : users) {
            if (!phone.isEmpty() && u.cellphone.equals(phone)) {
                return u;
            }
        }
        return null;
    }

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
        String token = UUID.randomUUID().toString().replace("-", "");
        u.tokens.add(token);
        return token;
    }
}
