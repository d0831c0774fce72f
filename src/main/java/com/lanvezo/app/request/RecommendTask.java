/*
 * Builds a GET for programmes recommended beside one vid, which TaskExecutor puts in the query
 * string after a ? separator.
 */
package com.lanvezo.app.request;

import android.content.Context;

import com.lanvezo.app.net.ApiRequest;

/** Programmes recommended beside one. */
public class RecommendTask extends ApiRequest {

    public RecommendTask(Context context) {
        super(context, "https://api.example/video/recommend");
    }

    public void setVid(String vid) {
        addParam("vid", vid);
    }
}
