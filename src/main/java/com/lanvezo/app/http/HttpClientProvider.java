/*
 * Builds one process-wide HttpClient on the first request, with fixed timeouts and a pooled
 * connection manager, and hands the same instance to every caller. Its execute override rewrites
 * the request URI through HttpUtil.serverUrl before the normal execution path runs.
 */
package com.lanvezo.app.http;

import com.lanvezo.app.util.HttpUtil;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.net.URI;

/**
 * One shared Apache client for HttpUtils (its requests go through HttpInjector.execute); it sends
 * each request to HttpUtil.serverUrl of its URI.
 */
public class HttpClientProvider {

    private static HttpClient client;

    /**
     * synchronized keeps two threads that call this at once from each creating a client.
     */
    public static synchronized HttpClient getClient() {
        if (client == null) {
            HttpParams params = new BasicHttpParams();
            // Both values are in milliseconds: 15 s to open a connection, and 20 s of silence
            // while reading.
            HttpConnectionParams.setConnectionTimeout(params, 15000);
            HttpConnectionParams.setSoTimeout(params, 20000);
            PoolingClientConnectionManager manager = new PoolingClientConnectionManager();
            // At most 20 open connections overall, and 10 to any one route.
            manager.setMaxTotal(20);
            manager.setDefaultMaxPerRoute(10);
            client = new DefaultHttpClient(manager, params) {
                @Override
                public CloseableHttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException {
                    // Only HttpRequestBase offers setURI, so other request types pass through
                    // unchanged. The request object itself is changed, so its URI stays rewritten
                    // after the call.
                    if (request instanceof HttpRequestBase && request.getURI() != null) {
                        ((HttpRequestBase) request).setURI(URI.create(HttpUtil.serverUrl(request.getURI().toString())));
                    }
                    return super.execute(request, context);
                }
            };
        }
        return client;
    }
}
