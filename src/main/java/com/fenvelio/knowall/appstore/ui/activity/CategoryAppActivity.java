/*
 * Lists the apps of one column or category in a paged pull-down list, chosen by the id, title and
 * type intent extras. initData sends an AppListRequestTask for currentPage. Its onPost replaces or
 * extends the ListGameAdapter, uses the page size to decide whether more pages exist, and sets
 * canLoad again. Reaching the bottom of the list loads the next page and onRefresh reloads page 1,
 * with canLoad allowing only one request at a time. Between onCreate and onDestroy the activity is
 * DownChangeReceiver.searchlistDownListener, and download events update matching items through
 * changeDownData.
 */
package com.fenvelio.knowall.appstore.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.fenvelio.knowall.appstore.R;
import com.fenvelio.knowall.appstore.adapter.CategoryAdapter;
import com.fenvelio.knowall.appstore.adapter.ListGameAdapter;
import com.fenvelio.knowall.appstore.bean.Data;
import com.fenvelio.knowall.appstore.bean.SimpleAppInfo;
import com.fenvelio.knowall.appstore.config.GlobalConfig;
import com.fenvelio.knowall.appstore.config.IApiUrl;
import com.fenvelio.knowall.appstore.custom.DropDownListView;
import com.fenvelio.knowall.appstore.down.DownChangeListener;
import com.fenvelio.knowall.appstore.request.QueryAppListRespBody;
import com.fenvelio.knowall.appstore.service.DownChangeReceiver;
import com.fenvelio.knowall.appstore.service.ManageService;
import com.fenvelio.knowall.appstore.task.AppListRequestTask;
import com.fenvelio.knowall.appstore.util.AsyncUtils;
import com.fenvelio.knowall.appstore.util.CommonUtility;
import com.fenvelio.knowall.appstore.util.PreferenceUtils;

import java.util.Arrays;
import java.util.List;

public class CategoryAppActivity extends Activity implements View.OnClickListener, AbsListView.OnScrollListener, DropDownListView.IXListViewListener,DownChangeListener {
	/******下拉控件相关****/
	private DropDownListView common_list_view;

	/**
	 * Holds only the page from the latest response, not everything shown; onScroll checks only
	 * that it is non-empty.
	 */
	protected List<SimpleAppInfo> appList;
	private ListGameAdapter listAdapter;

	/**
	 * Starts false, so scrolling and refresh are ignored until the first response arrives. onPost
	 * sets it back to true after every request, whether or not it succeeded.
	 */
	protected boolean canLoad;

	/**
	 * Starts false and is recomputed from each successful page. It is read to gate load-more and
	 * to decide whether the footer needs removing.
	 */
	protected boolean hasMoreData;

	/**
	 * The next page to request. It is 1 for a fresh load, moves on after each full page and goes
	 * back to 1 after a short one.
	 */
	private int currentPage = 1;

	private View footerView;
	
	private GridView category_grid;

	private CategoryAdapter adapter;
	

	/*********请求参数***********/
	private String columnId;
	private String type;

	/**********title栏相关******/
	private TextView title_left_tv;
	private String title;
	private ImageView sub_option_iv;
	private RelativeLayout home_title_bar;
	private RelativeLayout net_null_rl;
	private TextView net_null_tv;
	private ImageView net_null_iv;


