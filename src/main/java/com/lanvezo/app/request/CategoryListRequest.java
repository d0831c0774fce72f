/*
 * A GET request to a fixed URL, with no parameters unless a caller adds a typeId.
 */
package com.lanvezo.app.request;

import android.content.Context;

import com.lanvezo.app.net.ApiRequest;

/** The category list: data = [{name, cid, icon, level, nickname}]. */
public class CategoryListRequest extends ApiRequest {

    public CategoryListRequest(Context context) {
        super(context, "https://videoapi.example/video/category_list");
    }
}
