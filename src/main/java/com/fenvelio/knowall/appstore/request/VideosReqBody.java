/*
 * Request body for one page of the video list: the column type as a string and a Pager choosing
 * the page.
 */
package com.fenvelio.knowall.appstore.request;

import com.fenvelio.knowall.appstore.bean.Pager;

public class VideosReqBody {
	private String type;
	private Pager pager;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Pager getPager() {
		return pager;
	}

	public void setPager(Pager pager) {
		this.pager = pager;
	}
}
