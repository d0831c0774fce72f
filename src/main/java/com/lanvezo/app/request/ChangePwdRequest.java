/*
 * A POST request. setParams sends the old and new passwords as oldPassword and newPassword.
 */
package com.lanvezo.app.request;

import android.content.Context;

import com.lanvezo.app.net.ApiRequest;

/** Changes the logged-in account's password. */
public class ChangePwdRequest extends ApiRequest {

    public ChangePwdRequest(Context context) {
        super(context, "https://api.example/user/change_pwd");
        setPost(true);
    }

    public void setParams(String oldPwd, String newPwd) {
        addParam("oldPassword", oldPwd);
        addParam("newPassword", newPwd);
    }
}
