/*
 * Builds the POST that creates an order; setParams adds product_id and pay_type as form fields,
 * and TaskExecutor adds the login's token and userId when they are set.
 */
package com.lanvezo.app.request;

import android.content.Context;

import com.lanvezo.app.net.ApiRequest;

/** Creates an unpaid order for the logged-in user; the answer's data is the pay data of the type. */
public class PayOrderRequest extends ApiRequest {

    public static final String URL = "https://api.example/vip/order/create";

    public PayOrderRequest(Context context) {
        super(context, URL);
        setPost(true);
    }

    /** payTypeId: "1" Alipay, "2" WeChat Pay. */
    public void setParams(String productId, String payTypeId) {
        addParam("product_id", productId);
        addParam("pay_type", payTypeId);
    }
}
