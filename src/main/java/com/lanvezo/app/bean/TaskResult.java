/*
 * Mutable result holder for one task: an int code, an error text and an untyped data object.
 */
package com.lanvezo.app.bean;

/** What TaskExecutor.execute read from an answer: its code, error text and data node. */
public class TaskResult {

    private int errorCode;
    private String errorMsg;
    /**
     * Typed as Object, so callers must cast it to the node type they expect.
     */
    private Object data;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
