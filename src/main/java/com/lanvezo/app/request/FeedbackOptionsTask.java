/*
 * A GET request to a fixed URL with no parameters of its own.
 */
package com.lanvezo.app.request;

import android.content.Context;

import com.lanvezo.app.net.ApiRequest;

/** The fault-report options offered to the viewer. */
public class FeedbackOptionsTask extends ApiRequest {

    public FeedbackOptionsTask(Context context) {
        super(context, "https://api.example/feedback/options");
    }
}
