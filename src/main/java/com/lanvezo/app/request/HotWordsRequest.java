/*
 * A GET request to a fixed URL with no parameters of its own.
 */
package com.lanvezo.app.request;

import android.content.Context;

import com.lanvezo.app.net.ApiRequest;

/** The search hot words: data = [word], with the search ad in ad_mplus. */
public class HotWordsRequest extends ApiRequest {

    public HotWordsRequest(Context context) {
        super(context, "https://api.example/search/hot_words");
    }
}
