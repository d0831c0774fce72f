/*
 * Wraps a real HttpURLConnection so the app keeps the usual API while one transaction is recorded
 * for the connection. The constructor starts the transaction with its id, URL and start time.
 * getInputStream and getResponseCode record the response when they succeed; connect,
 * getOutputStream, getInputStream and getResponseCode record a failure on IOException and then
 * rethrow it. The recorded flag, checked under the instance lock, makes the first outcome the only
 * one stored. Every other method passes straight to the wrapped connection, so headers, timeouts
 * and streams all belong to impl, not to the fields this class inherits.
 */
package com.ixnodor.agent.app.mobile.g2;

import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.util.IxnodorTimer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.util.List;
import java.util.Map;

/**
 * An HttpURLConnection that forwards every call to the wrapped connection and records one
 * transaction: when the response is first read, or when connecting or reading fails.
 */
public class HttpUrlConnectionDelegate extends HttpURLConnection {

    /**
     * Holds all request state; every call goes here, never to the inherited fields.
     */
    private final HttpURLConnection impl;
    /**
     * One transaction per connection, created together with the delegate.
     */
    private final TransactionState transactionState = new TransactionState();
    /**
     * Set by whichever of recordResponse or recordError runs first; both are synchronized, so it
     * is read and written under this object's lock.
     */
    private boolean recorded;

    public HttpUrlConnectionDelegate(HttpURLConnection impl) {
        // The superclass requires a URL; its own state is not used otherwise.
        super(impl.getURL());
        this.impl = impl;
        // The id is assigned when the connection is wrapped, before any request is sent.
        HttpInjector.getIxnodorHeader(transactionState);
        transactionState.setUrl(String.valueOf(impl.getURL()));
        // Timing starts at wrapping, not at connect, so time spent setting up before connecting is
        // included.
        transactionState.startTime = transactionState.startTimeMilli = IxnodorTimer.getIxnodorTimeMilli();
    }

    private synchronized void recordResponse() {
        if (recorded) {
            return;
        }
        recorded = true;
        try {
            // The method is read when the outcome is known, so a setRequestMethod call made after
            // opening is included.
            transactionState.setHttpMethod(impl.getRequestMethod());
            // Read from impl, not through this class's override, so recording does not call back
            // into itself.
            transactionState.setStatusCode(impl.getResponseCode());
            // -1 when the length is unknown, as for a chunked response; bytes received then stays
            // unset.
            long length = impl.getContentLengthLong();
            if (length >= 0) {
                transactionState.setBytesReceived(length);
            }
            transactionState.end();
            MobileDispatcher.insertHttpEvent(transactionState);
        } catch (Exception e) {
            CLog.e("[IXNODOR]", "recordResponse: " + e);
        }
    }

    private synchronized void recordError(IOException e) {
        if (recorded) {
            return;
        }
        recorded = true;
        // Set before the status attempt, which may throw.
        transactionState.setHttpMethod(impl.getRequestMethod());
        try {
            // An error status (e.g. 404 from getInputStream) still has its code.
            transactionState.setStatusCode(impl.getResponseCode());
        } catch (Exception ignored) {
        }
        // The shared path sets the error code from the exception, ends the transaction and stores
        // it with the exception text.
        HttpInjector.recordError(transactionState, e);
    }

    @Override
    public void connect() throws IOException {
        try {
            impl.connect();
        } catch (IOException e) {
            // Recorded, then the same exception is rethrown unchanged.
            recordError(e);
            throw e;
        }
    }

    @Override
    public void disconnect() {
        // Records nothing, so a connection closed before any response was read leaves no
        // transaction.
        impl.disconnect();
    }

    @Override
    public boolean usingProxy() {
        return impl.usingProxy();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        try {
            // Recording happens only after the stream is obtained; if that throws, recordError
            // runs instead.
            InputStream in = impl.getInputStream();
            recordResponse();
            return in;
        } catch (IOException e) {
            recordError(e);
            throw e;
        }
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        try {
            // Only a failure here is recorded; success and bytes sent are not tracked for this
            // stream.
            return impl.getOutputStream();
        } catch (IOException e) {
            recordError(e);
            throw e;
        }
    }

    @Override
    public InputStream getErrorStream() {
        // Not recorded; an error status reaches the agent only through the IOException from
        // getInputStream or getResponseCode.
        return impl.getErrorStream();
    }

    @Override
    public int getResponseCode() throws IOException {
        try {
            // The first successful call records the response; later calls just return the code,
            // because recorded is already set.
            int code = impl.getResponseCode();
            recordResponse();
            return code;
        } catch (IOException e) {
            recordError(e);
            throw e;
        }
    }

    @Override
    public String getResponseMessage() throws IOException {
        // Passed through without recording.
        return impl.getResponseMessage();
    }

