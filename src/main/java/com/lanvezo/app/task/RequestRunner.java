/*
 * Runs a request synchronously through TaskExecutor.execute and reduces the outcome to one of two
 * strings.
 */
package com.lanvezo.app.task;

import android.content.Context;

import com.lanvezo.app.bean.TaskResult;
import com.lanvezo.app.net.ApiRequest;

/**
 * Runs a request like TaskExecutor.execute and sums it up: "SUCCESS" for code 0 (the answer's data
 * is in the result), "ERROR" otherwise (the error text is in the result). The app renews no login
 * token, so "REFRESHED" and "REFRESH_ERROR" are never returned.
 */
public class RequestRunner {

    public static String run(Context context, ApiRequest request, TaskResult result) {
        // A throwaway TaskResult stands in when none is given, because the answer's code can only
        // be read from a filled result.
        TaskResult target = result != null ? result : new TaskResult();
        String text = TaskExecutor.execute(context, request, target);
        // A network failure, a non-JSON body (code -1) and an answer like {"code":3} all give
        // ERROR.
        if ("ERROR".equals(text) || target.getErrorCode() != 0) {
            return "ERROR";
        }
        return "SUCCESS";
    }
}
