/*
 * Request body naming one app by its integer appId.
 */
package com.fenvelio.knowall.appstore.request;

public class QueryAppInfoReqBody {
	private int appId;

	public int getAppId() {
		return appId;
	}

	public void setAppId(int appId) {
		this.appId = appId;
	}
}
