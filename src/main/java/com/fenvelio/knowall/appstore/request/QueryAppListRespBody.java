/*
 * Response body for one page of an app list: the SimpleAppInfo rows plus two lists of BannerInfo.
 * A field missing from the reply stays null after parsing, so readers check before use.
 */
package com.fenvelio.knowall.appstore.request;

import com.fenvelio.knowall.appstore.bean.BannerInfo;
import com.fenvelio.knowall.appstore.bean.SimpleAppInfo;
import java.util.List;

public class QueryAppListRespBody {
	private List<SimpleAppInfo> appInfoList;
	private List<BannerInfo> banners;
	/**
	 * Same element type as banners, kept as a separate list.
	 */
	private List<BannerInfo> advBanners;

	public List<SimpleAppInfo> getAppInfoList() {
		return appInfoList;
	}

	public void setAppInfoList(List<SimpleAppInfo> appInfoList) {
		this.appInfoList = appInfoList;
	}

	public List<BannerInfo> getBanners() {
		return banners;
	}

	public void setBanners(List<BannerInfo> banners) {
		this.banners = banners;
	}

	public List<BannerInfo> getAdvBanners() {
		return advBanners;
	}

	public void setAdvBanners(List<BannerInfo> advBanners) {
		this.advBanners = advBanners;
	}
}
