/*
 * A POST request to the public URL constant with one parameter, code. A null code sends no
 * parameters at all.
 */
package com.lanvezo.app.request;

import android.content.Context;

import com.lanvezo.app.net.ApiRequest;

/** Redeems a membership exchange code; answer code 0 = redeemed. */
public class CardCodeExchangeRequest extends ApiRequest {

    public static final String URL = "https://api.example/vip/exchange/code";

    public CardCodeExchangeRequest(Context context) {
        super(context, URL);
        setPost(true);
    }

    public void setParams(String code) {
        addParam("code", code);
    }
}
