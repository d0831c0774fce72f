/*
 * Reports a download result to the client-log endpoint by GET. builder returns null, which makes
 * BaseTask use GET, and the null cache id skips caching. The URL combines the result type with the
 * query string of the download URL.
 */
package com.fenvelio.knowall.appstore.task;

import android.content.Context;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.fenvelio.knowall.appstore.bean.Body;
import com.fenvelio.knowall.appstore.bean.Data;
import com.fenvelio.knowall.appstore.config.IApiUrl;

public class DownSuccessDataCollectTask extends BaseTask<Data<Body>>
{
	private Context context;
	private String url;
	private String type;

	public DownSuccessDataCollectTask(Context context, View viewProgress, boolean dialogProgress, String url, String type)
	{
		super(context, viewProgress, dialogProgress);
		this.context = context;
		this.url = url;
		this.type = type;
	}

	@Override
	public Data<Body> builder()
	{
		return null;
	}

	@Override
	public String getCacheId()
	{
		return null;
	}

	@Override
	public String getServerUrl()
	{
		// Example: url "a?x=1" and type "ok" give URL_CLIENT_LOG + "?downResult=ok&x=1". A url
		// without "?" makes the index throw, which BaseTask catches and reports as failure.
		return IApiUrl.URL_CLIENT_LOG + "?downResult=" + type + "&" + url.split("\\?")[1];
	}

	@Override
	public void onPost(boolean success, Data<Body> o, String failMessage)
	{

	}

	@Override
	public Data<Body> parser(String json)
	{
		return JSON.parseObject(json, new TypeReference<Data<Body>>() {});
	}
}
