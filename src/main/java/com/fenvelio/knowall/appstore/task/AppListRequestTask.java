/*
 * Loads one page of the app list for a column from a URL the caller supplies. builder sends the
 * column id and a pager whose size comes from GlobalConfig.PAGE_SIZE. BaseTask posts it, caches
 * the reply per column and page, and parses it into QueryAppListRespBody. onPost is empty, so
 * callers override it to receive the page.
 */
package com.fenvelio.knowall.appstore.task;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.fenvelio.knowall.appstore.bean.Data;
import com.fenvelio.knowall.appstore.bean.Pager;
import com.fenvelio.knowall.appstore.config.GlobalConfig;
import com.fenvelio.knowall.appstore.request.QueryAppListReqBody;
import com.fenvelio.knowall.appstore.request.QueryAppListRespBody;

public class AppListRequestTask extends BaseTask<Data<QueryAppListRespBody>> {

	private String columnId;
	private Context context;
	private String url;
	private int currentPage;

	public AppListRequestTask(Context context,
			View viewProgress, boolean dialogProgress, int currentPage,
			String columnId, String url) {
		super(context, viewProgress, dialogProgress);
		this.context = context;
		this.currentPage = currentPage;
		this.columnId = columnId;
		this.url = url;
	}

	@Override
	public Data<QueryAppListRespBody> builder() {
		Data<QueryAppListRespBody> data = new Data<QueryAppListRespBody>();
		QueryAppListReqBody body = new QueryAppListReqBody();
		body.setCid(columnId);
		Pager pager = new Pager();
		pager.setCurrentPage(currentPage);
		pager.setPageSize(GlobalConfig.PAGE_SIZE);
		body.setPager(pager);
		data.setBody(body);
		return data;
	}

	/**
	 * Example: columnId "12" on page 3 gives the key "12_3".
	 */
	@Override
	public String getCacheId() {
		// One cached reply per column, page and URL. A null or empty columnId skips caching.
		return TextUtils.isEmpty(columnId) ? columnId : columnId + "_" + currentPage;
	}

	@Override
	public String getServerUrl() {
		// The caller's URL is returned unchanged, and BaseTask also uses it alongside getCacheId
		// to key the cache.
		return url;
	}

	@Override
	public void onPost(boolean success, Data<QueryAppListRespBody> o,
			String failMessage) {
		
	}

	@Override
	public Data<QueryAppListRespBody> parser(String json) {
		return JSON.parseObject(json, new TypeReference<Data<QueryAppListRespBody>>() {});
	}

}
