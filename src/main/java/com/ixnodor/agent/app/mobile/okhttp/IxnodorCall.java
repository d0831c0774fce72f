/*
 * Wraps an OkHttp 2 call so each request is timed and reported as an HTTP event. The constructor
 * first rewrites the request through reinit. That fills a per-call TransactionState with the URL,
 * method and request body size. When the server config accepts the URL, it also adds two headers
 * carrying the request id. The inner call is then built from that rewritten request. execute and
 * enqueue both stamp the start time on the shared state. execute hands the response, or the
 * IOException, to OkhttpInjector, and enqueue passes the same state to IxnodorCallback.
 */
package com.ixnodor.agent.app.mobile.okhttp;

import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.mobile.g2.HttpInjector;
import com.ixnodor.agent.app.mobile.g2.TransactionState;
import com.ixnodor.agent.app.util.IxnodorTimer;
import com.ixnodor.agent.app.util.StringUtil;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class IxnodorCall extends Call {

    private OkHttpClient client;
    private Request request;
    /**
     * The call that actually performs the network request; it is built from the rewritten request,
     * so it carries any added headers.
     */
    private Call impl;
    // 初始化事务实体类
    private TransactionState transactionState = new TransactionState();
    private String reqId = "";

    protected IxnodorCall(OkHttpClient client, Request originalRequest) {
        super(client, originalRequest);
        this.client = client;
        // Field initializers run after super(), so transactionState already exists here; reinit
        // must run before newCall so the inner call sees the added headers.
        this.request = reinit(originalRequest);
        impl = client.newCall(this.request);
    }

    private Request reinit(Request request) {
        if (request != null) {
            com.squareup.okhttp.Request.Builder builder = request.newBuilder();
            // An id is taken for every request, even when no header is added, and is still stored
            // in the state below.
            reqId = HttpInjector.getIxnodorHeader(transactionState);
            // Headers are added only when a server config is loaded and StringUtil.isAddHeader
            // accepts the URL; isAddHeader later decides whether trace headers are read from the
            // response.
            if (MobileDispatcher.mServerConfig != null
                    && StringUtil.isAddHeader(MobileDispatcher.mServerConfig.isAddHttpHeader, request.urlString(), MobileDispatcher.mServerConfig.httpDomainMap)) {
                builder.addHeader("IXNODOR_REQUEST_INFO", reqId);
                builder.addHeader("CLOUDWISEREQUESTINFO", reqId);
                transactionState.isAddHeader = true;
            }


            // A failure while collecting attributes is only logged, so the request is still
            // rebuilt and sent.
            try {
                // 属性收集
                transactionState.IXNODOR_REQUEST_INFO = reqId;

                String url = request.urlString();
                transactionState.setUrl(url != null ? url : "");

                String method = request.method();
                transactionState.setHttpMethod(method != null ? method : "");

                transactionState.setBytesSent(0L);
                transactionState.setBytesReceived(0L);

                long requestSize = 0;
                try {
                    // OkHttp reports -1 for a body of unknown length, and that value is stored as
                    // bytesSent unchanged.
                    requestSize = request.body() == null ? 0 : request.body().contentLength();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                transactionState.setBytesSent(requestSize);

            } catch (Exception e) {
                CLog.e("[IXNODOR]", "reinit--------Error : " + e.toString());
            }

            // A null request skips all of this and is returned as null.
            request = builder.build();
        }

        return request;
    }

    @Override
    public void enqueue(Callback responseCallback) {
        // The start time is taken when the call is queued, not when the dispatcher starts it.
        transactionState.startTimeMilli = IxnodorTimer.getIxnodorTimeMilli();
        transactionState.startTime = transactionState.startTimeMilli;
        impl.enqueue(new IxnodorCallback(responseCallback, transactionState));
    }

    @Override
    public Response execute() throws IOException {
        Response response = null;
        transactionState.startTimeMilli = IxnodorTimer.getIxnodorTimeMilli();
        transactionState.startTime = transactionState.startTimeMilli;
        try {
            response = impl.execute();
        } catch (IOException exception) {
            try {
                if (null != response) {
                    transactionState.setErrorCode(response.code());
                }
                OkhttpInjector.okhttpError(transactionState, exception);
            } catch (Exception ignored) {
            }
            // The failure is recorded first and then rethrown, so the caller sees the same
            // exception.
            throw exception;
        }
        // The returned response may be a rebuilt copy whose body was replaced after being read for
        // measurement.
        return OkhttpInjector.inspectAndInstrumentResponse(transactionState, response);
    }

}
