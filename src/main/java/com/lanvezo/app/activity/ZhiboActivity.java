/*
 * Live-broadcast category screen. onCreate requests the category list through a TaskManager;
 * taskWorking runs the request, and taskComplete passes the result to TaskExecutor.handleResult,
 * whose callback feeds showCategories. showCategories copies valid id/name pairs into parallel
 * arrays, and setupPages builds one fragment per category in a ViewPager with a tab strip. The
 * isRequesting flag blocks overlapping requests, and choosing a channel opens ZhiboDetailActivity.
 */
package com.lanvezo.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;

import com.lanvezo.app.MainApplication;
import com.lanvezo.app.R;
import com.lanvezo.app.bean.TaskResult;
import com.lanvezo.app.dialog.LoadingDialogHelper;
import com.lanvezo.app.fragments.FragmentViewPagerAdapter;
import com.lanvezo.app.fragments.PagerSlidingTabStrip;
import com.lanvezo.app.fragments.PagerSlidingTabStripWithMore;
import com.lanvezo.app.fragments.ViewPagerCompat;
import com.lanvezo.app.fragments.zhibofragment.GbFragment;
import com.lanvezo.app.fragments.zhibofragment.ZbFragment;
import com.lanvezo.app.fragments.zhibofragment.ZbFragmentListener;
import com.lanvezo.app.task.TaskExecutor;
import com.lanvezo.app.request.CategoryRequest;
import com.lanvezo.app.util.StringUtil;
import com.lanvezo.app.util.TaskListener;
import com.lanvezo.app.util.TaskManager;
import com.lanvezo.app.util.ToastUtil;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

