package com.ixnodor.agent.app.mobile.g2;

import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.util.IxnodorTimer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

/** Static entry points that replace HttpClient execution and URL connection opening. */
public class HttpInjector {

    /** A new request id, stored on the transaction. */
    public static String getIxnodorHeader(TransactionState transactionState) {
        // A fresh random UUID for each transaction, so ids do not repeat across requests.
        String id = UUID.randomUUID().toString();
        transactionState.IXNODOR_REQUEST_INFO = id;
        return id;
    }

    public static HttpResponse execute(HttpClient client, HttpUriRequest request) throws IOException {
        TransactionState transactionState = new TransactionState();
        // A failure while filling the transaction is logged and the request still runs.
        try {
            getIxnodorHeader(transactionState);
            transactionState.setUrl(String.valueOf(request.getURI()));
            transactionState.setHttpMethod(request.getMethod());
            if (request instanceof HttpEntityEnclosingRequest) {
                HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
                // An unknown length (negative) or no entity counts as 0 bytes sent.
                transactionState.setBytesSent(entity == null ? 0 : Math.max(0, entity.getContentLength()));
            }
            // Both start fields get the same agent-clock value.
            transactionState.startTime = transactionState.startTimeMilli = IxnodorTimer.getIxnodorTimeMilli();
        } catch (Exception e) {
            CLog.e("[IXNODOR]", "execute: " + e);
        }
        HttpResponse response;
        try {
            response = client.execute(request);
        } catch (IOException | RuntimeException e) {
            recordError(transactionState, e);
            throw e;
        }
        try {
            // The length header only: the entity is left unread for the caller.
            HttpEntity entity = response.getEntity();
            // A negative, unknown length leaves bytes received unset.
            if (entity != null && entity.getContentLength() >= 0) {
                transactionState.setBytesReceived(entity.getContentLength());
            }
            transactionState.setStatusCode(response.getStatusLine().getStatusCode());
            transactionState.end();
            MobileDispatcher.insertHttpEvent(transactionState);
        } catch (Exception e) {
            CLog.e("[IXNODOR]", "execute: " + e);
        }
        return response;
    }

    public static URLConnection openConnection(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        // Connections that are not HTTP, such as file: URLs, are returned unwrapped and are not
        // recorded.
        if (connection instanceof HttpURLConnection) {
            return new HttpUrlConnectionDelegate((HttpURLConnection) connection);
        }
        return connection;
    }

    /**
     * Package-private so the delegate can share it; its own failures are only logged, so the
     * caller's exception is still the one that propagates.
     */
    static void recordError(TransactionState transactionState, Exception e) {
        try {
            TransactionStateUtil.setErrorCodeFromException(transactionState, e);
            transactionState.end();
            MobileDispatcher.insertHttpEvent(transactionState, e);
        } catch (Exception ex) {
            CLog.e("[IXNODOR]", "recordError: " + ex);
        }
    }
}
