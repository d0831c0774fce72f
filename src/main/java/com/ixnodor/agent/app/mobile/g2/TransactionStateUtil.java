/*
 * Maps the exception that ended a transaction to one of the negative codes below and stores it on
 * the transaction through setErrorCode.
 */
package com.ixnodor.agent.app.mobile.g2;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

public class TransactionStateUtil {

    public static final int UNKNOWN_HOST = -1003;
    public static final int CONNECT_FAILED = -1004;
    public static final int TIMED_OUT = -1001;
    public static final int SSL_FAILED = -1200;
    public static final int IO_FAILED = -1005;
    public static final int UNKNOWN = -1;

    /** Sets a fixed error code for the cause of a failed transaction. */
    public static void setErrorCodeFromException(TransactionState transactionState, Exception e) {
        int code;
        if (e instanceof UnknownHostException) {
            code = UNKNOWN_HOST;
        } else if (e instanceof SocketTimeoutException) {
            code = TIMED_OUT;
        } else if (e instanceof ConnectException) {
            code = CONNECT_FAILED;
        } else if (e instanceof SSLException) {
            code = SSL_FAILED;
        } else if (e instanceof IOException) {
            code = IO_FAILED;
        } else {
            code = UNKNOWN;
        }
        transactionState.setErrorCode(code);
    }
}
