/*
 * Builds a GET for the VIP package list with no parameters of its own; TaskExecutor adds only the
 * login's token and userId when they are set.
 */
package com.lanvezo.app.request;

import android.content.Context;

import com.lanvezo.app.net.ApiRequest;

/** The VIP package list: answer data = [{product_id, product_name, price, init_price}]. */
public class VipPackageRequest extends ApiRequest {

    public static final String URL = "https://api.example/vip/packages";

    public VipPackageRequest(Context context) {
        super(context, URL);
    }
}
