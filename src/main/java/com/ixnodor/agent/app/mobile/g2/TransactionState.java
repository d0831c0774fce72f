/*
 * Holds the measurements of one HTTP call as public fields, filled through plain setters by
 * whatever code instruments the call. end() stamps the finish time from IxnodorTimer, and toString
 * renders the whole record on one line. Nothing here sets startTime, startTimeMilli or the request
 * info, so they keep their defaults of 0 and null until a caller assigns them.
 */
package com.ixnodor.agent.app.mobile.g2;

import com.ixnodor.agent.app.util.IxnodorTimer;

/** One HTTP transaction as the agent records it. */
public class TransactionState {

    public boolean isAddHeader;
    public String IXNODOR_REQUEST_INFO;
    public long startTimeMilli;
    public long startTime;
    public long endTime;
    public String url;
    public String httpMethod;
    public long bytesSent;
    public long bytesReceived;
    public int statusCode;
    public int errorCode;
    public int requestTrace;
    public String appData;
    /** The text of the exception the transaction failed with, null when it did not fail. */
    public String exception;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public void setBytesSent(long bytesSent) {
        this.bytesSent = bytesSent;
    }

    public void setBytesReceived(long bytesReceived) {
        this.bytesReceived = bytesReceived;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setRequestTrace(int requestTrace) {
        this.requestTrace = requestTrace;
    }

    public void setAppData(String appData) {
        this.appData = appData;
    }

    /**
     * Reads the clock at the moment of the call, so it belongs after the response or failure is
     * known; a second call overwrites the first stamp.
     */
    public void end() {
        endTime = IxnodorTimer.getIxnodorTimeMilli();
    }

    @Override
    public String toString() {
        return httpMethod + " " + url + " status=" + statusCode + " sent=" + bytesSent + " received=" + bytesReceived
                + " start=" + startTime + " end=" + endTime + " error=" + errorCode
                + (exception != null ? " " + exception : "") + " id=" + IXNODOR_REQUEST_INFO;
    }
}
