/*
 * The OkHttp 3 counterpart implements Call by delegating to an inner call built from a rewritten
 * request. reinit fills a per-call TransactionState and may add the request-id headers, as in the
 * OkHttp 2 version. cancel, isExecuted, isCanceled and request forward to the inner call. execute
 * and enqueue stamp the start time and report through Okhttp3Injector or IxnodorCallback3. Two
 * reflective helpers reach into okhttp3.RealCall: one invokes its two-argument enqueue, and
 * readEngine copies its engine field into the public engine field. getCall exposes the inner call
 * so Okhttp3Injector.getCall can unwrap it.
 */
package com.ixnodor.agent.app.mobile.okhttp3;

import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.mobile.g2.HttpInjector;
import com.ixnodor.agent.app.mobile.g2.TransactionState;
import com.ixnodor.agent.app.util.IxnodorTimer;
import com.ixnodor.agent.app.util.StringUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.http.HttpEngine;

public class IxnodorCall3 implements Call {

    private OkHttpClient client;
    private Request request;
    /**
     * Every forwarding method acts on this inner call, so state such as executed or canceled lives
     * there and not in this wrapper.
     */
    private Call impl;
    // 初始化事务实体类
    private TransactionState transactionState = new TransactionState();
    private String reqId = "";
    /**
     * This stays null until readEngine succeeds, and it is left unchanged when reading fails.
     */
    public HttpEngine engine;

    public IxnodorCall3(OkHttpClient client, Request request) {
        this.client = client;
        // Call is an interface here, so no superclass is set up. transactionState already exists
        // because field initializers run before the constructor body.
        this.request = reinit(request);
        impl = client.newCall(this.request);
    }

    private Request reinit(Request request) {
        if (request != null) {
            Request.Builder builder = request.newBuilder();
            reqId = HttpInjector.getIxnodorHeader(transactionState);

            // Headers are added only when a server config is loaded and StringUtil.isAddHeader
            // accepts the URL; the isAddHeader flag later gates reading trace headers from the
            // response.
            if (MobileDispatcher.mServerConfig != null
                    && StringUtil.isAddHeader(MobileDispatcher.mServerConfig.isAddHttpHeader, request.url().toString(), MobileDispatcher.mServerConfig.httpDomainMap)) {
                builder.addHeader("IXNODOR_REQUEST_INFO", reqId);
                builder.addHeader("CLOUDWISEREQUESTINFO", reqId);
                transactionState.isAddHeader = true;
            }


            try {
                // 属性收集
                transactionState.IXNODOR_REQUEST_INFO = reqId;
                String url = request.url().toString();
                transactionState.setUrl(url != null ? url : "");

                String method = request.method();
                transactionState.setHttpMethod(method != null ? method : "");

                transactionState.setBytesSent(0L);
                transactionState.setBytesReceived(0L);

                long requestSize = 0;
                try {
                    // An unknown body length arrives as -1 and is stored as bytesSent as is.
                    requestSize = request.body() == null ? 0 : request.body().contentLength();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                transactionState.setBytesSent(requestSize);

            } catch (Exception e) {
                CLog.e("[IXNODOR]", "reinit--------Error : " + e.toString());
            }

            // A null request is returned as null, and the inner call is then created from that
            // null.
            request = builder.build();
        }

        return request;
    }


    @Override
    public void cancel() {
        // Canceling the inner call cancels the real request, because this wrapper holds no
        // connection of its own.
        impl.cancel();
    }

    @Override
    public void enqueue(Callback responseCallback) {
        // The timer starts when the call is queued, not when the dispatcher runs it.
        transactionState.startTimeMilli = IxnodorTimer.getIxnodorTimeMilli();
        transactionState.startTime = transactionState.startTimeMilli;
        impl.enqueue(new IxnodorCallback3(responseCallback, transactionState));
    }

    /**
     * 通过反射调用RealCall的enqueue(Callback, boolean)
     */
    public void enqueue(Callback responseCallback, boolean forWebSocket) {
        // This path does not wrap the callback or stamp a start time, so such calls are not timed
        // here. Any reflection failure, including impl not being a RealCall, is printed, and the
        // call is not queued.
        try {
            Class<?> realCallClass = Class.forName("okhttp3.RealCall");
            Method enqueueMethod = realCallClass.getDeclaredMethod("enqueue", Callback.class, boolean.class);
            enqueueMethod.setAccessible(true);
            // 必须要填写实例，否则是无法调用成功的。
            enqueueMethod.invoke(impl, responseCallback, forWebSocket);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isExecuted() {
        return impl.isExecuted();
    }

    @Override
    public boolean isCanceled() {
        return impl.isCanceled();
    }

    @Override
    public Request request() {
        // This returns the rewritten request, with any added headers, not the one passed to the
        // constructor.
        return impl.request();
    }


    @Override
    public Response execute() throws IOException {
        Response response = null;
        transactionState.startTimeMilli = IxnodorTimer.getIxnodorTimeMilli();
        transactionState.startTime = transactionState.startTimeMilli;
        try {
            // If this throws, response is still null.
            response = impl.execute();
        } catch (IOException exception) {
            try {
                if (null != response) {
                    transactionState.setErrorCode(response.code());
                }
                Okhttp3Injector.okhttpError(transactionState, exception);
            } catch (Exception ignored) {
            }
            // The failure is recorded and then rethrown unchanged to the caller.
            throw exception;
        }
        return Okhttp3Injector.inspectAndInstrumentResponse(transactionState, response);
    }

    /**
     * 获取真实的RealCall
     */
    public Call getCall() {
        return impl;
    }

    /**
     * 通过反射读取RealCall的engine字段
     */
    public void readEngine() {
        try {
            Class<?> realCallClass = Class.forName("okhttp3.RealCall");
            // This relies on a private field named engine in RealCall. If the field is missing,
            // the error is caught and engine keeps its previous value.
            Field engineField = realCallClass.getDeclaredField("engine");
            engineField.setAccessible(true);
            engine = (HttpEngine) engineField.get(impl);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
