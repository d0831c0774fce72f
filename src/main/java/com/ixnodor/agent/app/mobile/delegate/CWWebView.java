/*
 * Reports each loadUrl call, with or without extra headers, to MobileDispatcher as a "loadUrl" web
 * view event, then loads the page as WebView does.
 */
package com.ixnodor.agent.app.mobile.delegate;

import android.content.Context;
import android.webkit.WebView;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.util.Map;

/** A WebView whose page loads the agent records. */
public class CWWebView extends WebView {

    public CWWebView(Context context) {
        super(context);
    }

    @Override
    public void loadUrl(String url) {
        // Logged before the load begins, so it comes ahead of the load's own callbacks.
        MobileDispatcher.insertWebViewEvent("loadUrl", url);
        super.loadUrl(url);
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        MobileDispatcher.insertWebViewEvent("loadUrl", url);
        super.loadUrl(url, additionalHttpHeaders);
    }
}
