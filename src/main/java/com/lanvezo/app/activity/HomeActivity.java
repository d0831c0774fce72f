/*
 * Sets up the home screen. It builds a fixed list of six tabs, creates a HomeFragment in a
 * ViewPagerCompat for each shown tab, and loads a fragment's data when its page is selected.
 * onCreate also opens JPushReceiveActivity when push extras were saved, and starts a user-info
 * sync when the network is up; its messages lead to a VIP toast or to a dialog that goes on to
 * subscription or login. Upgrade notices are handled on resume, either by handling stored upgrade
 * info or by registering a receiver that onPause unregisters. fragments and titles are filled in
 * step with tabs, so one page position indexes all three.
 */
package com.lanvezo.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.lanvezo.app.MainApplication;
import com.lanvezo.app.R;
import com.lanvezo.app.bean.HomeTab;
import com.lanvezo.app.fragments.FragmentViewPagerAdapter;
import com.lanvezo.app.fragments.PagerSlidingTabStrip;
import com.lanvezo.app.fragments.PagerSlidingTabStripWithMore;
import com.lanvezo.app.fragments.ViewPagerCompat;
import com.lanvezo.app.fragments.home.HomeFragment;
import com.lanvezo.app.upgrade.HomeUpgradeBroadcastReceiver;
import com.lanvezo.app.upgrade.UpgradeManager;
import com.lanvezo.app.user.UserInfoSyncThread;
import com.lanvezo.app.util.NetworkUtil;
import com.lanvezo.app.util.ResourceUtil;
import com.lanvezo.app.util.SharedData;
import com.lanvezo.app.util.ToastUtil;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends BaseActivity implements View.OnClickListener, FragmentViewPagerAdapter.OnPageSelectedListener {

	private Context context;

	private ViewPagerCompat viewPager;

	private List<HomeTab> tabs;
	private PagerSlidingTabStripWithMore tabsWithMore;
	private PagerSlidingTabStrip tabStrip;

	/**
	 * Filled by setupViewPager in the same order as tabs, so index i in fragments and titles
	 * matches tabs.get(i).
	 */
	private List<Fragment> fragments = new ArrayList<Fragment>();
	private List<String> titles = new ArrayList<String>();
	private View netErrorView;
	private LinearLayout contentLayout;
	/**
	 * Starts true and is not changed in this class. It hides the tab strip and limits the pager to
	 * the first tab.
	 */
	private boolean hideTabs = true;
	private FragmentViewPagerAdapter pagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_home);
		context = this;

		// Marks the home screen as created in MainApplication before any views or tabs are built.
		MainApplication.setHomeCreated(true);
		initViews();

		loadTabs();


		String extra = SharedData.getInstance().getString("PUSH_EXTRAS");
		// Needs at least two characters after trimming. A stored "{}" opens JPushReceiveActivity,
		// while null, blank or a single character does nothing.
		if (extra != null && extra.trim().length() > 1) {
			Intent myIntent = new Intent(context, JPushReceiveActivity.class);
			// CLEAR_TOP with NEW_TASK starts the push screen as a new task, or closes the
			// activities above an existing instance of it.
			myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(myIntent);
		}

		checkNetwork();

	}

	@Override
	public void onPause() {
		// Stops listening for upgrade broadcasts while the screen is not in front. onResume
		// registers the receiver again when no upgrade info is stored.
		HomeUpgradeBroadcastReceiver.unregister(context);
		super.onPause();
	}

	@Override
	public void onResume() {

		// 注册接收升级通知的广播
		if (UpgradeManager.getUpgradeInfo() == null) {
			HomeUpgradeBroadcastReceiver.register(context);
		} else {
			// When upgrade info is already stored, it is handled at once instead of waiting for a
			// broadcast.
			JsonNode actionInfo = UpgradeManager.getUpgradeInfo();
			UpgradeManager.handleUpgrade(context, actionInfo);
		}
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false for the back key and true for every other key, and never calls the base
		// onKeyDown.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			return false;
		}
		return true;
	}

	private void initViews() {
		netErrorView = findViewById(R.id.common_net_cannot_use);
		contentLayout = (LinearLayout) findViewById(R.id.linearlayout_content);
		viewPager = (ViewPagerCompat) contentLayout.findViewById(R.id.view_pager);
		tabsWithMore = (PagerSlidingTabStripWithMore) contentLayout.findViewById(R.id.tabs_with_more);
		// The tab strip sits inside tabsWithMore. Its divider and arrow are styled here even when
		// the whole container is hidden.
		tabStrip = tabsWithMore.getTab();
		tabsWithMore.setShowMoreBtn(false);
		if (hideTabs) {
			tabsWithMore.setVisibility(View.GONE);
		}
		tabStrip.setDividerColorResource(android.R.color.transparent);
		tabStrip.setIndicatorArrow(R.drawable.pager_sliding_tab_arrow);
	}

	private void loadTabs() {
		// Tab ids run from 1 to 6 in display order. onPageSelected passes the id at the selected
		// position to HomeFragment.loadData.
		tabs = new ArrayList<HomeTab>();
		HomeTab homeTab = new HomeTab();
		homeTab.setTabId(1);
		homeTab.setTabTitle("首页");
		tabs.add(homeTab);

		homeTab = new HomeTab();
		homeTab.setTabId(2);
		homeTab.setTabTitle("大电影");
		tabs.add(homeTab);

		homeTab = new HomeTab();
		homeTab.setTabId(3);
		homeTab.setTabTitle("热辣综艺");
		tabs.add(homeTab);

		homeTab = new HomeTab();
		homeTab.setTabId(4);
		homeTab.setTabTitle("特别推荐");
		tabs.add(homeTab);

		homeTab = new HomeTab();
		homeTab.setTabId(5);
		homeTab.setTabTitle("口袋影讯");
		tabs.add(homeTab);

		homeTab = new HomeTab();
		homeTab.setTabId(6);
		homeTab.setTabTitle("院线首映");
		tabs.add(homeTab);

		setupViewPager();
	}

	protected void setupViewPager() {
		netErrorView.setVisibility(View.GONE);
		contentLayout.setVisibility(View.GONE);
		// Both views start hidden, and then exactly one is shown: the error view when there are no
		// tabs, the content otherwise. With the six tabs from loadTabs, the content branch is
		// taken.
		if (tabs == null || (tabs != null && tabs.size() < 1)) {
			netErrorView.setVisibility(View.VISIBLE);
		} else {
			contentLayout.setVisibility(View.VISIBLE);
			for (int i = 0; i < tabs.size(); i++) {
				titles.add(tabs.get(i).getTabTitle());
				HomeFragment homeFragment = new HomeFragment();
				fragments.add(homeFragment);
				// With hideTabs true, i >= 0 already holds at i = 0, so the loop stops after one
				// pass. That leaves one title and one HomeFragment, both for tab id 1. With
				// hideTabs false, every tab gets a page.
				if (hideTabs && i >= 0) {
					break;
				}
			}

			// The adapter gets this activity as its OnPageSelectedListener and is also set as the
			// strip's page-change listener.
			pagerAdapter = new FragmentViewPagerAdapter(getSupportFragmentManager(), fragments, titles, this, viewPager);
			viewPager.setAdapter(pagerAdapter);
			tabStrip.setViewPager(viewPager);
			tabStrip.setOnPageChangeListener(pagerAdapter);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void prepareTopbar() {
		setTopbarCenterLogo(true);
		setTopbarLogo();
		setTopbarLogoWithItem("");
		setTopbarRightLayout(true, true, false, true);
	}

	@Override
	public void onClick(View v) {
		List<Object> list = new ArrayList<Object>();
		list.add(v);
		MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/HomeActivity", "onClick",
				"onClick(Landroid/view/View;)V");
		switch (v.getId()) {

		case R.id.common_net_cannot_use:
			// Shows the literal text "common_net_cannot_use", not a string resource.
			ToastUtil.show(context, "common_net_cannot_use");
			break;

		default:
			break;
		}
	}

	private void showSubscribeDialog(final int code) {
		new SweetAlertDialog(HomeActivity.this, 3)
				.b(ResourceUtil.getString(R.string.str_normal))
				.a("提示").c("下次再说").d("去订购")
				.a(true).a(new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog sweetAlertDialog) {
				// Code 11 opens XinJiangActivity only if the user is still not VIP when the button
				// is clicked. Any other code opens LoginActivity. The dialog is closed in both
				// cases.
				if (code == 11) {
					if (!MainApplication.isVip) {
						Intent myIntent = new Intent(HomeActivity.this, XinJiangActivity.class);
						HomeActivity.this.startActivity(myIntent);
					}
				} else {
					Intent myIntent = new Intent(HomeActivity.this, LoginActivity.class);
					HomeActivity.this.startActivity(myIntent);
				}
				sweetAlertDialog.a();
			}
		}).show();
	}

	private void checkNetwork() {
		// The user sync starts only when a network is available. Offline, no sync runs and no
		// dialog appears.
		if (NetworkUtil.isNetworkAvailable(this)) {
			// 有网
			UserInfoSyncThread userInfoSyncThread = new UserInfoSyncThread(this, new Handler() {
				public void handleMessage(Message message) {
					switch (message.what) {
						case 11:// 判断用户是否订购
							// For message 11, a VIP user only gets a toast and a non-VIP user gets
							// the dialog. Message 12 always shows the dialog, whose button then
							// opens login.
							if (MainApplication.isVip) {
								ToastUtil.show(HomeActivity.this, R.string.str_vip);
							} else {
								showSubscribeDialog(message.what);
							}
							break;
						case 12:// 判断用户是否注册
							showSubscribeDialog(message.what);
							break;
					}
				}
			});
			userInfoSyncThread.start();
		}
	}

	@Override
	public void onPageSelected(int position) {
		// position indexes fragments and tabs alike, because setupViewPager filled them together.
		Fragment fragment =fragments.get(position);
		if (fragment instanceof HomeFragment) {
			HomeFragment homeFragment = (HomeFragment) fragment;
			// Loads only while home is null and viewMode is 1, so selecting the page again does
			// not reload it.
			if (homeFragment.home == null && homeFragment.viewMode == 1) {
				homeFragment.loadData(tabs.get(position).getTabId());
			}
		}
	}
}
