/*
 * Builds and configures HTTP clients, requests and connections for the app's API, and stamps each
 * request's head with a session id and a timestamp. createHttpPostAndConfig fills the head through
 * setHeadData. It then has SignUtil turn the envelope into the request JSON, using two string
 * resources as the key and the DES flag. When no session id is stored, setHeadData first calls
 * callSession on the calling thread to get one. The session URL itself is exempt from that fetch,
 * so the session call does not recurse. fmt and random are shared static state, and only getTm
 * uses them.
 */
package com.fenvelio.knowall.appstore.http;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.ixnodor.agent.app.mobile.g2.HttpInjector;
import com.fenvelio.knowall.appstore.R;
import com.fenvelio.knowall.appstore.bean.Data;
import com.fenvelio.knowall.appstore.bean.Head;
import com.fenvelio.knowall.appstore.config.IApiUrl;
import com.fenvelio.knowall.appstore.request.LoginRespBody;
import com.fenvelio.knowall.appstore.security.SignUtil;
import com.fenvelio.knowall.appstore.task.SessionRequestTask;
import com.fenvelio.knowall.appstore.util.PreferenceUtils;
import com.fenvelio.knowall.appstore.util.ReleaseUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class HttpBuilder {

	public static final int GET = 0x000;
	public static final int POST = 0x001;
	/**
	 * The pattern gives 14 digits. getTm appends three more to form the request timestamp. Not
	 * thread-safe, so only getTm, which is synchronized, formats with it.
	 */
	public static SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * Seeded from the clock; supplies the three trailing digits of each timestamp.
	 */
	public static Random random = new Random(System.currentTimeMillis());
	
	/**
	 * Runs the session request synchronously on the calling thread. SessionRequestTask is used
	 * only for its body and URL and is never executed as an AsyncTask; the reply JSON is parsed
	 * into the login envelope.
	 */
	public static Data<LoginRespBody> callSession(Context context)
	{
		SessionRequestTask task = new SessionRequestTask(context, null, false);
		String json = HttpUtils.sendHttpRequestByPost(context, task.getServerUrl(), task.builder());
		return JSON.parseObject(json, new TypeReference<Data<LoginRespBody>>() {});
	}
	
	/**
	 * Lines are joined with their line breaks dropped, so a multi-line body becomes one line. The
	 * stream is released in every case, and a read error returns "FAIL", the same marker BaseTask
	 * rejects as a reply.
	 */
	public static String convertStreamToString(InputStream is) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			return sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			ReleaseUtils.releaseInputstream(is);
		}
		return "FAIL";
	}

	public static DefaultHttpClient createHttpClientAndConfig() {
		// Thirty seconds each for connecting and for waiting on socket data.
		int timeout = 30000;
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, timeout);
		HttpConnectionParams.setSoTimeout(params, timeout);
		return new DefaultHttpClient(
				params);
	}

	public static HttpGet createHttpGetAndConfig(String url) {
		return new HttpGet(url);
	}

	public static HttpPost createHttpPostAndConfig(Context context, String url, Data<?> data) {
		HttpPost post = new HttpPost(url);
		try {
			// The head is filled before getReqJson receives the envelope, so the session id and
			// timestamp are set when it is serialized.
			setHeadData(context, url, data, true);
			String reqJson = SignUtil.getReqJson(data,
					context.getResources().getString(R.string.key),
					context.getResources().getString(R.string.need_des));
			 
			post.setEntity(new StringEntity(
					reqJson));
		} catch (Exception e) {
		e.printStackTrace();
		}
		return post;
	}

	/**
	 * Example: the 14 digits from fmt followed by a random value of 7, padded to "007", give a
	 * 17-digit number, well inside the 19 digits a long holds. nextInt(999) yields 0 to 998, so
	 * the last three digits never reach 999. The method is synchronized because it is the only
	 * user of the shared formatter.
	 */
	private static synchronized long getTm() {
		return Long.parseLong(fmt.format(new Date())+String.format("%03d", random.nextInt(999)));
	}

	/**
	 * The connection is opened through HttpInjector rather than url.openConnection. Both timeouts
	 * are 30 seconds, and the connection is enabled for input and output.
	 */
	public static HttpURLConnection openAndConfigConnection(URL url) throws IOException {
		int timeout = 30000;
		HttpURLConnection conn = (HttpURLConnection) HttpInjector.openConnection(url);
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		conn.setDoInput(true);
		conn.setDoOutput(true);
		return conn;
	}

	/**
	 * A missing head is created and attached to data, so later serialization sees it. Passing
	 * dointercept as false skips the session fetch. Errors are printed and swallowed, which can
	 * leave the head partly filled.
	 */
	static void setHeadData(Context context, String url, Data<?> data, boolean dointercept){
		Head head = null;
		try{
			head = data.getHead();
			if(head == null){
				head = new Head();
				data.setHead(head);
			}
			// fetch a session id first when none is stored yet
			if(dointercept && !IApiUrl.URL_SESSION.equals(url) && TextUtils.isEmpty(PreferenceUtils.getStringValue(PreferenceUtils.SESSION_I, "")))
			{
				Data<LoginRespBody> d = callSession(context);
				// The id is stored only when the reply has a head; otherwise the next line writes
				// an empty id.
				if(d != null && d.getHead()!=null) PreferenceUtils.setStringValue(PreferenceUtils.SESSION_I, d.getHead().getI());
			}
			// The id is read back from preferences rather than from d, so an id stored by any
			// earlier call is used as well.
			head.setI(PreferenceUtils.getStringValue(PreferenceUtils.SESSION_I, ""));
			head.setTm(getTm());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
