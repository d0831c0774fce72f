/*
 * A POST request whose two parameters, account and checkType, are set by setParams. A null
 * argument leaves that parameter out.
 */
package com.lanvezo.app.request;

import android.content.Context;

import com.lanvezo.app.net.ApiRequest;

/** Asks for the notice to show after a registration (checkType "1") or login ("2"). */
public class AccountRequest extends ApiRequest {

    public AccountRequest(Context context) {
        super(context, "https://api.example/user/account_check");
        setPost(true);
    }

    public void setParams(String account, String checkType) {
        addParam("account", account);
        addParam("checkType", checkType);
    }
}
