/*
 * Stand-in for ShareSDK's per-platform account store (sign-in, a plain stand-in):
 * holds the account a sign-in gave until it is removed.
 */
package cn.sharesdk.framework;

public class PlatformDb {

    private String userId;
    private String token;
    private String userName;

    synchronized void put(String userId, String token, String userName) {
        this.userId = userId;
        this.token = token;
        this.userName = userName;
    }

    public synchronized void removeAccount() {
        put(null, null, null);
    }

    public synchronized String getUserId() {
        return userId;
    }

    public synchronized String getToken() {
        return token;
    }

    public synchronized String getUserName() {
        return userName;
    }
}
