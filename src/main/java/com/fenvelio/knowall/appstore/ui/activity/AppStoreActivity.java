/*
 * Builds the store's home screen as a tabbed pager with one HomeFragment per column sent by the
 * server. onCreate registers this activity as DownChangeReceiver.listDownListener, starts
 * ManageService, wires the views, then runs a ColumnsRequestTask. That task's onPost stores the
 * column body in the static result, using the locally cached copy when the request fails, and
 * calls setViewData to build the tabs. A page fetches its own data only when it is first selected,
 * using the matching column's fields. Every download and install callback is forwarded to every
 * HomeFragment so each page can update its items.
 */
package com.fenvelio.knowall.appstore.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.fenvelio.knowall.appstore.R;
import com.fenvelio.knowall.appstore.adapter.FragmentViewPagerAdapter;
import com.fenvelio.knowall.appstore.adapter.HomeFragmentAdapter;
import com.fenvelio.knowall.appstore.bean.Data;
import com.fenvelio.knowall.appstore.config.IApiUrl;
import com.fenvelio.knowall.appstore.custom.PagerSlidingTabStrip;
import com.fenvelio.knowall.appstore.dao.LocalCacheDao;
import com.fenvelio.knowall.appstore.down.DownChangeListener;
import com.fenvelio.knowall.appstore.request.ColumnsRespBody;
import com.fenvelio.knowall.appstore.service.DownChangeReceiver;
import com.fenvelio.knowall.appstore.service.ManageService;
import com.fenvelio.knowall.appstore.task.ColumnsRequestTask;
import com.fenvelio.knowall.appstore.ui.fragment.HomeFragment;
import com.fenvelio.knowall.appstore.util.AsyncUtils;
import com.fenvelio.knowall.appstore.util.BDebug;
import com.fenvelio.knowall.appstore.util.CommonUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppStoreActivity extends FragmentActivity implements View.OnClickListener, FragmentViewPagerAdapter.OnExtraPageChangeListener, DownChangeListener {
	private PagerSlidingTabStrip tabs;

	private ImageView sub_option_iv;

	private TextView title_left_tv;

	private ViewPager pager;
	private FragmentViewPagerAdapter adapter;
	/**
	 * Parallel to title and to result.getColumns(): entry i is the page for column i, which
	 * onExtraPageSelected relies on when it uses one position for both lists.
	 */
	private List<Fragment> fragments = new ArrayList<Fragment>();

	private List<String> title = new ArrayList<String>();

	private RelativeLayout net_null_rl;

	private HomeFragmentAdapter mAdapter;

	/**
	 * Static, so it outlives this instance; it is written only in initData's callback and read by
	 * setViewData and onExtraPageSelected.
	 */
	protected static ColumnsRespBody result;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 MobileDispatcher.enterActivityLifeCycleMethod(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_store_main);

		// Download events relayed through DownChangeReceiver's static listDownListener reach the
		// on* callbacks below, which forward them to every page.
		DownChangeReceiver.listDownListener = this;
		startService(new Intent(this, ManageService.class));
		initView();
		initData();
		 MobileDispatcher.insertActivityLifeCycleMethod(this,false,"onCreate");
	}

	private void initView() {
		pager = (ViewPager) findViewById(R.id.home_switch_viewPager);
		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		title_left_tv = (TextView) findViewById(R.id.title_left_tv);
		title_left_tv.setText(this.getResources().getString(R.string.home_title));
		title_left_tv.setOnClickListener(this);
		tabs.setIndicatorColorResource(R.color.common_title_bg);
		tabs.setIndicatorHeight(CommonUtility.dip2px(this, 2));
		tabs.setTextSize(CommonUtility.dip2px(this, 16));
		tabs.setTextColorResource(R.color.tab_text);
		tabs.setSelectedTextColorResource(R.color.tab_text);
		tabs.setBackgroundResource(R.color.white);
		tabs.setUnderlineColorResource(R.color.tab_line);
		tabs.setUnderlineHeight(CommonUtility.dip2px(this, 2));
		tabs.setDividerColorResource(android.R.color.transparent);

		sub_option_iv = (ImageView) findViewById(R.id.sub_option_iv);
		sub_option_iv.setVisibility(View.VISIBLE);
		sub_option_iv.setImageResource(R.drawable.pic_save_narmal);
		sub_option_iv.setOnClickListener(this);

		net_null_rl = (RelativeLayout) findViewById(R.id.net_null_rl);
	}

	protected void setViewData() {
		// A null body or a null column list shows the empty-state layout and returns without
		// giving the pager an adapter. Because result is static, a failed request with no cache
		// keeps whatever value an earlier run left there, so the tabs may still be built from it.
		if (result == null || (result != null && result.getColumns() == null)) {
			net_null_rl.setVisibility(View.VISIBLE);
			return;
		} else {
			net_null_rl.setVisibility(View.GONE);
		}

		// Appends one title and one new HomeFragment per column, so three columns give three tabs
		// in server order. The lists are not cleared first, so each call adds to what is already
		// there.
		for (int i = 0; i < result.getColumns().size(); i++) {
			title.add(result.getColumns().get(i).getName());
			fragments.add(new HomeFragment());
		}
		// This activity is passed to the adapter together with the pager. The tab strip reports
		// page changes to the adapter, and this class implements OnExtraPageChangeListener to
		// receive onExtraPageSelected.
		adapter = new FragmentViewPagerAdapter(getSupportFragmentManager(), fragments, title,this,pager);
		pager.setAdapter(adapter);
		tabs.setViewPager(pager);
		tabs.setOnPageChangeListener(adapter);
	}

	private void initData() {
		AsyncUtils.execute(new ColumnsRequestTask(this, null, true, IApiUrl.URL_COLUMNS, "") {
			@Override
			public void onPost(boolean success, Data<ColumnsRespBody> data, String failMessage) {
				BDebug.e("cache", "" + success);
				if (success) {
					// On success the server body replaces result directly.
					AppStoreActivity.result = data.getBody();
				} else {
					// fall back to the locally cached column list
					String cache = LocalCacheDao.getInstance().queryCache(getCacheId(), getServerUrl());
					// The cache is looked up by the task's own cache id and server URL. An empty
					// or missing entry leaves result unchanged.
					if (!TextUtils.isEmpty(cache)) {
						// The cached text holds the whole Data envelope, so it is parsed with a
						// TypeReference that keeps the ColumnsRespBody generic type, and then only
						// its body is kept.
						Data<ColumnsRespBody> cached = JSON.parseObject(cache, new TypeReference<Data<ColumnsRespBody>>() {
						});
						AppStoreActivity.result = cached.getBody();
					}
				}
				// setViewData runs on both paths, before the task's own onPost handling, so the
				// empty-state view reflects whichever source supplied result.
				setViewData();
				super.onPost(success, data, failMessage);
			}
		});
	}

	@Override
	public void onClick(View v) {
		MobileDispatcher.monitorListener(Arrays.<Object>asList(v),"com/fenvelio/knowall/appstore/ui/activity/AppStoreActivity","onClick","onClick(Landroid/view/View;)V");
				// The title text works as a back button, and the icon opens the download manager.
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
	public void onExtraPageSelected(int position) {
		// position comes from the pager and also indexes result.getColumns(). This holds because
		// setViewData built both lists in the same order.
		Fragment fragment = fragments.get(position);
		if (fragment instanceof HomeFragment) {
			HomeFragment frag = (HomeFragment) fragment;
			// load the page lazily the first time it is shown
			if (frag.appList == null || (frag.appList != null && frag.appList.size() == 0) ) {
				// Only a fragment whose appList is null or empty and whose currentPage is still 1
				// is initialised, so returning to a page that already has items does not fetch it
				// again. The column's id, showtype, children and type are passed, followed by
				// false.
				if(frag.currentPage==1){
					frag.initData(result.getColumns().get(position).getId(), result.getColumns().get(position).getShowtype(),
							result.getColumns().get(position).getChildren(),result.getColumns().get(position).getType(),false);
				}
			}
		}
		
	}

	@Override
	public void onDownStart(String apk) {
		// Every download callback fans out to all HomeFragments in this same way.
		for(int i=0;i<fragments.size();i++){
			Fragment fragment = fragments.get(i);
			if(fragment instanceof HomeFragment){
				((HomeFragment)fragment).onDownStart(apk);
			}
		}
		
	}

	@Override
	public void onDownConnecting(String apk) {
		for(int i=0;i<fragments.size();i++){
			Fragment fragment = fragments.get(i);
			if(fragment instanceof HomeFragment){
				((HomeFragment)fragment).onDownConnecting(apk);
			}
		}
		
	}

	@Override
	public void onDownProcessing(String apk, long finished, long total, long speed) {
		for(int i=0;i<fragments.size();i++){
			Fragment fragment = fragments.get(i);
			if(fragment instanceof HomeFragment){
				((HomeFragment)fragment).onDownProcessing(apk, finished, total, speed);
			}
		}
		
	}

	@Override
	public void onDownPause(String apk) {
		for(int i=0;i<fragments.size();i++){
			Fragment fragment = fragments.get(i);
			if(fragment instanceof HomeFragment){
				((HomeFragment)fragment).onDownPause(apk);
			}
		}
		
	}

	@Override
	public void onDownSuccess(String apk) {
		for(int i=0;i<fragments.size();i++){
			Fragment fragment = fragments.get(i);
			if(fragment instanceof HomeFragment){
				((HomeFragment)fragment).onDownSuccess(apk);
			}
		}
		
	}

	@Override
	public void onDownCreate(String apk) {
		for(int i=0;i<fragments.size();i++){
			Fragment fragment = fragments.get(i);
			if(fragment instanceof HomeFragment){
				((HomeFragment)fragment).onDownCreate(apk);
			}
		}
		
	}

	@Override
	public void onDownDelete(String apk) {
		for(int i=0;i<fragments.size();i++){
			Fragment fragment = fragments.get(i);
			if(fragment instanceof HomeFragment){
				((HomeFragment)fragment).onDownDelete(apk);
			}
		}
		
	}

	@Override
	public void onInstallSuccess(String apk) {
		for(int i=0;i<fragments.size();i++){
			Fragment fragment = fragments.get(i);
			if(fragment instanceof HomeFragment){
				((HomeFragment)fragment).onInstallSuccess(apk);
			}
		}
		
	}

	@Override
	public void onDownFailed(String apk) {
		for(int i=0;i<fragments.size();i++){
			Fragment fragment = fragments.get(i);
			if(fragment instanceof HomeFragment){
				((HomeFragment)fragment).onDownFailed(apk);
			}
		}
		
	}

	@Override
	public void onDownWaiting(String apk) {
		for(int i=0;i<fragments.size();i++){
			Fragment fragment = fragments.get(i);
			if(fragment instanceof HomeFragment){
				((HomeFragment)fragment).onDownWaiting(apk);
			}
		}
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
}
