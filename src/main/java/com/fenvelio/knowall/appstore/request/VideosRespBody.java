/*
 * Response body carrying one page of VideoInfo; VideoAppActivity treats fewer than a full page as
 * the last.
 */
package com.fenvelio.knowall.appstore.request;

import com.fenvelio.knowall.appstore.bean.VideoInfo;
import java.util.List;

public class VideosRespBody {
	private List<VideoInfo> videoList;

	public List<VideoInfo> getVideoList() {
		return videoList;
	}

	public void setVideoList(List<VideoInfo> videoList) {
		this.videoList = videoList;
	}
}
