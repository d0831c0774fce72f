/*
 * Static helpers for OkHttp 3 that mirror the OkHttp 2 injector. They hand out IxnodorCall3
 * instances and unwrap them back to the real call. They read the trace and app-data headers,
 * measure the response body, end the TransactionState and dispatch it to MobileDispatcher. Two
 * things differ from OkHttp 2. A non-IO failure while reading the body is caught in place, so the
 * event is still recorded. A null byte array counts as zero bytes.
 */
package com.ixnodor.agent.app.mobile.okhttp3;

import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.mobile.g2.HttpUrlConnectionDelegate;
import com.ixnodor.agent.app.mobile.g2.TransactionState;
import com.ixnodor.agent.app.mobile.g2.TransactionStateUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Manually instrument OkHttp classes.
 */
public class Okhttp3Injector {

    public static Call newCall(OkHttpClient client, Request request) {
        return new IxnodorCall3(client, request);
    }

    /**
     * An IxnodorCall3 yields its inner call, and any other call, such as a plain RealCall, is
     * returned as it is.
     */
    public static Call getCall(Call call) {
        if (call instanceof IxnodorCall3) {
            return ((IxnodorCall3) call).getCall();
        } else {
            return call;
        }
    }

    public static Response inspectAndInstrumentResponse(TransactionState transactionState, Response response) throws IOException {
        long contentLength = 0;
        try {
            // The trace is read only when request headers were added. IXNODOR_TRACE is checked
            // first, then CLOUDWISETRACE when it is missing or empty. "true" maps to 1, and any
            // other non-empty value maps to 0.
            if (transactionState.isAddHeader) {
                String traceHeader = response.header("IXNODOR_TRACE");
                if (traceHeader == null || traceHeader.equals("")) {
                    traceHeader = response.header("CLOUDWISETRACE");
                    if (traceHeader != null && !traceHeader.equals("")) {
                        transactionState.setRequestTrace(traceHeader.equals("true") ? 1 : 0);
                    }
                } else {
                    transactionState.setRequestTrace(traceHeader.equals("true") ? 1 : 0);
                }
            }
            String ixnodorAppData = response.header("X-ixnodor-App-Data");
            // App data is stored only when the header is non-empty.
            if (ixnodorAppData != null && !"".equals(ixnodorAppData)) {
                transactionState.setAppData(ixnodorAppData);
            }
            //解析响应体，并重置responseBody
            try {
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    contentLength = responseBody.contentLength();
                    // An unknown (-1) or zero length makes the body's bytes be read fully to measure
                    // them. The body is then rebuilt from the same bytes and content type, because
                    // the original body can be read only once.
                    if (contentLength <= 0) {
                        MediaType contentType = response.body().contentType();
                        byte[] responseBytes = response.body().bytes();
                        // For example, a body of unknown length holding 2048 bytes leaves
                        // contentLength at 2048.
                        contentLength = responseBytes == null ? 0 : responseBytes.length;
                        ResponseBody body = ResponseBody.create(contentType, responseBytes);
                        response = response.newBuilder().body(body).build();
                    }
                }
            } catch (IOException e) {
                // The body could not be read: the call failed, as the caller would have found
                // reading it.
                okhttpError(transactionState, e);
                throw e;
            } catch (Exception e) {
                // Any other exception is caught here, so the event is still recorded with the
                // length known before the failure.
                e.printStackTrace();
            }
        } catch (IOException e) {
            // Read failures were already reported by okhttpError, so they go straight to the
            // caller.
            throw e;
        } catch (Exception e) {
            // Other failures skip end() and dispatch, and the response is returned as a copy.
            CLog.e("[IXNODOR]", "-------" + e.toString());
            return response.newBuilder().build();
        }


        try {
            // If the body read failed partway, contentLength may still be -1; it is then skipped
            // and bytesReceived keeps its earlier 0.
            if (contentLength >= 0) {
                transactionState.setBytesReceived(contentLength);
            }
            transactionState.setStatusCode(response.code());
            transactionState.end();
            // A dispatch error is only logged, so the caller still gets the response.
            MobileDispatcher.insertHttpEvent(transactionState);
        } catch (Exception e) {
            CLog.e("[IXNODOR]", "-------" + e.toString());
        }
        // The rebuilt copy carries the replacement body when the body was consumed above.
        return response.newBuilder().build();
    }

    public static HttpURLConnection open(OkUrlFactory factory, URL url) {
        // Only the connection is wrapped, and no transaction state is created here.
        return new HttpUrlConnectionDelegate(factory.open(url));
    }

    public static void okhttpError(TransactionState transactionState, Exception e) {
        // The exception sets the error code before end(), and the event is sent with the exception
        // attached. Any error inside this step is swallowed so the original failure stays visible.
        try {
            TransactionStateUtil.setErrorCodeFromException(transactionState, e);
            transactionState.end();
            MobileDispatcher.insertHttpEvent(transactionState, e);
        } catch (Exception ex) {

        }
    }
}
