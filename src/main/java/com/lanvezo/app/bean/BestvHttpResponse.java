/*
 * Mutable holder that an HTTP helper fills with a status code, an error text and the raw response
 * body.
 */
package com.lanvezo.app.bean;

/** The outcome of one HttpUtils call; httpCode 0 is success, -1 not set. */
public class BestvHttpResponse {

    private int httpCode = -1;
    /**
     * Has a setter but no getter in this class.
     */
    private String httpError;
    private String httpResponseResult;

    public int getHttpCode() {
        return httpCode;
    }

    public void setHttpCode(int httpCode) {
        this.httpCode = httpCode;
    }

    public void setHttpError(String httpError) {
        this.httpError = httpError;
    }

    public String getHttpResponseResult() {
        return httpResponseResult;
    }

    public void setHttpResponseResult(String httpResponseResult) {
        this.httpResponseResult = httpResponseResult;
    }
}
