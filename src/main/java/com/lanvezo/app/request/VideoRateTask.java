/*
 * Builds a GET for one episode's play and download rates; setParams takes vid before fdnCode, the
 * reverse of the order in which it adds them.
 */
package com.lanvezo.app.request;

import android.content.Context;

import com.lanvezo.app.net.ApiRequest;

/** The play and download rates of one episode, by its fdn code. */
public class VideoRateTask extends ApiRequest {

    public VideoRateTask(Context context) {
        super(context, "https://api.example/video/video_rate");
    }

    public void setParams(String vid, String fdnCode) {
        addParam("fdn_code", fdnCode);
        addParam("vid", vid);
    }
}
