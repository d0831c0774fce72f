/*
 * Fetches the details of one app by id through BaseTask. builder puts the id into a query body,
 * and the reply is parsed into QueryAppInfoRespBody. The reply is also cached under the id's text.
 * onPost does nothing here, so callers override it to receive the result.
 */
package com.fenvelio.knowall.appstore.task;

import android.content.Context;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.fenvelio.knowall.appstore.bean.Data;
import com.fenvelio.knowall.appstore.config.IApiUrl;
import com.fenvelio.knowall.appstore.request.QueryAppInfoReqBody;
import com.fenvelio.knowall.appstore.request.QueryAppInfoRespBody;

public class AppInfoRequestTask extends BaseTask<Data<QueryAppInfoRespBody>>{
	private Context context;
	private int id;
	public AppInfoRequestTask(Context context,
			View viewProgress, boolean dialogProgress, int id) {
		super(context, viewProgress, dialogProgress);
		this.context = context;
		this.id = id;
	}

	@Override
	public Data<QueryAppInfoRespBody> builder() {
		Data<QueryAppInfoRespBody> data = new Data<QueryAppInfoRespBody>();
		QueryAppInfoReqBody body = new QueryAppInfoReqBody();
		body.setAppId(id);
		data.setBody(body);
		return data;
	}

	@Override
	public String getCacheId() {
		// The decimal id, for example 42 giving "42", keys the offline cache together with the
		// URL.
		return ""+id;
	}

	@Override
	public String getServerUrl() {
		return IApiUrl.URL_APPINFO;
	}

	@Override
	public void onPost(boolean success, Data<QueryAppInfoRespBody> o,
			String failMessage) {
		
	}

	@Override
	public Data<QueryAppInfoRespBody> parser(String json) {
		return JSON.parseObject(json, new TypeReference<Data<QueryAppInfoRespBody>>() {});
	}

}
