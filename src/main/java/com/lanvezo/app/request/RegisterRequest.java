/*
 * Builds the POST that registers an account; setParams sends phone, password and the SMS code
 * under the form names phone, password and code.
 */
package com.lanvezo.app.request;

import android.content.Context;

import com.lanvezo.app.net.ApiRequest;

/** Creates an account with the SMS code sent for registration. */
public class RegisterRequest extends ApiRequest {

    public RegisterRequest(Context context) {
        super(context, "https://api.example/user/register");
        setPost(true);
    }

    public void setParams(String phone, String pwd, String verifyCode) {
        addParam("phone", phone);
        addParam("password", pwd);
        addParam("code", verifyCode);
    }
}
