/*
 * A GET request to a fixed URL with no parameters of its own.
 */
package com.lanvezo.app.request;

import android.content.Context;

import com.lanvezo.app.net.ApiRequest;

/** The home page: banners, blocks and news. */
public class HomeTaskRequest extends ApiRequest {

    public HomeTaskRequest(Context context) {
        super(context, "https://api.example/video/home");
    }
}
