/*
 * Stand-in for a ShareSDK platform (QQ, WeChat; sign-in, a plain stand-in). Its
 * client counts as installed. showUser answers on the main looper through the listener with action 8:
 * cancelled, unless a test gave an account (then it is stored in the db and onComplete gets its user
 * info) or a failure (onError). Test-only members: setClientValid(boolean), giveAccount(userId, token,
 * userName, userInfo) (null takes it back), failSignIn(Throwable).
 */
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class Platform {

    static final int ACTION_USER_INFOR = 8;

    private final String name;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;
    private boolean ssoDisabled;
    private volatile boolean clientValid = true;
    private volatile String[] account;
    private volatile HashMap<String, Object> accountInfo;
    private volatile Throwable failure;

    Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isClientValid() {
        return clientValid;
    }

    public boolean isAuthValid() {
        String token = db.getToken();
        return isValid() && token != null && !token.isEmpty();
    }

    public boolean isValid() {
        String userId = db.getUserId();
        return userId != null && !userId.isEmpty();
    }

    public void removeAccount(boolean removeCookie) {
        db.removeAccount();
    }

    public PlatformDb getDb() {
        return db;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /**
     * The flag is stored but never read in this stub; in ShareSDK, passing true turns off sign-in
     * through the installed client and uses web authorization instead.
     */
    public void SSOSetting(boolean disabled) {
        ssoDisabled = disabled;
    }

    /** The sign-in: asks for the account and its user info. */
    public void showUser(String account) {
        final PlatformActionListener l = listener;
        // No sign-in screen or network call happens here; the answer is only posted to the main
        // looper, whereas ShareSDK first runs the platform's authorization.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String[] given = Platform.this.account;
                if (l == null) {
                    return;
                }
                if (failure != null) {
                    l.onError(Platform.this, ACTION_USER_INFOR, failure);
                } else if (given != null) {
                    db.put(given[0], given[1], given[2]);
                    HashMap<String, Object> info = new HashMap<String, Object>();
                    if (accountInfo != null) {
                        info.putAll(accountInfo);
                    }
                    l.onComplete(Platform.this, ACTION_USER_INFOR, info);
                } else {
                    l.onCancel(Platform.this, ACTION_USER_INFOR);
                }
            }
        });
    }

    /** Tests only. */
    public void setClientValid(boolean valid) {
        clientValid = valid;
    }

    /** Tests only: the account the next sign-ins give; a null userId takes it back. */
    public void giveAccount(String userId, String token, String userName, HashMap<String, Object> userInfo) {
        accountInfo = userInfo;
        account = userId == null ? null : new String[]{userId, token, userName};
    }

    /** Tests only: the error the next sign-ins answer; null takes it back. */
    public void failSignIn(Throwable t) {
        failure = t;
    }
}