    @Override
    public String getHeaderField(String name) {
        return impl.getHeaderField(name);
    }

    @Override
    public String getHeaderField(int n) {
        return impl.getHeaderField(n);
    }

    @Override
    public String getHeaderFieldKey(int n) {
        return impl.getHeaderFieldKey(n);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        // Response headers come straight from impl and are not inspected.
        return impl.getHeaderFields();
    }

    @Override
    public int getHeaderFieldInt(String name, int defaultValue) {
        return impl.getHeaderFieldInt(name, defaultValue);
    }

    @Override
    public long getHeaderFieldLong(String name, long defaultValue) {
        return impl.getHeaderFieldLong(name, defaultValue);
    }

    @Override
    public long getHeaderFieldDate(String name, long defaultValue) {
        return impl.getHeaderFieldDate(name, defaultValue);
    }

    @Override
    public int getContentLength() {
        return impl.getContentLength();
    }

    @Override
    public long getContentLengthLong() {
        return impl.getContentLengthLong();
    }

    @Override
    public String getContentType() {
        return impl.getContentType();
    }

    @Override
    public String getContentEncoding() {
        return impl.getContentEncoding();
    }

    @Override
    public long getDate() {
        return impl.getDate();
    }

    @Override
    public long getExpiration() {
        return impl.getExpiration();
    }

    @Override
    public long getLastModified() {
        return impl.getLastModified();
    }

    @Override
    public Object getContent() throws IOException {
        return impl.getContent();
    }

    @Override
    @SuppressWarnings("rawtypes")
    public Object getContent(Class[] classes) throws IOException {
        return impl.getContent(classes);
    }

    @Override
    public Permission getPermission() throws IOException {
        return impl.getPermission();
    }

    @Override
    public URL getURL() {
        // Overridden so the value comes from impl, not from the copy given to super.
        return impl.getURL();
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        // Goes to impl only; the recording reads it back when the outcome is known.
        impl.setRequestMethod(method);
    }

    @Override
    public String getRequestMethod() {
        return impl.getRequestMethod();
    }

    @Override
    public void setRequestProperty(String key, String value) {
        // Headers are set on impl only; this class adds none of its own.
        impl.setRequestProperty(key, value);
    }

    @Override
    public void addRequestProperty(String key, String value) {
        impl.addRequestProperty(key, value);
    }

    @Override
    public String getRequestProperty(String key) {
        return impl.getRequestProperty(key);
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return impl.getRequestProperties();
    }

    @Override
    public void setConnectTimeout(int timeout) {
        // Timeouts live on impl; the matching getter reads them back from there, so both sides
        // agree.
        impl.setConnectTimeout(timeout);
    }

    @Override
    public int getConnectTimeout() {
        return impl.getConnectTimeout();
    }

    @Override
    public void setReadTimeout(int timeout) {
        impl.setReadTimeout(timeout);
    }

    @Override
    public int getReadTimeout() {
        return impl.getReadTimeout();
    }

    @Override
    public void setDoInput(boolean doInput) {
        impl.setDoInput(doInput);
    }

    @Override
    public boolean getDoInput() {
        return impl.getDoInput();
    }

    @Override
    public void setDoOutput(boolean doOutput) {
        impl.setDoOutput(doOutput);
    }

    @Override
    public boolean getDoOutput() {
        return impl.getDoOutput();
    }

    @Override
    public void setUseCaches(boolean useCaches) {
        impl.setUseCaches(useCaches);
    }

    @Override
    public boolean getUseCaches() {
        return impl.getUseCaches();
    }

    @Override
    public void setDefaultUseCaches(boolean defaultUseCaches) {
        impl.setDefaultUseCaches(defaultUseCaches);
    }

    @Override
    public boolean getDefaultUseCaches() {
        return impl.getDefaultUseCaches();
    }

    @Override
    public void setAllowUserInteraction(boolean allowUserInteraction) {
        impl.setAllowUserInteraction(allowUserInteraction);
    }

    @Override
    public boolean getAllowUserInteraction() {
        return impl.getAllowUserInteraction();
    }

    @Override
    public void setIfModifiedSince(long ifModifiedSince) {
        impl.setIfModifiedSince(ifModifiedSince);
    }

    @Override
    public long getIfModifiedSince() {
        return impl.getIfModifiedSince();
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        impl.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return impl.getInstanceFollowRedirects();
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        // Streaming modes are forwarded as given; as with any HttpURLConnection, they must be set
        // before connecting.
        impl.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        impl.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setFixedLengthStreamingMode(long contentLength) {
        impl.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public String toString() {
        // Describes the wrapped connection, so log output shows impl rather than this wrapper.
        return impl.toString();
    }
}
