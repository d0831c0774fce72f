/*
 * A GET request to a fixed URL that always carries app=android.
 */
package com.lanvezo.app.request;

import android.content.Context;

import com.lanvezo.app.net.ApiRequest;

/** The live categories, one page of the live tab each. */
public class CategoryRequest extends ApiRequest {

    public CategoryRequest(Context context) {
        super(context, "https://videoapi.example/video/tv_category");
        addParam("app", "android");
    }
}
