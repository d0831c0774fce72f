/*
 * Wraps the caller's OkHttp 2 callback so that each outcome passes through OkhttpInjector,
 * together with the shared TransactionState, before the caller sees it.
 */
package com.ixnodor.agent.app.mobile.okhttp;

import com.ixnodor.agent.app.mobile.g2.TransactionState;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/** Records the transaction of an enqueued OkHttp 2 call, then hands on to the caller's callback. */
public class IxnodorCallback implements Callback {

    private final Callback callback;
    private final TransactionState transactionState;

    public IxnodorCallback(Callback callback, TransactionState transactionState) {
        this.callback = callback;
        this.transactionState = transactionState;
    }

    @Override
    public void onFailure(Request request, IOException e) {
        // The injector gets the failure first, so it still sees it even if the caller's callback
        // throws.
        OkhttpInjector.okhttpError(transactionState, e);
        callback.onFailure(request, e);
    }

    @Override
    public void onResponse(Response response) throws IOException {
        Response instrumented;
        try {
            instrumented = OkhttpInjector.inspectAndInstrumentResponse(transactionState, response);
        } catch (IOException e) {
            // The body failed to arrive: the caller hears of it as a failed call (already recorded).
            callback.onFailure(response.request(), e);
            return;
        }
        // The caller receives the response returned by inspectAndInstrumentResponse, not the one
        // OkHttp delivered.
        callback.onResponse(instrumented);
    }
}
