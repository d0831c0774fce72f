/*
 * Runs one logout request on its own thread through TaskExecutor and reports the outcome to the
 * handler as a message.
 */
package com.lanvezo.app.account;

import android.content.Context;
import android.os.Handler;

import com.lanvezo.app.bean.TaskResult;
import com.lanvezo.app.net.ApiRequest;
import com.lanvezo.app.task.TaskExecutor;

/**
 * Signs an account off on the server; the key is one of its login tokens or its user id. Posts
 * what 1 on success, what 2 with the error text on failure; nothing without a handler or after
 * cancel().
 */
public class LogoutThread extends Thread {

    private final Context context;
    private final String key;
    private final Handler handler;
    /**
     * Volatile because cancel() is called from another thread while run() reads the flag.
     */
    private volatile boolean cancelled;

    public LogoutThread(Context context, String key, Handler handler) {
        this.context = context;
        this.key = key;
        this.handler = handler;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        TaskResult result = new TaskResult();
        // Blocks this thread until the request finishes; cancel() does not stop the request and
        // only suppresses the message afterwards.
        String text = TaskExecutor.execute(context, new LogoutRequest(context, key), result);
        if (cancelled || handler == null) {
            return;
        }
        // Success needs both a returned text other than "ERROR" and error code 0 in the result; if
        // either fails, what 2 is sent.
        if (!"ERROR".equals(text) && result.getErrorCode() == 0) {
            handler.obtainMessage(1).sendToTarget();
        } else {
            handler.obtainMessage(2, result.getErrorMsg()).sendToTarget();
        }
    }

    private static class LogoutRequest extends ApiRequest {
        LogoutRequest(Context context, String key) {
            super(context, "https://api.example/user/logout");
            setPost(true);
            addParam("key", key);
        }
    }
}
