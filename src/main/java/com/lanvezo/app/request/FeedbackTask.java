/*
 * A POST request with two setParams overloads, told apart by argument count. Calling both puts all
 * five parameters into one request, and calling one again replaces its values.
 */
package com.lanvezo.app.request;

import android.content.Context;

import com.lanvezo.app.net.ApiRequest;

/** A feedback or problem report; a null value is not sent. */
public class FeedbackTask extends ApiRequest {

    public FeedbackTask(Context context) {
        super(context, "https://api.example/feedback");
        setPost(true);
    }

    public void setParams(String contact, String content) {
        addParam("contact", contact);
        addParam("content", content);
    }

    /** The video the report is about: its id, its kind and the stream URL played. */
    public void setParams(String vid, String type, String sourceUrl) {
        addParam("vid", vid);
        addParam("type", type);
        addParam("source", sourceUrl);
    }
}
