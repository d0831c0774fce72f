/*
 * Holds what one API call needs: its context, a fixed URL, a GET or POST flag and an ordered
 * parameter map. Subclasses fix the URL and method in their constructors and fill in parameters
 * through addParam.
 */
package com.lanvezo.app.net;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The common request type that TaskExecutor.execute and RequestRunner.run send: a URL, GET unless a
 * subclass posts, and its parameters (query for GET, form for POST). The login's token and userId from
 * UserSession are added when the request is sent.
 */
public class ApiRequest {

    private final Context context;
    private final String url;
    private boolean post;
    /**
     * A LinkedHashMap keeps parameters in insertion order. Replacing a value keeps the name in its
     * first position.
     */
    private final Map<String, String> params = new LinkedHashMap<>();

    public ApiRequest(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    public void setTypeId(String typeId) {
        addParam("typeId", typeId);
    }

    /** Adds or replaces a parameter; a null value is left out. */
    protected void addParam(String name, String value) {
        if (value == null) {
            // Removing rather than skipping means a later null clears a value set earlier.
            params.remove(name);
        } else {
            params.put(name, value);
        }
    }

    protected void setPost(boolean post) {
        this.post = post;
    }

    public Context getContext() {
        return context;
    }

    public String getUrl() {
        return url;
    }

    public boolean isPost() {
        return post;
    }

    /**
     * The live map is returned, so a caller's changes to it alter this request.
     */
    public Map<String, String> getParams() {
        return params;
    }
}
