/*
 * Requests the column list from a URL the caller supplies, with an optional type filter that
 * builder leaves unset when empty. The reply is parsed into ColumnsRespBody. onPost is empty, so
 * callers override it to receive the columns.
 */
package com.fenvelio.knowall.appstore.task;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.fenvelio.knowall.appstore.bean.Data;
import com.fenvelio.knowall.appstore.request.CategoryReqBody;
import com.fenvelio.knowall.appstore.request.ColumnsRespBody;

public class ColumnsRequestTask extends BaseTask<Data<ColumnsRespBody>>
{
	private Context context;
	private String url;
	private String type;
	public ColumnsRequestTask(Context context, View viewProgress, boolean dialogProgress, String url, String type)
	{
		super(context, viewProgress, dialogProgress);
		this.context = context;
		this.url = url;
		this.type = type;
	}
	
	@Override
	public Data<ColumnsRespBody> builder()
	{
		Data<ColumnsRespBody> data = new Data<ColumnsRespBody>();
		CategoryReqBody body = new CategoryReqBody();
		if(!TextUtils.isEmpty(type))
		{
			body.setType(type);
		}
		data.setBody(body);
		return data;
	}

	@Override
	public String getCacheId()
	{
		// A fixed key, so each URL keeps a single cached reply whatever type was asked for, and an
		// offline load returns that reply.
		return "-1";
	}

	@Override
	public String getServerUrl()
	{
		return url;
	}

	@Override
	public void onPost(boolean success, Data<ColumnsRespBody> o, String failMessage)
	{

	}

	@Override
	public Data<ColumnsRespBody> parser(String json)
	{
		return JSON.parseObject(json, new TypeReference<Data<ColumnsRespBody>>() {});
	}
}
