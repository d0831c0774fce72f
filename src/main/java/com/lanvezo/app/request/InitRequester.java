/*
 * Sends the init GET through HttpUtils.sendGet, and stores a body the caller passes back under one
 * SharedData key.
 */
package com.lanvezo.app.request;

import android.content.Context;

import com.lanvezo.app.bean.BestvHttpResponse;
import com.lanvezo.app.http.HttpUtils;
import com.lanvezo.app.util.HttpUtil;
import com.lanvezo.app.util.SharedData;

/** The start-up init data: market switch, activity page and start-up ad. */
public class InitRequester {

    public static final String INIT_URL = "https://api.example/video/init";

    private final Context context;

    public InitRequester(Context context) {
        this.context = context;
    }

    /** One GET; httpCode 0 means a body was received. */
    public BestvHttpResponse request() {
        // The address passes through HttpUtil.serverUrl before it reaches sendGet.
        return HttpUtils.sendGet(context, HttpUtil.serverUrl(INIT_URL));
    }

    /** Keeps the last good answer. */
    public void saveCache(String body) {
        // Each save overwrites the previous value under INIT_CACHE. Deciding which answer counts
        // as good is left to the caller.
        SharedData.getInstance().put("INIT_CACHE", body);
    }
}
