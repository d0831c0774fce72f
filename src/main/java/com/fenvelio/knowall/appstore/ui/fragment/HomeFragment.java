/*
 * Shows one column's apps in a pull-to-refresh list, with an optional banner pager as the list
 * header, and loads the data page by page with an async request task. initData stores the column
 * parameters and sends a request. Its onPost stores the banners and the latest page of apps, calls
 * setViewData, and updates the paging state. setViewData uses HomeAdapter when showType is "0" and
 * ListGameAdapter otherwise. onRefresh and onScroll reuse the stored parameters and are gated by
 * canLoad, which starts false, so neither does anything until the first response arrives. Download
 * and install callbacks pass a flag code to changeDownData, which updates the matching apps and
 * refreshes the active adapter.
 */
package com.fenvelio.knowall.appstore.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvelio.knowall.appstore.R;
import com.fenvelio.knowall.appstore.adapter.HeaderBannerFragmentAdapter;
import com.fenvelio.knowall.appstore.adapter.HomeAdapter;
import com.fenvelio.knowall.appstore.adapter.ListGameAdapter;
import com.fenvelio.knowall.appstore.bean.BannerInfo;
import com.fenvelio.knowall.appstore.bean.Columns;
import com.fenvelio.knowall.appstore.bean.Data;
import com.fenvelio.knowall.appstore.bean.SimpleAppInfo;
import com.fenvelio.knowall.appstore.config.GlobalConfig;
import com.fenvelio.knowall.appstore.config.IApiUrl;
import com.fenvelio.knowall.appstore.custom.DropDownListView;
import com.fenvelio.knowall.appstore.custom.PageIndicator;
import com.fenvelio.knowall.appstore.request.QueryAppListRespBody;
import com.fenvelio.knowall.appstore.service.ManageService;
import com.fenvelio.knowall.appstore.task.AppListRequestTask;
import com.fenvelio.knowall.appstore.util.AsyncUtils;
import com.fenvelio.knowall.appstore.util.CommonUtility;
import com.fenvelio.knowall.appstore.util.MobileDeviceUtil;
import com.fenvelio.knowall.appstore.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The scroll listener is only registered in setViewData, so paging on scroll starts once the first
 * page is shown.
 */
