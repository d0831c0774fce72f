/*
 * Loads one page of videos of a given type from URL_VIDEOS, with a pager whose size comes from
 * GlobalConfig.PAGE_SIZE. BaseTask caches each reply per type and page and parses it into
 * VideosRespBody. onPost is empty, so callers override it to receive the page.
 */
package com.fenvelio.knowall.appstore.task;

import android.content.Context;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.fenvelio.knowall.appstore.bean.Data;
import com.fenvelio.knowall.appstore.bean.Pager;
import com.fenvelio.knowall.appstore.config.GlobalConfig;
import com.fenvelio.knowall.appstore.config.IApiUrl;
import com.fenvelio.knowall.appstore.request.VideosReqBody;
import com.fenvelio.knowall.appstore.request.VideosRespBody;

public class VideoListRequestTask extends BaseTask<Data<VideosRespBody>>
{
	private Context context;
	private int currentPage;
	private String type;
	
	public VideoListRequestTask(Context context, View viewProgress, boolean dialogProgress, int currentPage, String type)
	{
		super(context, viewProgress, dialogProgress);
		this.context = context;
		this.currentPage = currentPage;
		this.type = type;
	}
	@Override
	public Data<VideosRespBody> builder()
	{
		Data<VideosRespBody> data = new Data<VideosRespBody>();
		VideosReqBody videosReqBody = new VideosReqBody();
		// The type is set even when null or empty, unlike ColumnsRequestTask, which leaves it
		// unset.
		videosReqBody.setType(type);
		Pager pager = new Pager();
		pager.setCurrentPage(currentPage);
		pager.setPageSize(GlobalConfig.PAGE_SIZE);
		videosReqBody.setPager(pager);
		data.setBody(videosReqBody);
		return data;
	}

	/**
	 * Example: type "movie" on page 2 gives "movie_2"; a null type gives "null_2" through string
	 * concatenation.
	 */
	@Override
	public String getCacheId()
	{
		// One cached reply per type and page, so an offline load returns the page it asks for.
		return type + "_" + currentPage;
	}

	@Override
	public String getServerUrl()
	{
		return IApiUrl.URL_VIDEOS;
	}

	@Override
	public void onPost(boolean success, Data<VideosRespBody> o, String failMessage)
	{
		
	}

	@Override
	public Data<VideosRespBody> parser(String json)
	{
		return JSON.parseObject(json, new TypeReference<Data<VideosRespBody>>() {});
	}
	
	
}
