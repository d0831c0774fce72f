/*
 * Pairs one banner with a list of apps for a single row of the home list. Either one is null until
 * set.
 */
package com.fenvelio.knowall.appstore.bean;

import java.util.List;

/** One row of the grouped home list: an optional ad banner and up to six apps. */
public class HomeItem {
	private BannerInfo bannerInfo;
	/**
	 * The list is typed as SimpleAppInfo, so a row can also carry subclasses such as AppInfo or
	 * VideoInfo.
	 */
	private List<SimpleAppInfo> appPartList;

	public BannerInfo getBannerInfo() {
		return bannerInfo;
	}

	public void setBannerInfo(BannerInfo bannerInfo) {
		this.bannerInfo = bannerInfo;
	}

	public List<SimpleAppInfo> getAppPartList() {
		return appPartList;
	}

	public void setAppPartList(List<SimpleAppInfo> appPartList) {
		this.appPartList = appPartList;
	}
}
