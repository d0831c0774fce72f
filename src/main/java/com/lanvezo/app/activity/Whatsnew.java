/*
 * Presents a full-screen pager of three inflated layouts with three indicator dots, and a page
 * change listener swaps the dot drawables to mark the selected page. onCreate hides the system
 * bars, collects the page views and hands them to an anonymous PagerAdapter that adds and removes
 * those same View objects. The back key is swallowed, so startbutton is the way onward: it opens
 * MainTabActivity, stores UpgradeManager.getVersion() under "FIRST_INSTALL_HINT" in SharedData and
 * finishes. Each lifecycle override is bracketed by a MobileDispatcher call before super and
 * another after the body.
 */
package com.lanvezo.app.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lanvezo.app.R;
import com.lanvezo.app.upgrade.UpgradeManager;
import com.lanvezo.app.util.SharedData;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.util.ArrayList;

public class Whatsnew extends Activity {


	private ViewPager viewPager; // android-support-v4中的滑动组件
	private ImageView dot0;
	private ImageView dot1;
	private ImageView dot2;
	/**
	 * Written on every page selection; nothing in this class reads it.
	 */
	private int currentPage = 0;  // 当前页面下标

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The same enter and insert pair wraps every lifecycle override here: enter comes first,
		// and insert comes last with the method's name.
		MobileDispatcher.enterActivityLifeCycleMethod(this);
		
		super.onCreate(savedInstanceState);
		
		// The immersive and hide-navigation flags exist only from API 19, hence the guard; older
		// devices get just the fullscreen window flag below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {  
			// 沉浸模式，隐藏导航栏
			Whatsnew.this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}

		setContentView(R.layout.activity_whatsnew);
		
		// 全屏显示
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);


		// 初始化界面元素
		viewPager = (ViewPager) findViewById(R.id.whatsnew_viewpager);
		// The listener reads dot0 to dot2, which are assigned below before setAdapter, so no
		// selection callback can find them null.
		viewPager
				.setOnPageChangeListener(new MyOnPageChangeListener());
		dot0 = (ImageView) findViewById(R.id.page0);
		dot1 = (ImageView) findViewById(R.id.page1);
		dot2 = (ImageView) findViewById(R.id.page2);
		// 将要分页显示的View装入数组中
		LayoutInflater mLi = LayoutInflater.from(this);
		View view1 = mLi.inflate(R.layout.whats1, null);
		View view2 = mLi.inflate(R.layout.whats2, null);
		View view3 = mLi.inflate(R.layout.whats3, null);

		// 每个页面的view数据
		final ArrayList<View> views = new ArrayList<View>();
		views.add(view1);
		views.add(view2);
		views.add(view3);
		// 填充ViewPager的数据适配器
		PagerAdapter mPagerAdapter = new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page View itself as its key, so an identity check is
				// enough.
				return view == object;
			}

			@Override
			public int getCount() {
				return views.size();
			}

			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(views.get(position));
				return views.get(position);
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				View v = (View) object;
				((ViewPager) container).removeView(v);
			}

			@Override
			public Parcelable saveState() {
				// Returning null means the adapter keeps no state across configuration changes.
				return null;
			}
		};

		viewPager.setAdapter(mPagerAdapter); // 填充数据

		MobileDispatcher.insertActivityLifeCycleMethod(this,false,"onCreate");
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {



		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Example: swiping from page 0 to page 1 calls this with 1, which marks dot1 selected
			// and resets dot0 and dot2.
			switch (position) {
			case 0:
				dot0.setImageDrawable(getResources().getDrawable(
						R.drawable.dot_selected));
				dot1.setImageDrawable(getResources().getDrawable(
						R.drawable.dot_unselected));
				break;
			case 1:
				dot1.setImageDrawable(getResources().getDrawable(
						R.drawable.dot_selected));
				dot0.setImageDrawable(getResources().getDrawable(
						R.drawable.dot_unselected));
				dot2.setImageDrawable(getResources().getDrawable(
						R.drawable.dot_unselected));
				break;
			case 2:
				dot2.setImageDrawable(getResources().getDrawable(
						R.drawable.dot_selected));
				dot1.setImageDrawable(getResources().getDrawable(
						R.drawable.dot_unselected));
				break;
			case 3:
				dot2.setImageDrawable(getResources().getDrawable(
						R.drawable.dot_unselected));
				break;
			}
			currentPage = position;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key so the activity is not finished by it; other keys
		// return false without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return false;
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

	public void startbutton(View v) {
		Intent it = new Intent();
		it.setClass(Whatsnew.this, MainTabActivity.class);
		startActivity(it);
		// 记录首次安装引导标记
		SharedData.getInstance().put("FIRST_INSTALL_HINT", UpgradeManager.getVersion());
		// finish takes this guide off the back stack, so going back from MainTabActivity does not
		// return here.
		finish();
	}
}
