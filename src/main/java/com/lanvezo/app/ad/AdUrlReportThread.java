/*
 * Sends a GET to each tracker URL, one request at a time and in list order, on its own thread. A
 * request counts as failed only when HttpUtil.get returns null, and each failure is logged without
 * stopping the rest.
 */
package com.lanvezo.app.ad;

import com.lanvezo.app.util.HttpUtil;
import com.lanvezo.app.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Calls each ad tracker URL once; answers are ignored, failures logged. */
public class AdUrlReportThread extends Thread {

    private static final String TAG = "AdUrlReportThread";
    private final List<String> urls;
    private final Map<String, String> headers;

    public AdUrlReportThread(List<String> urls, Map<String, String> headers) {
        // The URLs are copied into a new list, so later changes by the caller do not affect run().
        // A null list gives a thread that sends nothing.
        this.urls = urls == null ? new ArrayList<String>() : new ArrayList<String>(urls);
        this.headers = headers;
    }

    @Override
    public void run() {
        for (String url : urls) {
            if (HttpUtil.get(url, headers) == null) {
                Logger.debug(TAG, "report failed: " + url);
            }
        }
    }
}
