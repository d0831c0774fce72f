/*
 * A POST request. setParams sends pwd under the name password and verifyCode under the name code,
 * alongside phone; a null argument is left out.
 */
package com.lanvezo.app.request;

import android.content.Context;

import com.lanvezo.app.net.ApiRequest;

/**
 * Binds a phone and password to the logged-in account, or, when no login token is stored, sets a
 * new password for the account registered with that phone.
 */
public class BindMobileRequest extends ApiRequest {

    public BindMobileRequest(Context context) {
        super(context, "https://api.example/user/bind_mobile");
        setPost(true);
    }

    public void setParams(String phone, String pwd, String verifyCode) {
        addParam("phone", phone);
        addParam("password", pwd);
        addParam("code", verifyCode);
    }
}
