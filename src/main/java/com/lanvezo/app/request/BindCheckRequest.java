/*
 * A POST request that carries the account type as type, the user information JSON as userinfo, and
 * the token. Each is dropped when null.
 */
package com.lanvezo.app.request;

import android.content.Context;

import com.lanvezo.app.net.ApiRequest;

/** Signs a QQ or WeChat account in, creating its account on first use. */
public class BindCheckRequest extends ApiRequest {

    public BindCheckRequest(Context context) {
        super(context, "https://api.example/user/bind_check");
        setPost(true);
    }

    /** token comes URL-encoded from the caller and is sent as given. */
    public void setParams(String accountType, String userInfoJson, String token) {
        addParam("type", accountType);
        addParam("userinfo", userInfoJson);
        addParam("token", token);
    }
}
