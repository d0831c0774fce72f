/*
 * Builds the POST login request; setCredentials adds phone and password as form fields, which
 * TaskExecutor encodes into the request body.
 */
package com.lanvezo.app.request;

import android.content.Context;

import com.lanvezo.app.net.ApiRequest;

/** Phone and password login. */
public class LoginRequest extends ApiRequest {

    public LoginRequest(Context context) {
        super(context, "https://api.example/user/login");
        setPost(true);
    }

    public void setCredentials(String phone, String password) {
        addParam("phone", phone);
        addParam("password", password);
    }
}
