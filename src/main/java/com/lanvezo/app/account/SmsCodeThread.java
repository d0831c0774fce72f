/*
 * Requests an SMS code on a background thread through TaskExecutor and reports to the handler as
 * LogoutThread does, with phone and type supplied after construction.
 */
package com.lanvezo.app.account;

import android.content.Context;
import android.os.Handler;

import com.lanvezo.app.bean.TaskResult;
import com.lanvezo.app.net.ApiRequest;
import com.lanvezo.app.task.TaskExecutor;

/**
 * Asks the server to send an SMS code to a phone: type "0" for registration, "1" for a password
 * reset or a phone binding. Posts what 1 when sent, what 2 with the error text otherwise; nothing
 * after cancel().
 */
public class SmsCodeThread extends Thread {

    private final Context context;
    private final Handler handler;
    private String phone;
    private String type;
    private volatile boolean cancelled;

    public SmsCodeThread(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Call this before start(): run reads these plain fields, and Thread.start makes writes made
     * before it visible to the new thread. If it is never called, both stay null when the request
     * is built.
     */
    public void setParams(String phone, String type) {
        this.phone = phone;
        this.type = type;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        TaskResult result = new TaskResult();
        // The request runs to completion even after cancel(); the flag is checked only once it
        // returns.
        String text = TaskExecutor.execute(context, new SmsCodeRequest(context, phone, type), result);
        if (cancelled || handler == null) {
            return;
        }
        // A text other than "ERROR" together with error code 0 counts as sent; any other
        // combination posts what 2 with the result's message.
        if (!"ERROR".equals(text) && result.getErrorCode() == 0) {
            handler.obtainMessage(1).sendToTarget();
        } else {
            handler.obtainMessage(2, result.getErrorMsg()).sendToTarget();
        }
    }

    private static class SmsCodeRequest extends ApiRequest {
        SmsCodeRequest(Context context, String phone, String type) {
            super(context, "https://api.example/user/sms_code");
            setPost(true);
            addParam("phone", phone);
            addParam("type", type);
        }
    }
}