	/*****************生命周期****************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 MobileDispatcher.enterActivityLifeCycleMethod(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drop_down_only_list_view);
		// Cleared in onDestroy, so events reach this activity only while it exists.
		DownChangeReceiver.searchlistDownListener = this;
		initView();
		initData(false);
		 MobileDispatcher.insertActivityLifeCycleMethod(this,false,"onCreate");
	}

	@Override
	protected void onDestroy() {
		DownChangeReceiver.searchlistDownListener=null;
		super.onDestroy();
	}
	
	/***************初始化视图*************/
	private void initView(){
		columnId = this.getIntent().getStringExtra("id");
		title = this.getIntent().getStringExtra("title");
		type = this.getIntent().getStringExtra("type");
		home_title_bar =(RelativeLayout) this.findViewById(R.id.home_title_bar);
		home_title_bar.setVisibility(View.VISIBLE);
		category_grid = (GridView) this.findViewById(R.id.category_grid);
		
		title_left_tv = (TextView) findViewById(R.id.title_left_tv);
		title_left_tv.setText(this.title);
		title_left_tv.setOnClickListener(this);

		sub_option_iv = (ImageView) findViewById(R.id.sub_option_iv);
		sub_option_iv.setVisibility(View.VISIBLE);
		sub_option_iv.setImageResource(R.drawable.pic_save_narmal);
		sub_option_iv.setOnClickListener(this);

		common_list_view = (DropDownListView) findViewById(R.id.common_list_view); 
		common_list_view.setXListViewListener(this);
		net_null_rl= (RelativeLayout) this.findViewById(R.id.net_null_rl);
		net_null_iv = (ImageView) this.findViewById(R.id.net_null_iv);
		net_null_tv = (TextView) this.findViewById(R.id.net_null_tv);
		footerView = LayoutInflater.from(CategoryAppActivity.this).inflate(R.layout.drop_down_list_footer, null);
		// Standard AdapterView behaviour shows the no-network layout whenever the list has no
		// adapter or no items, including before the first response.
		common_list_view.setEmptyView(net_null_rl);
	}
	
	/**
	 * 拉取显示数据
	 * 
	 * @param isLoadMore
	 *            是否加载下一页
	 */
	public void initData(final boolean isLoadMore){
		if(!isLoadMore){
			currentPage = 1;
		}
		// An empty or null type selects URL_COLUMN_APPS; any other value selects
		// URL_CATEGORY_APPS.
		String url = TextUtils.isEmpty(type)? IApiUrl.URL_COLUMN_APPS:IApiUrl.URL_CATEGORY_APPS;
		AsyncUtils.execute(new AppListRequestTask(CategoryAppActivity.this, null, true, currentPage, columnId,url) {
			@Override
			public void onPost(boolean success, Data<QueryAppListRespBody> data, String failMessage) {
				if(success){
					// Head status 200 is the only code treated as data. Any other status shows the
					// server's message as a toast and leaves the list and paging unchanged.
					if(200 == data.getHead().getSt()){
						appList = data.getBody().getAppInfoList();
						setViewData(isLoadMore);
						// hasMoreData still holds the previous response's value here, which is
						// true whenever onScroll could have added the footer.
						if (hasMoreData) {
							common_list_view.removeFooterView(footerView);
						}
						// A page shorter than GlobalConfig.PAGE_SIZE is the last one: hasMoreData
						// turns false and currentPage resets to 1. A full page, or a null list,
						// sets hasMoreData and moves currentPage on, for example from 1 to 2, so
						// the next scroll asks for page 2.
						if (appList != null && appList.size() < GlobalConfig.PAGE_SIZE) {
							hasMoreData = false;
							currentPage = 1;
						} else {
							hasMoreData = true;
							currentPage++;
						}
					} else {
						// 901: session expired, clear the stored session
						if(901 == data.getHead().getSt()){
							PreferenceUtils.setStringValue(PreferenceUtils.SESSION_I, "");
						}
						CommonUtility.showToast(CategoryAppActivity.this, data.getHead().getMsg());
					}
				}
				// Also runs when success is false, so a failed request does not leave canLoad stuck
				// at false.
				common_list_view.onBottomComplete();
				canLoad = true;
				super.onPost(success, data, failMessage);
			}
		});
	}

	/**
	 * 显示数据
	 * 
	 * @param isLoadMore
	 */
	
