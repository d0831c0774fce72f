/*
 * Static helpers that route OkHttp 2 traffic through IxnodorCall and complete its
 * TransactionState. newCall returns the instrumented call in place of the client's own.
 * inspectAndInstrumentResponse reads the trace and app-data headers and measures the response
 * body. It then ends the transaction and sends it to MobileDispatcher. okhttpError records a
 * failure in the same way, with the exception attached. open only wraps a connection from
 * OkUrlFactory in HttpUrlConnectionDelegate.
 */
package com.ixnodor.agent.app.mobile.okhttp;

import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.mobile.g2.HttpUrlConnectionDelegate;
import com.ixnodor.agent.app.mobile.g2.TransactionState;
import com.ixnodor.agent.app.mobile.g2.TransactionStateUtil;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class OkhttpInjector {

    public static Call newCall(OkHttpClient client, Request request) {
        return new IxnodorCall(client, request);
    }

    public static Response inspectAndInstrumentResponse(TransactionState transactionState, Response response) throws IOException {
        long contentLength = 0;
        try {
            // Trace headers are read only when request headers were added. IXNODOR_TRACE wins;
            // CLOUDWISETRACE is used only when the first is missing or empty. The value "true"
            // gives 1, and any other non-empty value gives 0. When both are absent, the trace
            // stays unset.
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
            // App data is copied only when the header is present and non-empty.
            String ixnodorAppData = response.header("X-ixnodor-App-Data");
            if (ixnodorAppData != null && !"".equals(ixnodorAppData)) {
                transactionState.setAppData(ixnodorAppData);
            }
            //解析响应体，并重置responseBody
            try {
                if (response.body() != null) {
                    // A length of 0 also takes the read path below; for example, an unknown length
                    // with 512 bytes in the body yields contentLength 512.
                    contentLength = response.body().contentLength();
                    // OkHttp reports -1 when the length is unknown. In that case the body's bytes are
                    // read fully to measure them, and a fresh body of the same bytes and content
                    // type replaces the consumed one so the caller can still read it.
                    if (contentLength <= 0) {
                        MediaType contentType = response.body().contentType();
                        byte[] responseBytes = response.body().bytes();
                        contentLength = responseBytes.length;
                        ResponseBody body = ResponseBody.create(contentType, responseBytes);
                        response = response.newBuilder().body(body).build();
                    }
                }
            } catch (IOException e) {
                // The body could not be read: the call failed, as the caller would have found
                // reading it.
                okhttpError(transactionState, e);
                throw e;
            }
        } catch (IOException e) {
            // A read failure was already recorded by okhttpError, so it is rethrown past the
            // generic handler below.
            throw e;
        } catch (Exception e) {
            // Any other failure during inspection is logged, and the response is returned without
            // ending or dispatching the transaction.
            CLog.e("[IXNODOR]", "-------" + e.toString());
            return response.newBuilder().build();
        }

        try {
            // A negative length is skipped, so bytesReceived keeps the 0 set when the request was
            // rewritten.
            if (contentLength >= 0) {
                transactionState.setBytesReceived(contentLength);
            }
            // The status is recorded before end(), and the event is dispatched only after end(). A
            // failure here is only logged, and the response is still returned.
            transactionState.setStatusCode(response.code());
            transactionState.end();
            MobileDispatcher.insertHttpEvent(transactionState);
        } catch (Exception e) {
            CLog.e("[IXNODOR]", "-------" + e.toString());
        }

        // The copy carries the replacement body whenever the body was read above.
        return response.newBuilder().build();
    }

    public static HttpURLConnection open(OkUrlFactory factory, URL url) {
        // No transaction state is created here; any measuring is left to the delegate.
        return new HttpUrlConnectionDelegate(factory.open(url));
    }

    /**
     * The error code is derived from the exception before the state is ended and dispatched with
     * that exception.
     */
    public static void okhttpError(TransactionState transactionState, Exception e) {
        // Errors raised while recording are swallowed, so reporting never replaces the failure the
        // caller sees.
        try {
            TransactionStateUtil.setErrorCodeFromException(transactionState, e);
            transactionState.end();
            MobileDispatcher.insertHttpEvent(transactionState, e);
        } catch (Exception ex) {

        }
    }
}
