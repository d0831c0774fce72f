/*
 * Sends GET, JSON-text POST and form POST requests over the shared client from HttpClientProvider,
 * and folds every outcome into a BestvHttpResponse instead of throwing. The three send methods
 * share one shape. checkRequest runs first and fills in its own failure code. Only when it passes
 * are the common headers set and the request executed. The result then follows the same code
 * scheme that sendGet documents.
 */
package com.lanvezo.app.http;

import android.app.Activity;
import android.content.Context;

import com.lanvezo.app.R;
import com.lanvezo.app.bean.BestvHttpResponse;
import com.lanvezo.app.upgrade.UpgradeManager;
import com.lanvezo.app.util.Logger;
import com.lanvezo.app.util.NetworkUtil;
import com.ixnodor.agent.app.mobile.g2.HttpInjector;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * httputils类
 * 
 */
public class HttpUtils {
	
	/**
	 * get 方式发送请求 返回值json字符串
	 * @param context
	 * @param url
	 * @return
	 */
	
	public static BestvHttpResponse sendGet(Context context, String url) {
		// Never returns null. httpCode is 0 on success with a body, 1 with no network, 2 on a
		// non-200 status, and 3 for a null context, an exception or a null body.
		Logger.debug("HttpUtils", "发送GET请求的URL = " + url);
		// A fresh response for each call. Its code and message are set only by checkRequest or by
		// the branches below.
		BestvHttpResponse response = new BestvHttpResponse();
		// checkRequest has already filled in the code and message on failure. For a finishing
		// Activity it sets nothing, so the response keeps its defaults.
		if (!checkRequest(context, url, response)) {
			Logger.debug("HttpUtils", "checkHttpRequest is false");
		} else {
			HttpResponse httpResponse = null;
			// The same client instance serves every call in this class, on every thread.
			HttpClient httpClient = HttpClientProvider.getClient(); 
			HttpGet get = new HttpGet(url);

			// These five headers are repeated in all three send methods; a change must be made in
			// each.
			get.setHeader("Connection", "Keep-Alive");
			// The version header is read from UpgradeManager on every call, so a changed value
			// takes effect on the next request.
			get.setHeader("version", UpgradeManager.getVersion());
			get.setHeader("app", "android");
			get.setHeader("channel", "standard");
			get.setHeader("release", "1");
			
			
			String httpResponseResult = null;
			try {
				// Every request in this class goes through HttpInjector.execute, not
				// httpClient.execute.
				httpResponse = HttpInjector.execute(httpClient, get);
				// The status is read before the body, so a non-200 reply is reported without
				// reading its body.
				int returnCode = httpResponse.getStatusLine().getStatusCode();
				Logger.debug("HttpUtils", "response status code is " + returnCode);
				// Only 200 counts as success; any other status, including other 2xx, becomes code
				// 2.
				if (returnCode == HttpStatus.SC_OK) {
					// The "UTF-8" argument is only the fallback charset, used for a body whose
					// Content-Type names none.
					httpResponseResult = EntityUtils.toString(
							httpResponse.getEntity(), "UTF-8");
					Logger.debug("HttpUtils", "response is " + httpResponseResult);
					
					if (httpResponseResult == null){
						response.setHttpCode(3);
						response.setHttpError("获取数据失败");
					}else{
						response.setHttpCode(0);
						response.setHttpResponseResult(httpResponseResult);
					}
				} else {
					Logger.debug("HttpUtils", "sendHttpRequestByGet returnCode is " + httpResponse.getStatusLine().getStatusCode());
					response.setHttpCode(2);
					response.setHttpError("服务器开了点小差~");
				}
			} catch (Exception e) {
				// Catching Exception turns timeouts from the client's 15 s and 20 s limits, I/O
				// errors and runtime errors alike into code 3. The message is the same as for a
				// bad status, so only httpCode tells them apart.
				e.printStackTrace();
				response.setHttpCode(3);
				response.setHttpError("服务器开了点小差~");
			} 
		}
		return response;
	}
	
