/*
 * A GET request for the live channel list. It always sends app=android and, once setTabId is
 * called, the category as cid, so 7 is sent as "7".
 */
package com.lanvezo.app.protocol;

import android.content.Context;

import com.lanvezo.app.net.ApiRequest;

/** The TV channels of one live category. */
public class TvListProtocol extends ApiRequest {

    public TvListProtocol(Context context) {
        super(context, "https://videoapi.example/video/tv_list");
        addParam("app", "android");
    }

    public void setTabId(int tabId) {
        addParam("cid", String.valueOf(tabId));
    }
}
