/*
 * Maps a store URL onto the server actually used and runs one POST or GET per call on a fresh
 * client that is shut down afterwards. Callers get the body only for status 200 with a body, and
 * "" otherwise, so an error reply and a network failure look the same.
 */
package com.fenvelio.knowall.appstore.http;

import android.content.Context;

import com.fenvelio.knowall.appstore.bean.Data;
import com.ixnodor.agent.app.mobile.g2.HttpInjector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.net.URI;

/** Sends the store's requests and returns the reply text, "" on any failure. */
public class HttpUtils {
	public static int RETRY_TIME = 3;

	/**
	 * The URL with its scheme, host and port replaced by the JVM property `lanvezo.server` when it
	 * is set (path and query kept); else the URL unchanged.
	 */
	public static String serverUrl(String url) {
		String base = System.getProperty("lanvezo.server");
		if (base == null || base.isEmpty() || url == null) {
			return url;
		}
		int scheme = url.indexOf("://");
		if (scheme < 0) {
			return url;
		}
		int path = scheme + 3;
		while (path < url.length() && "/?#".indexOf(url.charAt(path)) < 0) {
			path++;
		}
		if (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		String rest = url.substring(path);
		return base + (rest.startsWith("/") ? rest : "/" + rest);
	}

	public static String sendHttpRequestByPost(Context context, String url, Data<?> data) {
		// The original URL goes to HttpBuilder, which compares it with URL_SESSION.
		HttpPost post = HttpBuilder.createHttpPostAndConfig(context, url, data);
		post.setURI(URI.create(serverUrl(url)));
		return execute(post);
	}

	public static String sendHttpRequestByGet(Context context, String url) {
		return execute(HttpBuilder.createHttpGetAndConfig(serverUrl(url)));
	}

	private static String execute(HttpUriRequest request) {
		DefaultHttpClient client = HttpBuilder.createHttpClientAndConfig();
		try {
			HttpResponse response = HttpInjector.execute(client, request);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || response.getEntity() == null) {
				return "";
			}
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			return "";
		} finally {
			// Runs on every path, so each call's connections are released.
			client.getConnectionManager().shutdown();
		}
	}
}
