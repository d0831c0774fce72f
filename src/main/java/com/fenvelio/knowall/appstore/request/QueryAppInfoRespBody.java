/*
 * Response body wrapping the AppInfo that an app query returns.
 */
package com.fenvelio.knowall.appstore.request;

import com.fenvelio.knowall.appstore.bean.AppInfo;

public class QueryAppInfoRespBody {
	private AppInfo appInfo;

	public AppInfo getAppInfo() {
		return appInfo;
	}

	public void setAppInfo(AppInfo appInfo) {
		this.appInfo = appInfo;
	}
}
