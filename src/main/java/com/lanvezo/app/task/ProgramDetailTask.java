package com.lanvezo.app.task;

import android.content.Context;

import com.lanvezo.app.net.ApiRequest;

/** A live channel's detail: its stream, name and three days of schedule. */
public class ProgramDetailTask extends ApiRequest {

    public ProgramDetailTask(Context context) {
        super(context, "https://api.example/video/tv_detail?app=android");
    }

    public void setProgramId(String tid) {
        addParam("tid", tid);
    }
}
