/*
 * Counterpart of IxnodorCallback for OkHttp 3: each outcome goes to Okhttp3Injector with the
 * shared TransactionState and then to the wrapped callback, with the same Call passed along.
 */
package com.ixnodor.agent.app.mobile.okhttp3;

import com.ixnodor.agent.app.mobile.g2.TransactionState;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/** Records the transaction of an enqueued OkHttp 3 call, then hands on to the caller's callback. */
public class IxnodorCallback3 implements Callback {

    private final Callback callback;
    private final TransactionState transactionState;

    public IxnodorCallback3(Callback callback, TransactionState transactionState) {
        this.callback = callback;
        this.transactionState = transactionState;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Recording comes before delegation, so it still happens if the wrapped onFailure throws.
        Okhttp3Injector.okhttpError(transactionState, e);
        callback.onFailure(call, e);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        Response instrumented;
        try {
            instrumented = Okhttp3Injector.inspectAndInstrumentResponse(transactionState, response);
        } catch (IOException e) {
            // The body failed to arrive: the caller hears of it as a failed call (already recorded).
            callback.onFailure(call, e);
            return;
        }
        // Hands on the response returned by inspectAndInstrumentResponse rather than the one
        // OkHttp delivered.
        callback.onResponse(call, instrumented);
    }
}
