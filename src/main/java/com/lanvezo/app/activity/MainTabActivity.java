/*
 * Hosts five child activities in a TabHost inside an ActivityGroup and maps the bottom buttons to
 * them. onCreate adds the tabs at indices 0 to 4, then selectTab keeps currentTab, the selected
 * button and the shown tab in step, using one-based tab numbers. The activity registers itself
 * with MainApplication on create, unregisters on destroy, and reports app visibility on resume and
 * pause.
 */
package com.lanvezo.app.activity;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import com.lanvezo.app.MainApplication;
import com.lanvezo.app.R;
import com.lanvezo.app.util.ActivityRouter;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：Main tab的Activity，有如下功能：①显示Tab对应的其它子Activity界面
 * ②对Tab按钮事件的处理，导航至相应的Activity
 * */

public class MainTabActivity extends ActivityGroup implements View.OnClickListener {

	private TabHost tabHost; // Tab容器
	private RelativeLayout.LayoutParams frameLayoutParams; // Tab内容区域的布局参数

	private Button tabButton1; // 第一个tab button，对应第1个Tab（HomeActivity）
	private Button tabButton2; // 第二个tab button，对应第3个Tab（ZhiboActivity）
	private Button tabButton3; // 第三个Tab button
	private Button tabButton4; // 第四个Tab button，对应第4个Tab（SearchActivity）
	private Button tabButton5; // 第五个Tab button，对应第5个Tab（MeActivity）
	private Button tabButton6; // 第六个Tab button，对应第2个Tab（NaviActivity）

	/**
	 * One-based tab number set by selectTab; 0 means no tab is selected, which lets the first
	 * selectTab(1) pass its change check.
	 */
	private int currentTab; // 当前显示tab的标识

	/**
	 * 功能：初始化底部TabButton按钮
	 */
	private void findTabButtons() {
		tabButton1 = (Button) findViewById(R.id.tab_button1); // 第一个tab按钮
		tabButton2 = (Button) findViewById(R.id.tab_button2); // 第二个tab按钮
		tabButton3 = (Button) findViewById(R.id.tab_button3);
		tabButton4 = (Button) findViewById(R.id.tab_button4);
		tabButton5 = (Button) findViewById(R.id.tab_button5);
		tabButton6 = (Button) findViewById(R.id.tab_button6);
	}

	/**
	 * 功能：根据tab按钮索引显示相应的Tab
	 *
	 * @param i
	 */
	private void selectTab(int i) {
		// A click on the tab already shown returns early without touching the buttons or the
		// TabHost.
		if (currentTab != i) {
			currentTab = i;

			tabButton1.setSelected(false);
			tabButton2.setSelected(false);
			tabButton3.setSelected(false);
			tabButton4.setSelected(false);
			tabButton5.setSelected(false);
			tabButton6.setSelected(false);

			// Button numbers differ from tab numbers: tab 2 is tabButton6 and tab 3 is tabButton2,
			// matching the order onCreate adds Home, Navi, Zhibo, Search and Me.
			switch (i) {
			case 1:
				tabButton1.setSelected(true);
				break;
			case 2:
				tabButton6.setSelected(true);
				break;
			case 3:
				tabButton2.setSelected(true);
				break;
			case 4:
				tabButton4.setSelected(true);
				break;
			case 5:
				tabButton5.setSelected(true);
				break;
			}

			// TabHost indices are zero-based, so tab i is index i - 1; for example, selectTab(3)
			// shows index 2, ZhiboActivity.
			tabHost.setCurrentTab(i - 1); // 显示当前选项卡
		}
	}

	/**
	 * 功能：设置底部TabButton按钮的click 处理函数
	 */
	private void setTabClickListeners() {
		tabButton1.setOnClickListener(this);
		tabButton2.setOnClickListener(this);
		tabButton3.setOnClickListener(this);
		tabButton4.setOnClickListener(this);
		tabButton5.setOnClickListener(this);
		tabButton6.setOnClickListener(this);
	}

	/**
	 * 功能：Tab按钮的click事件处理函数
	 *
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		List<Object> monitorArgs = new ArrayList<>();
		monitorArgs.add(v);
		MobileDispatcher.monitorListener(monitorArgs, "com/lanvezo/app/activity/MainTabActivity", "onClick",
				"onClick(Landroid/view/View;)V");
		// Each button id is turned into its one-based tab number before selectTab is called.
		switch (v.getId()) {
		case R.id.tab_button1:
			selectTab(1); // 选择第一个Tab
			break;
		case R.id.tab_button2:
			selectTab(3);
			break;
		case R.id.tab_button6:
			selectTab(2);
			break;
		case R.id.tab_button4:
			selectTab(4);
			break;
		case R.id.tab_button5:
			selectTab(5);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView adds content, so this call comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFormat(PixelFormat.RGBA_8888); // 设置窗口像素格式为RGBA_8888
		MainApplication.getInstance().register(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maintab);

		tabHost = (TabHost) findViewById(R.id.tabhost);
		// setup with the LocalActivityManager is needed because each tab's content is an Intent to
		// a child activity.
		tabHost.setup(getLocalActivityManager());

		TabHost.TabSpec spec;

		Intent intent;

		// The tag and indicator strings "1" to "5" follow the order tabs are added, and that order
		// fixes each tab's index.
		intent = new Intent(this, HomeActivity.class);
		spec = tabHost.newTabSpec("1").setIndicator("1").setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent(this, NaviActivity.class);
		spec = tabHost.newTabSpec("2").setIndicator("2").setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent(this, ZhiboActivity.class);
		spec = tabHost.newTabSpec("3").setIndicator("3").setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent(this, SearchActivity.class);
		spec = tabHost.newTabSpec("4").setIndicator("4").setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent(this, MeActivity.class);
		spec = tabHost.newTabSpec("5").setIndicator("5").setContent(intent);
		tabHost.addTab(spec);

		findTabButtons();

		setTabClickListeners(); // 对tab按钮设置click处理程序
		currentTab = 0; // 重置当前Tab标识
		selectTab(1);// 默认选择一个Tab

		// The tab content's bottom margin is copied into the static
		// MainApplication.tabContentBottomMargin.
		frameLayoutParams = (RelativeLayout.LayoutParams) tabHost
				.getTabContentView().getLayoutParams();
		MainApplication.tabContentBottomMargin = frameLayoutParams.bottomMargin; // 内容显示区域的margin
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always asks to confirm exit; every other key is forwarded to the current tab's
		// child activity, and that activity's result is returned.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ActivityRouter.confirmExit(MainTabActivity.this);
			return true;
		} else {
			return getCurrentActivity().onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onDestroy() {
		MainApplication.getInstance().unregister(this);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Visibility is cleared before the superclass pause and set again in onResume before the
		// superclass resume.
		MainApplication.setAppVisible(false);
		super.onPause();
	}

	@Override
	public void onResume() {
		MainApplication.setAppVisible(true);
		super.onResume();
	}

}
