/*
 * A POST request to its public URL constant. setParams takes the password first and the card
 * number second, and sends them as card_pwd and card_no.
 */
package com.lanvezo.app.request;

import android.content.Context;

import com.lanvezo.app.net.ApiRequest;

/** Redeems a membership card by number and password; answer code 0 = redeemed. */
public class CardPwdExchangeRequest extends ApiRequest {

    public static final String URL = "https://api.example/vip/exchange/card";

    public CardPwdExchangeRequest(Context context) {
        super(context, URL);
        setPost(true);
    }

    public void setParams(String password, String cardNo) {
        addParam("card_pwd", password);
        addParam("card_no", cardNo);
    }
}
