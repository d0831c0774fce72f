/*
 * Builds a GET search on a host apart from the other requests; setParams sends the page as decimal
 * text, so page 2 goes out as page=2.
 */
package com.lanvezo.app.request;

import android.content.Context;

import com.lanvezo.app.net.ApiRequest;

/** One page (1-based) of the programmes matching a keyword. */
public class SearchRequest extends ApiRequest {

    public SearchRequest(Context context) {
        super(context, "https://api.video.example/search/index/search");
    }

    public void setParams(String keyword, int page) {
        addParam("keyword", keyword);
        addParam("page", String.valueOf(page));
    }
}
