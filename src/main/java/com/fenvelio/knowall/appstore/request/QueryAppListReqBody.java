/*
 * Request body for one page of an app list: the cid as given, plus a Pager choosing the page.
 */
package com.fenvelio.knowall.appstore.request;

import com.fenvelio.knowall.appstore.bean.Pager;

public class QueryAppListReqBody {
	private String cid;
	private Pager pager;

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public Pager getPager() {
		return pager;
	}

	public void setPager(Pager pager) {
		this.pager = pager;
	}
}
