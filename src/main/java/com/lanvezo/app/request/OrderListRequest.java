/*
 * Builds the GET request for one page of orders; TaskExecutor puts next_json and, when set, the
 * login's token and userId into the query string.
 */
package com.lanvezo.app.request;

import android.content.Context;

import com.lanvezo.app.net.ApiRequest;

/** One page of the user's orders; answer data = {next_json, list}. */
public class OrderListRequest extends ApiRequest {

    public static final String URL = "https://api.example/vip/order/list";

    public OrderListRequest(Context context) {
        super(context, URL);
    }

    /** The last answer's next_json; null asks for the first page. */
    public void setNextJson(String nextJson) {
        addParam("next_json", nextJson);
    }
}
