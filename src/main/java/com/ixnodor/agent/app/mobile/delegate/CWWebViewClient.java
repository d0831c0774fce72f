/*
 * Turns WebViewClient callbacks into MobileDispatcher web view events. onPageStarted saves a start
 * time that onPageFinished uses to report how long the page took.
 */
package com.ixnodor.agent.app.mobile.delegate;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.util.IxnodorTimer;

/** A WebViewClient that records page starts, finishes (with the load time) and errors. */
public class CWWebViewClient extends WebViewClient {

    /**
     * Zero until the first page starts; each start overwrites it.
     */
    private long pageStart;

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        pageStart = IxnodorTimer.getIxnodorTimeMilli();
        MobileDispatcher.insertWebViewEvent("pageStarted", url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Zero when no start has been seen; a start at 1000 and a finish at 1250 give
        // "pageFinished 250ms".
        long time = pageStart == 0 ? 0 : IxnodorTimer.getIxnodorTimeMilli() - pageStart;
        MobileDispatcher.insertWebViewEvent("pageFinished " + time + "ms", url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The error code and description go into the event text, with the failing URL as its
        // address.
        MobileDispatcher.insertWebViewEvent("error " + errorCode + " " + description, failingUrl);
    }
}