	protected void setViewData(boolean isLoadMore) {
		// Appending needs an existing adapter. Load-more starts only once appList is non-empty,
		// which happens only after a fresh load has created the adapter.
		if (isLoadMore) {
			listAdapter.addList(appList);
		} else {
			listAdapter = new ListGameAdapter(this, appList);
			common_list_view.setAdapter(listAdapter);
		}
		
		// The scroll listener is attached only once data has arrived, so loading at the bottom of
		// the list cannot start before the first page.
		common_list_view.setOnScrollListener(this);
	}

	
	@Override
	public void onClick(View v) {
		MobileDispatcher.monitorListener(Arrays.<Object>asList(v),"com/fenvelio/knowall/appstore/ui/activity/CategoryAppActivity","onClick","onClick(Landroid/view/View;)V");
				switch(v.getId()){
				case R.id.title_left_tv:
					finish();
					break;
				case R.id.sub_option_iv:
					startActivity(new Intent(this,DownloadManagerActivity.class));
					break;
				}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// A list that fits on screen or is scrolled to the top has firstVisibleItem 0 and never
		// triggers load-more. For example, 5 items all visible give 0 + 5 == 5 but return here
		// first.
		if (firstVisibleItem == 0) {
			return;
		}
		// reached the bottom: load the next page
		if (firstVisibleItem + visibleItemCount == totalItemCount) {
			// With no network nothing changes, so canLoad stays true and the next scroll tries
			// again.
			if (!CommonUtility.isNetworkAvailable(this)) {
				return;
			}
			// canLoad is cleared before the request, so repeated onScroll calls during the same
			// scroll do not start a second load.
			if (hasMoreData && appList != null && appList.size() > 0 && canLoad) {
				canLoad = false;
				// Removed first: a failed load leaves its footer, which must not be added twice.
				common_list_view.removeFooterView(footerView);
				common_list_view.addFooterView(footerView);
				initData(true);
			}
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onRefresh() {
		// Ignored while another request is in flight. Otherwise it restarts from page 1 and
		// replaces the adapter.
		if (canLoad) {
			canLoad = false;
			currentPage = 1;
			initData(false);
		}
	}

	@Override
	public void onLoadMore() {
		
	}

	@Override
	public void onDownStart(String apk) {
		
	}

	@Override
	public void onDownConnecting(String apk) {
		
	}

	@Override
	public void onDownProcessing(String apk, long finished, long total, long speed) {
		// Each event maps to one flag value: waiting 1, create and processing 2, success 3,
		// install 4, delete 0, failure 7.
		changeDownData(apk,2);
		
	}

	@Override
	public void onDownPause(String apk) {
		
	}

	@Override
	public void onDownSuccess(String apk) {
		changeDownData(apk,3);
		
	}

	@Override
	public void onDownCreate(String apk) {
		changeDownData(apk,2);
		
	}

	@Override
	public void onDownDelete(String apk) {
		changeDownData(apk,0);
		
	}

	@Override
	public void onInstallSuccess(String apk) {
		changeDownData(apk,4);
	}

	@Override
	public void onDownFailed(String apk) {
		changeDownData(apk, 7);
	}

	@Override
	public void onDownWaiting(String apk) {
		changeDownData(apk,1);
		
	}
	
	 @Override
	    public void onStart() {
			 MobileDispatcher.enterActivityLifeCycleMethod(this);
	        super.onStart();
	         MobileDispatcher.insertActivityLifeCycleMethod(this,false,"onStart");
	    }

	    @Override
	    public void onStop() {
			 MobileDispatcher.enterActivityLifeCycleMethod(this);
	        super.onStop();
	         MobileDispatcher.insertActivityLifeCycleMethod(this,false,"onStop");
	    }
	
	 /**
     * 改变当前数据的状态
     * @param apk
     * @param flag
     */
    public void changeDownData( String apk , int flag ){
    	// Nothing to update before the first page has built the adapter.
    	if(listAdapter==null || listAdapter.appList == null){
			return;
		}
		for( int j = 0 ; j<listAdapter.appList.size() ; j ++ ){
			
			SimpleAppInfo appInfo = listAdapter.appList.get(j);
			
			// apk must be non-null. Every list entry with a matching apk is updated, not just the
			// first.
			if(apk.equals(appInfo.getApk())){
				// an older installed version means the app can be updated (8)
				if(4==flag){
					// For an install or delete event, an installed version code lower than the
					// entry's versioncode turns the flag into 8. For example, installed 3 against
					// listed 5 gives 8, while installed 5, or an app absent from installedMap,
					// keeps 4 or 0.
					if(ManageService.installedMap.containsKey(apk) && ManageService.installedMap.get(apk)< appInfo.getVersioncode()){
						flag = 8;
					}else{
						flag = 4;
					}
				}
				if(flag == 0 ){
					if(ManageService.installedMap.containsKey(apk) && ManageService.installedMap.get(apk)< appInfo.getVersioncode()){
						flag = 8;
					}else{
						flag = 0;
					}
				}				
				appInfo.setFlag(flag);
			}
		}
		
		// Redraws once after the loop, even when no entry matched.
		listAdapter.notifyDataSetChanged();
	}	
	
}
