/*
 * Builds a GET with no parameters of its own; the version header that TaskExecutor always sends
 * carries the installed version.
 */
package com.lanvezo.app.request;

import android.content.Context;

import com.lanvezo.app.net.ApiRequest;

/** The upgrade check; the server compares the version header with its latest. */
public class UpgradeRequest extends ApiRequest {

    public UpgradeRequest(Context context) {
        super(context, "https://api.example/upgrade/check");
    }
}