public class ZhiboActivity extends BaseActivity implements FragmentViewPagerAdapter.OnPageSelectedListener,
		ZbFragmentListener, TaskListener {

	private View netErrorView;
	private View contentView;
	private ViewPagerCompat viewPager;
	private PagerSlidingTabStripWithMore tabsWithMore;
	private PagerSlidingTabStrip tabStrip;
	private FragmentViewPagerAdapter pagerAdapter;
	private Context context;

	private final String TAG = "ZhiboActivity";

	/**
	 * Each instance of this screen has its own manager and in-flight flag, so a recreated screen
	 * requests again while the old one's request is still running.
	 */
	private TaskManager taskManager;

	/**
	 * Parallel arrays sized to the response; slots after the first invalid entry stay null and 0.
	 */
	private String[] categoryNames = null;
	private int[] categoryIds = null;
	private int currentPage = 0;

	private List<Fragment> fragments = new ArrayList<Fragment>();
	private List<String> titles = new ArrayList<String>();
	/**
	 * Set by requestCategories and cleared only in showCategories, which runs when the task
	 * completes.
	 */
	private boolean isRequesting = false;

	private TaskResult taskResult = null;


	/**
	 * Copying stops at the first entry with an empty name or an id below 1. For example,
	 * [{id:3,name:"A"},{name:"B"}] gives arrays of length 2 with only index 0 filled, and
	 * setupPages stops at the null. Any exception shows the error view instead.
	 */
	private void showCategories(JsonNode data) {
		isRequesting = false;
		setLoading(false);
		if (data == null) {
			netErrorView.setVisibility(View.VISIBLE);
			contentView.setVisibility(View.GONE);
		} else {
			try{
			int length = data.size();
			categoryIds = new int[length];
			categoryNames = new String[length];
			int j = 0;
			
			for (int i = 0; i < length; i++) {
				JsonNode idNode = null;
				JsonNode nameNode = data.get(i).findValue("name");
				if (nameNode == null || StringUtil.isEmpty(nameNode.asText())) {
					break;
				}
				idNode = data.get(i).findValue("id");
				// asInt(-1) turns a missing or non-numeric id into -1, so it is rejected.
				if (idNode == null || idNode.asInt(-1) < 1) {
					break;
				}
				categoryIds[j] = idNode.asInt();
				categoryNames[j] = nameNode.asText();
				j++;
			}
				setupPages();
				netErrorView.setVisibility(View.GONE);
			contentView.setVisibility(View.VISIBLE);
			}catch(Exception e){
				netErrorView.setVisibility(View.VISIBLE);
				contentView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A new TaskManager is made for each request; the URL string is also the key that taskWorking
	 * and taskComplete match on.
	 */
	private void requestCategories() {
		if (!isRequesting) {
			isRequesting = true;
			setLoading(true);
			taskManager = new TaskManager(this);
			taskManager.load("https://videoapi.example/video/tv_category");
		}
	}

	private void setupPages() {
		// Stops at the first empty name, matching where showCategories stopped copying; fragments
		// and titles are appended to the existing lists.
		for (int i = 0; i < categoryNames.length; i++) {
			if (StringUtil.isEmpty(categoryNames[i])) {
				break;
			}
			// This one literal category name selects GbFragment; every other name gets a
			// ZbFragment.
			if (categoryNames[i].equals("广播")) {
				Fragment gbf = GbFragment.newInstance(categoryNames[i], categoryIds[i]);
				fragments.add(gbf);
				titles.add(categoryNames[i]);
			} else {
				Fragment fragment = ZbFragment.newInstance(categoryNames[i], categoryIds[i]);
				fragments.add(fragment);
				titles.add(categoryNames[i]);
			}
		}

		pagerAdapter = new FragmentViewPagerAdapter(getSupportFragmentManager(), fragments, titles, this, viewPager);
		this.viewPager.setViewTouchMode(true);
		this.viewPager.setAdapter(pagerAdapter);
		this.tabStrip.setViewPager(viewPager);
		this.tabStrip.setOnPageChangeListener(pagerAdapter);
		this.tabStrip.setShouldExpand(true);
	}

	@Override
	public void onPageSelected(int page) {
		currentPage = page;
	}

	@Override
	public void onContentSelected(int channelId, String channelName) {
		Intent intent = new Intent(this, ZhiboDetailActivity.class);
		// The channel id is passed as a string under "tid".
		intent.putExtra("tid", String.valueOf(channelId));
		intent.putExtra("title", channelName);
		startActivity(intent);
	}

	@Override
	public void setLoading(boolean showOrHide) {
		if (showOrHide) {
			LoadingDialogHelper.showLoading(context);
		} else {
			LoadingDialogHelper.dismissLoading();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zhibo);

		context = this;

		netErrorView = findViewById(R.id.common_net_cannot_use);
		contentView = findViewById(R.id.contentView);
		viewPager = (ViewPagerCompat) contentView.findViewById(R.id.view_pager);
		tabsWithMore = (PagerSlidingTabStripWithMore) contentView.findViewById(R.id.tabs_with_more);
		tabStrip = tabsWithMore.getTab();
		tabsWithMore.setShowMoreBtn(false);

		netErrorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> monitored = new ArrayList<Object>();
				monitored.add(v);
				MobileDispatcher.monitorListener(monitored, "com/lanvezo/app/activity/ZhiboActivity$1", "onClick",
						"onClick(Landroid/view/View;)V");
				if (isRequesting) {
					ToastUtil.show(context, "你点太快了,数据还在请求中~");
				} else {
					requestCategories();
				}
			}
		});

		requestCategories();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		Fragment current = null;
		// An out-of-range page index is caught and leaves current null.
		try {
			 current = fragments.get(this.currentPage);
		} catch (Exception e) {
		}
		// Other keys are swallowed; a GbFragment page first hands them to its volume control.
		if (current == null) {
			return true;
		}
		if (current instanceof GbFragment) {
			GbFragment.adjustVolume(keyCode, event);
			return true;
		}
		return true;
	}

	@Override
	public void onPause() {
		MainApplication.setAppVisible(false);
		super.onPause();
	}

	@Override
	public void onResume() {
		MainApplication.setAppVisible(true);
		super.onResume();
	}

	@Override
	protected void prepareTopbar() {
		setTopbarLogoWithItem(R.string.zhibo);
		setTopbarLogo(false);
		setTopbarTitle(R.string.zhibo);
		setTopbarRightLayout(true, false, false, false);
	}

	@Override
	public String taskWorking(String[] params) {
		String result = null;
		if (params[0].equals("https://videoapi.example/video/tv_category")) {
			CategoryRequest request = new CategoryRequest(context);
			taskResult = new TaskResult();
			result = TaskExecutor.execute(context, request, taskResult);
		}
		return result;
	}

	@Override
	public void taskComplete(String result, String[] params) {
		if (taskManager != null) {
			// The manager is cancelled before the result is handled.
			taskManager.cancel();
		}
		if (params[0].equals("https://videoapi.example/video/tv_category")) {
			TaskExecutor.handleResult(context, result, taskResult, new TaskExecutor.ResultCallback(){

				@Override
				public void dealDataAfterTaskFinished(JsonNode data, JsonNode msg) {
					showCategories(data);
				}
				
			});
		}
	}
}