public class HomeFragment extends Fragment implements
		DropDownListView.IXListViewListener, AbsListView.OnScrollListener {

	/**
	 * Root view, kept across onCreateView calls so the layout and its children are inflated only
	 * once.
	 */
	private View view;
	private DropDownListView common_list_view;
	private RelativeLayout net_null_rl;
	private ImageView net_null_iv;
	private TextView net_null_tv;
	private RelativeLayout home_banner_rl;
	
	private View headerView;
	private View footerView;
	private ViewPager mPager;
	
	private HeaderBannerFragmentAdapter bannerAdapter;
	private PageIndicator pageIndicator;
	
	/**
	 * Replaced by every successful response, including load-more pages.
	 */
	protected List<BannerInfo> headBanners;
	/**
	 * Holds only the most recent page, not the whole list shown.
	 */
	public List<SimpleAppInfo> appList;
	protected List<BannerInfo> advBanners = new ArrayList<BannerInfo>();
	
	/**
	 * True only when the last page came back full, or null.
	 */
	protected boolean hasMoreData;
	
	private ListGameAdapter listAdapter;
	private HomeAdapter homeAdapter;
	
	/**
	 * False until the first response and while a request is in flight, so at most one request runs
	 * at a time.
	 */
	private boolean canLoad;
	
	/**
	 * Next page to request; it is reset to 1 on refresh and advanced after a full page.
	 */
	public int currentPage = 1;
	private String type;
	private String showType;
	private List<Columns> list;
	private String columnId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(view == null){
			initView(inflater, container);
		}
		return view;
	}
	
	private void initView(LayoutInflater inflater, ViewGroup container){
		view = inflater.inflate(R.layout.drop_down_only_list_view, container, false);
		common_list_view = (DropDownListView) view.findViewById(R.id.common_list_view);
		common_list_view.setXListViewListener(this);
		net_null_rl = (RelativeLayout) view.findViewById(R.id.net_null_rl);
		net_null_iv = (ImageView) view.findViewById(R.id.net_null_iv);
		net_null_tv = (TextView) view.findViewById(R.id.net_null_tv);
		
		// The no-network layout shows whenever the list adapter has no items.
		common_list_view.setEmptyView(net_null_rl);
		
		// Header and footer are inflated once with no parent and are added to or removed from the
		// list later.
		headerView = LayoutInflater.from(getActivity()).inflate(R.layout.recommend_home_banner, null);
		footerView = LayoutInflater.from(getActivity()).inflate(R.layout.drop_down_list_footer, null);
		
		mPager = (ViewPager) headerView
				.findViewById(R.id.header_banner_viewpager);
		pageIndicator = (PageIndicator) headerView
				.findViewById(R.id.home_page_indictor);
	}
	
	/** 初始化列表第一个banner */
	private void setBannerData() {
		if (null == headBanners) {
			return;
		}
		int screenWidth = MobileDeviceUtil.getInstance(getActivity())
				.getScreenWidth();
		// Integer division runs first, so a 1080 px width gives 1080 / 12 * 5 = 450 px, and a 1000
		// px width gives 83 * 5 = 415 px.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(screenWidth, screenWidth / 12 * 5);
		mPager.setLayoutParams(layoutParams);
		// The old adapter is cancelled before a refresh builds a new one.
		if (bannerAdapter != null) bannerAdapter.cancel();
		bannerAdapter = new HeaderBannerFragmentAdapter(getActivity(),
				getChildFragmentManager(), headBanners, mPager, pageIndicator);
		mPager.setAdapter(bannerAdapter);
		// Keeps every banner page alive; with one banner the value is 0, which ViewPager raises to
		// its minimum of 1.
		mPager.setOffscreenPageLimit(headBanners.size() - 1);
		pageIndicator.setWidth(12);
		pageIndicator.setMargin(4);
		pageIndicator.setTotalPageSize(headBanners.size());
		pageIndicator.setCurrentPage(0);
		// Starts far from zero so the user can swipe backwards at once; the index is a multiple of
		// the banner count (3 banners give 3000), in step with the indicator set to page 0.
		mPager.setCurrentItem(headBanners.size() * 1000);
	}
	
	@Override
	public void onDestroy() {
		if (bannerAdapter != null) bannerAdapter.cancel();
		super.onDestroy();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// 滚动到底部的时候如果有更多内容马上加载下一页
		//对应ListGameAdapter和HomeAdapter(多类包括banner)
		if (firstVisibleItem != 0) {
			// True when the last visible row is the last item, header and footer rows included.
			if (firstVisibleItem + visibleItemCount == totalItemCount) {
				if (CommonUtility.isNetworkAvailable(getActivity())
						&& hasMoreData&&appList!=null&&appList.size()>0&&canLoad) {
					// Cleared before the request so repeated onScroll calls at the same bottom
					// position do not send duplicates.
					canLoad = false;
					// Removed first: a failed load leaves its footer, which must not be added twice.
					common_list_view.removeFooterView(footerView);
					common_list_view.addFooterView(footerView);
					initData(columnId, showType, list, type, true);
				}
			}
		}
	}

	@Override
	public void onRefresh() {
		// A refresh made while a request is pending is ignored.
		if (canLoad) {
			canLoad = false;
			currentPage = 1;
			initData(columnId, showType, list, type, false);
		}
	}

	@Override
	public void onLoadMore() {
	}
	
	/**
	 * A first-page call (isLoadMore false) must come before any load-more call, since the
	 * load-more branch of setViewData appends to an adapter created only on a first page.
	 */
	public void initData(String columnId, final String showType, List<Columns> list, String type, final boolean isLoadMore){
		this.columnId = columnId;
		this.list = list;
		this.type = type;
		this.showType = showType;
		if (!isLoadMore) {
			currentPage = 1;
		}
		AsyncUtils.execute(new AppListRequestTask(getActivity(), null, true, currentPage, columnId, IApiUrl.URL_COLUMN_APPS){

			@Override
			public void onPost(boolean success,
					Data<QueryAppListRespBody> result, String message) {
				if (success){
					// Any status other than 200 shows the server message as a toast.
					if (200 == result.getHead().getSt()) {
						if (!isLoadMore) {
							// Ad banners change only on a first page, and a null value becomes an
							// empty list before it reaches HomeAdapter.
							advBanners = result.getBody().getAdvBanners();
							if(advBanners == null){
								advBanners = new ArrayList<BannerInfo>();
							}
						}
						headBanners = result.getBody().getBanners();
						appList = result.getBody().getAppInfoList();
						setViewData(isLoadMore, showType);
						// Removes the load-more footer that onScroll added; on a first page it may
						// not be present.
						if (hasMoreData) {
							common_list_view.removeFooterView(footerView);
						}
						// A short page ends paging; with a page size of 20, 20 items move
						// currentPage from 1 to 2, while 7 items set hasMoreData false. A null
						// list takes the else branch.
						if(appList != null && appList.size() < GlobalConfig.PAGE_SIZE){
							hasMoreData = false;
						}else{
							hasMoreData = true;
							currentPage++;
						}
					} else {
						// 901: session is no longer valid
						if (901 == result.getHead()
								.getSt()) {
							// Clears the stored session value.
							PreferenceUtils.setStringValue(
									PreferenceUtils.SESSION_I, "");
						}
						CommonUtility.showToast(getActivity(), result.getHead()
								.getMsg());
					}
				} 
				// Runs on success and on failure, ending the list's loading state and allowing the
				// next request.
				common_list_view.onBottomComplete();
				canLoad = true;
				super.onPost(success, result, message);
			}
        }, new Void[0]);
	}
	/**
	 * Sets the given flag on every entry whose apk matches, in whichever adapter showType selects,
	 * then refreshes that adapter. Flags 4 and 0 become 8 when the installed version code is lower
	 * than the listed one; for example, installed 3 against listed 5 with flag 4 gives 8.
	 */
	public void changeDownData(String apk, int flag) {
		if("0".equals(showType)){
			if(homeAdapter != null){
				// Each HomeAdapter row holds its own sublist of apps.
				for (int i = 0; i< homeAdapter.appAllList.size(); i++) {
					List<SimpleAppInfo> simpleAppInfos = homeAdapter.appAllList.get(i).getAppPartList();
					if(simpleAppInfos != null && simpleAppInfos.size()>0){
						for (int j = 0; j < simpleAppInfos.size(); j++) {
							SimpleAppInfo itemSimpleAppInfo = simpleAppInfos
									.get(j);
							if (apk.equals(itemSimpleAppInfo.getApk())) {
							
								if (4 == flag) {
									// 判断安装已安装列表中是否包含
									if (ManageService.installedMap
											.containsKey(apk)) {
										// 代表安装已安装的应用为旧版本，状态改为更新
										if (ManageService.installedMap.get(apk) < itemSimpleAppInfo
												.getVersioncode()) {
											flag = 8;
										} else {
											flag = 4;
										}
									} else {
										flag = 4;
									}
								}
								if (0 == flag) {
									// 判断安装已安装列表中是否包含
									if (ManageService.installedMap
											.containsKey(apk)) {
										// 代表安装已安装的应用为旧版本，状态改为更新
										if (ManageService.installedMap.get(apk) < itemSimpleAppInfo
												.getVersioncode()) {
											flag = 8;
										} else {
											flag = 0;
										}
									} else {
										flag = 0;
									}
								}
								itemSimpleAppInfo.setFlag(flag);
							}
						}
					}
				}
				// Notifies even when nothing matched.
				homeAdapter.notifyDataSetChanged();
			}
		}else{
			if (listAdapter != null && listAdapter.appList != null) {
				for (int i = 0; i < listAdapter.appList.size(); i++) {
					SimpleAppInfo simpleAppInfo = listAdapter.appList.get(i);
					if (apk.equals(simpleAppInfo.getApk())) {
						if (4 == flag) {
							// 判断安装已安装列表中是否包含
							if (ManageService.installedMap.containsKey(apk)) {
								// 代表安装已安装的应用为旧版本，状态改为更新
								if (ManageService.installedMap.get(apk) < simpleAppInfo
										.getVersioncode()) {
									flag = 8;
								} else {
									flag = 4;
								}
							} else {
								flag = 4;
							}
						}
						if (0 == flag) {
							// 判断安装已安装列表中是否包含
							if (ManageService.installedMap.containsKey(apk)) {
								// 代表安装已安装的应用为旧版本，状态改为更新
								if (ManageService.installedMap.get(apk) < simpleAppInfo
										.getVersioncode()) {
									flag = 8;
								} else {
									flag = 0;
								}
							} else {
								flag = 0;
							}
						}
						simpleAppInfo.setFlag(flag);
					}
				}
				listAdapter.notifyDataSetChanged();
			}
		}
		
	}

	/**
	 * Start, connecting and pause events leave the flags unchanged.
	 */
	public void onDownStart(String apk) {
		
	}
	public void onDownWaiting(String apk) {
		changeDownData(apk, 1);
	}

	public void onDownConnecting(String apk) {
		
	}

	public void onDownCreate(String apk) {
		changeDownData(apk, 2);
	}

	/**
	 * Every progress callback sets flag 2 and redraws the whole adapter.
	 */
	public void onDownProcessing(String apk, long finished, long total,
			long speed) {
		changeDownData(apk, 2);
	}

	public void onDownSuccess(String apk) {
		changeDownData(apk, 3);
	}

	public void onDownPause(String apk) {
		
	}

	public void onDownFailed(String apk) {
		changeDownData(apk, 7);
	}

	public void onDownDelete(String apk) {
		changeDownData(apk, 0);
	}

	public void onInstallSuccess(String apk) {
		changeDownData(apk, 4);
	}
	
	/**
	 * The load-more branch appends to the adapter made on an earlier first page. Otherwise a new
	 * adapter replaces the old one, and the banner header is shown only when banners exist.
	 */
	protected void setViewData(boolean isLoadMore, String showType) {
		if("0".equals(showType)){
			if (isLoadMore) {
				homeAdapter.addList(appList);
			} else {
				
				if(headBanners != null && headBanners.size() > 0){
					// Removed before adding so that a refresh does not add the header twice.
					common_list_view.removeHeaderView(headerView);
					common_list_view.addHeaderView(headerView);
					setBannerData();
				}
				homeAdapter = new HomeAdapter(getActivity(), appList, advBanners, list, type);
				common_list_view.setAdapter(homeAdapter);
			}
		}else{
			if (isLoadMore) {
				listAdapter.addList(appList);
			} else {
				
				if(headBanners != null && headBanners.size() > 0){
					common_list_view.removeHeaderView(headerView);
					common_list_view.addHeaderView(headerView);
					setBannerData();
				}
				
				listAdapter = new ListGameAdapter(getActivity(), appList);
				common_list_view.setAdapter(listAdapter);
			}
		}
		common_list_view.setOnScrollListener(this);
	}
}