	/**
	 * 
	 * @param context
	 * @param url
	 * @param jsonString
	 * @return
	 */
	public static BestvHttpResponse sendPostJson(Context context, String url,
			String jsonString) {
		Logger.debug("HttpUtils", "发送POST请求的URL = " + url);
		BestvHttpResponse response = new BestvHttpResponse();
		if (!checkRequest(context, url, response)) {
			Logger.debug("HttpUtils", "checkHttpRequest is false");
		} else {
			HttpResponse httpResponse = null;
			HttpPost post = null;
			try {
				// Building the request inside try means a URL that HttpPost rejects becomes code 3
				// instead of an exception leaving the method.
				post = new HttpPost(url);

				post.setHeader("Connection", "Keep-Alive");
				post.setHeader("version", UpgradeManager.getVersion());
				post.setHeader("app", "android");
				post.setHeader("channel", "standard");
				post.setHeader("release", "1");
				
				// A null jsonString makes StringEntity throw, which ends up as code 3.
				StringEntity stringEntity = new StringEntity(jsonString, "UTF-8");
				// The body is the jsonString text, sent verbatim under a form-urlencoded content
				// type.
				stringEntity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
				post.setEntity(stringEntity);
				
				HttpClient httpClient = HttpClientProvider.getClient(); 
				
				httpResponse = HttpInjector.execute(httpClient, post);
				int returnCode = httpResponse.getStatusLine().getStatusCode();
				// The status rule is the same as in sendGet: anything but 200 is code 2.
				if (returnCode == HttpStatus.SC_OK) {
					String httpResponseResult = EntityUtils.toString(
							httpResponse.getEntity(), "UTF-8");
					if (httpResponseResult == null){
						response.setHttpCode(3);
						response.setHttpError("获取数据失败");
					}else{
						response.setHttpCode(0);
						response.setHttpResponseResult(httpResponseResult);
					}
				} else {
					Logger.debug("HttpUtils", "sendPostRequestWithJsonString returnCode is " + returnCode);
					response.setHttpCode(2);
					response.setHttpError("服务器开了点小差~");
				}
			} catch (Exception e) {
				e.printStackTrace();
				response.setHttpCode(3);
				response.setHttpError("服务器开了点小差~");
			}
		}
		return response;
	}

	/**
	 * @param context
	 * @param url
	 * @param pairs
	 * @return
	 */
	public static BestvHttpResponse sendPostForm(Context context, String url,
			NameValuePair... pairs) {
		Logger.debug("HttpUtils", "发送POST请求的URL = " + url);
		BestvHttpResponse response = new BestvHttpResponse();
		if (!checkRequest(context, url, response)) {
			Logger.debug("HttpUtils", "checkHttpRequest is false");
		} else {
			HttpEntity postEntity = null;
			// The varargs are copied into a list because UrlEncodedFormEntity takes a List.
			List<NameValuePair> parameters = new ArrayList< NameValuePair>();
			HttpPost post = null;
			HttpResponse httpResponse = null;
			try {
				// An explicit null varargs array produces an empty form body rather than an error.
				if(pairs != null){
					for (int j = 0; j < pairs.length; j++) {
						parameters.add(pairs[j]);
					}
				}
				// Each pair becomes name=value, URL-encoded in UTF-8 and joined by '&' in argument
				// order. For pairs (a, "1 2") and (b, "x"), the body is a=1+2&b=x. Repeated names
				// are all sent.
				postEntity = new UrlEncodedFormEntity(parameters, "UTF-8");
				post = new HttpPost(url);
				
				post.setHeader("Connection", "Keep-Alive");
				post.setHeader("version", UpgradeManager.getVersion());
				post.setHeader("app", "android");
				post.setHeader("channel", "standard");
				post.setHeader("release", "1");
				
				post.setEntity(postEntity);
				
				HttpClient httpClient = HttpClientProvider.getClient(); 
				
				
				httpResponse = HttpInjector.execute(httpClient, post);
				int returnCode = httpResponse.getStatusLine().getStatusCode();
				if(returnCode == HttpStatus.SC_OK){				
					String httpResponseResult = EntityUtils.toString(
							httpResponse.getEntity(), "UTF-8");
					if (httpResponseResult == null){
						response.setHttpCode(3);
						response.setHttpError("获取数据失败");
					}else{
						response.setHttpCode(0);
						response.setHttpResponseResult(httpResponseResult);
					}
				} else {
					// The status is read again here only for the log line; it equals returnCode.
					Logger.debug("HttpUtils", "sendPostRequestWithNameValuePair returnCode is " + httpResponse.getStatusLine().getStatusCode());
					response.setHttpCode(2);
					response.setHttpError("服务器开了点小差~");
				}
			} catch (Exception e) {
				e.printStackTrace();
				response.setHttpCode(3);
				response.setHttpError("服务器开了点小差~");
			} 
		}
		return response;
	}
	
	/**
	 * 检查网络是否通畅
	 * 
	 * @param context
	 * @param url
	 * @param response
	 *            若无网络则对此对象赋值
	 * @return
	 */
	private static boolean checkRequest(Context context, String url,
			BestvHttpResponse response) {
		// The null-context check comes first because the later checks call methods on context.
		if (context == null) {
			// A null response is allowed; the check then reports only through its return value.
			if (response != null) {
				response.setHttpCode(3);
				response.setHttpError("context is null");
			}
			return false;
		}
		// A finishing Activity aborts the request silently, without setting an error code.
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			if (activity.isFinishing()) {
				return false;
			}
		}

		// With no connection the code is 1 and the message comes from string resources.
		if (!NetworkUtil.isNetworkAvailable(context)) {
			if (response != null) {
				response.setHttpCode(1);
				response.setHttpError(context.getResources().getString(
						R.string.httpError));
			}
			return false;
		}
		return true;
	}

	
}
