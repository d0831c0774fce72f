/*
 * Builds a GET for one programme's detail; the URL already carries ?app=android, so TaskExecutor
 * joins vid onto it with & instead of ?.
 */
package com.lanvezo.app.request;

import android.content.Context;

import com.lanvezo.app.net.ApiRequest;

/** A programme's detail: title, description, kind, length, the film's fdn code and its ads. */
public class ProgramDetailRequest extends ApiRequest {

    public ProgramDetailRequest(Context context) {
        super(context, "https://api.example/video/program_detail?app=android");
    }

    public void setVid(String vid) {
        addParam("vid", vid);
    }
}
