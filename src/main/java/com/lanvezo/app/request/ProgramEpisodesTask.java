/*
 * Builds a GET for a series' episode list by vid; the URL's existing query makes TaskExecutor
 * append its parameters after &.
 */
package com.lanvezo.app.request;

import android.content.Context;

import com.lanvezo.app.net.ApiRequest;

/** A series' episodes: number and fdn code of each. */
public class ProgramEpisodesTask extends ApiRequest {

    public ProgramEpisodesTask(Context context) {
        super(context, "https://api.example/video/program_episodes?app=android");
    }

    public void setVid(String vid) {
        addParam("vid", vid);
    }
}
