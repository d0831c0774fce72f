/*
 * Immutable wrapper holding only the numeric code read from a response envelope.
 */
package com.lanvezo.app.bean;

/** The parsed envelope of an answer. */
public class BestvHttpResponseParsed {

    private final int code;

    public BestvHttpResponseParsed(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
