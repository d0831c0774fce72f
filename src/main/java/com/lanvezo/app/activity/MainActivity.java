/*
 * Runs the launch screen. onCreate starts a user-info sync thread, runs an upgrade check when a
 * network is available, and starts a loading animation and a chain of logo scale animations whose
 * last step calls startupHelper.initVitamio(). loadInitData fetches the init JSON in the
 * background with retries. parseInitData stores market and activity settings in SharedData, then
 * processAdNode either shows an image ad with a five-second countdown or moves on at once.
 * goToMainScreen starts Whatsnew or MainTabActivity and is reached from processAdNode, a failed ad
 * load, the countdown handler, or onResume after the ad page was opened.
 */
package com.lanvezo.app.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvezo.app.MainApplication;
import com.lanvezo.app.R;
import com.lanvezo.app.ad.AdMplus;
import com.lanvezo.app.ad.AdMplusParser;
import com.lanvezo.app.ad.AdUrlReportThread;
import com.lanvezo.app.ad.AdMaterial;
import com.lanvezo.app.bean.BestvHttpResponse;
import com.lanvezo.app.dialog.CustomDialogHelper;
import com.lanvezo.app.request.InitRequester;
import com.lanvezo.app.upgrade.UpgradeChecker;
import com.lanvezo.app.user.UserInfoSyncThread;
import com.lanvezo.app.util.ActivityRouter;
import com.lanvezo.app.util.HttpUtil;
import com.lanvezo.app.util.ImageLoader;
import com.lanvezo.app.util.JsonUtil;
import com.lanvezo.app.util.Logger;
import com.lanvezo.app.util.NetworkUtil;
import com.lanvezo.app.util.ScreenUtil;
import com.lanvezo.app.util.SharedData;
import com.lanvezo.app.util.StringUtil;
import com.lanvezo.app.util.ToastUtil;
import com.lanvezo.app.analytics.ActivationRecord;
import com.lanvezo.app.view.CustomProgressBar;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 功能：应用启动Activity，有如下功能：①显示启动画面，并放大Logo ②取初始化数据并进行相关处理
 * */

public class MainActivity extends BaseActivity {

	private final String tag = "MainActivity";

	private MainActivityHelper startupHelper = null; // 启动帮助者
	private ImageView logoView;   //logo ImageView
	private ImageView progressView;  //进度 ImageView
	private AnimationDrawable progressAnimation;

	private View rootView;      //此Activity的rootview
	private View adLayout;      // 广告View
	private ImageView adImageView;
	private TextView adTimeText;
	/**
	 * Set by a tap on the countdown text; the countdown thread, not the tap handler, moves to the
	 * next screen.
	 */
	private volatile boolean skipRequested = false;    //标识是否请求直接进入主界面
	/**
	 * Written on the UI thread and read by the countdown thread, hence volatile; nothing here
	 * resets it, so every onResume after an ad click calls goToMainScreen.
	 */
	private volatile boolean adOpened = false;    // the ad page was opened; the main screen follows on return
	private Context activityContext;            //Activity的Context对象

	//进度条和进度文字显示UI
	private CustomProgressBar updateProgress;   //自定义进度条
	private TextView updateText;                //进度条百分比文字

	private final int MSG_COUNTDOWN = 0x1;
	private final int MSG_FINISH_AD= 0x2;

	/**
	 * Runs on the main thread, so the countdown thread updates adTimeText and starts the next
	 * screen through it; goToMainScreen clears all its pending messages.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_COUNTDOWN:
				// msg.arg1 carries the seconds left, which are formatted into the skip_init_ad
				// string.
				String txt = getResources().getString(R.string.skip_init_ad, msg.arg1);
				adTimeText.setText(txt);
				break;
			case MSG_FINISH_AD:
				goToMainScreen();
				break;
			}
		}
	};
	/**
	 * 功能：LOGO的放大或缩小动画
	 *
	 * @param sFrom
	 * @param sTo
	 * @param duration
	 */
	private void scaleLogo(final  float sFrom, final float sTo, final int duration) {
		//创建一个ScaleAnimation对象
		ScaleAnimation scaleAnimation = new ScaleAnimation(sFrom, sTo, sFrom, sTo,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		//设置动画时间
		scaleAnimation.setDuration(duration);
		//设置动画的监听处理类
		scaleAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				// Each step ends by starting a shorter one that swings back toward full size,
				// until the target is within 0.05 of 1.0. From onCreate: 0.1→1.2 in 300 ms, then
				// 1.2→0.9 in 100 ms, then 0.9→0.99 in 33 ms; 0.99 is within 0.05 of 1.0, so
				// initVitamio runs and the chain stops.
				if (Math.abs(1.0f - sTo) < 0.05) {
					startupHelper.initVitamio();
				} else if (sFrom < sTo) { //如果是放大
					scaleLogo(sTo, sTo * 3 / 4, duration / 3);    //最小为原来的3/4
				} else {
					scaleLogo(sTo, sTo * 1.1f, duration / 3);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {
				// Hides the loading indicator when each scale step starts.
				progressView.setVisibility(View.GONE);
			}

		});
		// startLoadingAnimation left the logo INVISIBLE, so it is made visible before the
		// animation runs.
		logoView.setVisibility(View.VISIBLE);
		logoView.startAnimation(scaleAnimation);
	}

	/**
	 * Expects at least one material with a non-empty URL, which processAdNode checks; only the
	 * first material is displayed.
	 */
	private void showAdScreen(final AdMplus ad) {
		String url = ad.getMaterials().get(0).getUrl();
		// ImageLoader's callback is static, so it is installed before displayImage to receive the
		// outcome of this load.
		ImageLoader.setLoadCallback(new ImageLoader.LoadCallback() {
			@Override
			public void onLoadStart() {
			}

			@Override
			public void onLoadFailed() {
				// The load callback is set statically on ImageLoader, so it is cleared before
				// navigating. Otherwise a later image load could fire this activity's handlers
				// again.
				ImageLoader.setLoadCallback(null);   // 清除回调
				goToMainScreen();
			}
			@Override
			public void onLoadComplete() {
				ImageLoader.setLoadCallback(null);   // 清除回调
				// The ad layout stays hidden until the image has loaded, so a failed load never
				// shows an empty ad frame.
				adLayout.setVisibility(View.VISIBLE);    //显示adView

				// Impression URLs are reported on their own thread only after the image is
				// actually shown.
				List<String> sregs = AdMplusParser.getImpressionUrls(ad);
				if(sregs != null && sregs.size()> 0) {
					AdUrlReportThread reportThread = new AdUrlReportThread(sregs,null);
					reportThread.start();
				}
				// Cleared before the countdown starts, so only taps made from here on count as a
				// skip.
				skipRequested = false;
				// 广告倒计时，每秒刷新一次，结束或跳过后进入主界面
				new Thread(){
					// The countdown shows 5, 4, 3, 2, 1 one second apart and then sends
					// MSG_FINISH_AD, unless the ad page was opened (onResume moves on then). The
					// flags are only checked between sleeps, so a tap on the skip text takes
					// effect up to one second later.
					int countdown = 5;
					public void run() {
						while(countdown > 0 && !skipRequested && !adOpened) {
							Message msg = uiHandler.obtainMessage();
							msg.arg1 = countdown;
							msg.what = MSG_COUNTDOWN;
							uiHandler.sendMessage(msg);
							SystemClock.sleep(1000);
							countdown--;
						}
						// After an ad click, onResume calls goToMainScreen, so posting here as
						// well would start the next screen a second time.
						if (!adOpened) {
							uiHandler.sendEmptyMessage(MSG_FINISH_AD);
						}
					};
				}.start();
			}
		});

		// Starts the asynchronous load; the callbacks above decide whether the ad is shown or the
		// app moves on.
		ImageLoader.displayImage(url, adImageView);
		// The image only becomes clickable when the ad has a click-through URL.
		if (!StringUtil.isEmpty(ad.getClickThroughUrl())) {
			adImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					List<Object> monitorArgs = new ArrayList<>();
					monitorArgs.add(v);
					MobileDispatcher.monitorListener(monitorArgs, "com/lanvezo/app/activity/MainActivity$4", "onClick",
							"onClick(Landroid/view/View;)V");
					// Set before the URL opens, so the countdown loop stops and onResume handles
					// navigation on return.
					adOpened = true;
					ActivityRouter.openUrl(MainActivity.this, ad.getClickThroughUrl());
					// Click tracking URLs are reported on a separate thread, the same way as
					// impressions.
					List<String> cregs = AdMplusParser.getClickUrls(ad);
					if(cregs != null && cregs.size()> 0) {
						AdUrlReportThread reportThread = new AdUrlReportThread(cregs,null);
						reportThread.start();
					}
				}
			});
		}
		//跳过广告
		adTimeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> monitorArgs = new ArrayList<>();
				monitorArgs.add(v);
				MobileDispatcher.monitorListener(monitorArgs, "com/lanvezo/app/activity/MainActivity$5", "onClick",
						"onClick(Landroid/view/View;)V");
				skipRequested = true;
			}
		});
	}

	/**
	 * Goes straight to goToMainScreen when the parsed ad, its material list, or the first
	 * material's URL is missing; otherwise hands the ad to showAdScreen. A null adnode is passed
	 * to AdMplusParser.parse as it is.
	 */
	private void processAdNode(JsonNode adnode) {
		AdMplus ad = AdMplusParser.parse(adnode);
		if(ad == null) {                // 不发广告
			goToMainScreen();
			return;
		}
		List<AdMaterial> mtrs = ad.getMaterials();
		if(mtrs == null || mtrs.size() < 1) {   // 不发广告
			goToMainScreen();
			return;
		}
		String imgUrl = mtrs.get(0).getUrl();
		if(StringUtil.isEmpty(imgUrl)) {     //无图片广告，直接进入主界面
			goToMainScreen();
			return;
		}

		showAdScreen(ad);            // 显示广告
	}

	/**
	 * 功能：解析初始化数据
	 * @param initdata
	 */
	private void parseInitData(String initdata) {
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			JsonNode root = objectMapper.readTree(initdata);
			// Jackson's findValue searches the whole tree, so these keys match at any depth, and
			// it returns null when a key is absent.
			JsonNode market_switcher = root.findValue("market_switcher");
			JsonNode initnode = root.findValue("init");
			JsonNode adnode = null;
			// With no "init" node, initnode is null and this line throws; the catch below turns
			// that into the init error dialog.
			if (initnode.findValue("ad_mplus") != null) {
				adnode = initnode.findValue("ad_mplus");
			}
			boolean isShowMarket = false;
			// A missing or JSON-null market_switcher leaves the flag false; asBoolean(false) also
			// yields false for values it cannot read as a boolean.
			if (market_switcher != null && !market_switcher.isNull()) {
				isShowMarket = market_switcher.asBoolean(false);
			}
			SharedData.getInstance().put("IS_SHOW_MARKET", isShowMarket);
			String activityurl = JsonUtil.getString(initnode, "activityUrl");// 正式活动页
			SharedData.getInstance().put("ACTIVITY_URL", activityurl);

			// processAdNode may already start the next screen before ActivationRecord.init runs. Any exception
			// in this block, including from processAdNode, shows the init error instead.
			processAdNode(adnode);            //出启动页
			// ActivationRecord receives the raw init JSON string, not the parsed tree.
			if (!TextUtils.isEmpty(initdata)) {
				// 记录激活数据
				ActivationRecord.init(initdata, MainActivity.this);
			}
		} catch (Exception e) {
			Logger.debug(tag, "parseInitData catch exception:" + e.getMessage());
			showInitError();
		}
	}

	/**
	 * 功能：显示初始化错误信息
	 *
	 * 作用：显示错误提示信息，并提供退出按钮
	 */
	private void showInitError() {
		//显示错误信息
		final String initerror = getResources().getString(R.string.initerror);
		// Relies on onCreate having set activityContext; the message appears as a toast and in a
		// dialog whose OK button exits the application.
		ToastUtil.show(activityContext, initerror);
		//显示对话框
		CustomDialogHelper.showDialog(
				activityContext,
				initerror,
				null,
				R.string.ok,
				new View.OnClickListener() {    //点击OK按钮的响应
					public void onClick(View v) {
						List<Object> monitorArgs = new ArrayList<>();
						monitorArgs.add(v);
						MobileDispatcher.monitorListener(monitorArgs, "com/lanvezo/app/activity/MainActivity$7", "onClick",
								"onClick(Landroid/view/View;)V");
						CustomDialogHelper.dismissDialog();    //取消对话框
						MainApplication.getInstance().exit();    //退出应用
					}
				}, 0, null, true);
	}

	/**
	 * 功能：开始Loading动画，所有的View状态设置为相应的显示或隐藏
	 */
	private void startLoadingAnimation() {
		logoView.setVisibility(View.INVISIBLE);     //logo隐藏
		// Assumes progressView's drawable is an AnimationDrawable. It must be set here before
		// goToMainScreen calls stop() on it; the view is hidden now and shown by loadInitData's
		// onPreExecute.
		progressAnimation = (AnimationDrawable) progressView.getDrawable();
		progressAnimation.start();
		progressView.setVisibility(View.GONE);      // Loading进度条隐藏
		adLayout.setVisibility(View.GONE);
	}

	@Override
	protected void prepareTopbar() {
		//Activity下不需要此操作
	}

	/**
	 * 功能：查找界面中的各个View
	 */
	private void bindViews() {
		rootView = findViewById(R.id.rootview);
		logoView = (ImageView) findViewById(R.id.logo);
		progressView = (ImageView) findViewById(R.id.progressView);
		updateProgress = (CustomProgressBar) findViewById(R.id.update_progress);
		updateText = (TextView) findViewById(R.id.update_text);
		// ad
		adLayout = findViewById(R.id.layout_ad);
		adImageView = (ImageView) findViewById(R.id.adImageView);
		adTimeText = (TextView) findViewById(R.id.ad_time_textview);

	}

	/**
	 * 功能：处理进入应用的第一个View，如果是Whatsnew，则先跳转至Whatsnew页，如果没有，则直接进入MainTabActivity
	 */
	protected void goToMainScreen() {
		// The root view's measured height is stored as AD_SCREEN_HEIGHT only when it exceeds the
		// height ScreenUtil reports for the screen.
		int screenHeight = rootView.getMeasuredHeight();
		if (screenHeight > ScreenUtil.getScreenHeight(activityContext)) {
			SharedData.getInstance().put("AD_SCREEN_HEIGHT", screenHeight);
		}
		// Drops pending countdown and finish messages, so a late MSG_FINISH_AD cannot start the
		// next screen again.
		uiHandler.removeCallbacksAndMessages(null);
		adLayout.setVisibility(View.GONE);
		progressAnimation.stop();
		progressView.setVisibility(View.GONE);
		if (ActivityRouter.shouldShowWhatsnew()) {
			Intent mainIntent = new Intent(MainActivity.this, Whatsnew.class);
			MainActivity.this.startActivity(mainIntent);
		} else {
			Intent mainIntent = new Intent(MainActivity.this,
					MainTabActivity.class);// MainTabActivity
			MainActivity.this.startActivity(mainIntent);
		}
		// Applies the custom transition to the activity that was just started.
		overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
	}

	/**
	 * 功能：异步加载初始化数据
	 */
	protected void loadInitData() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				InitRequester initRequest = new InitRequester(activityContext);
				int repeats = 0;

				// Each pass sends one request. A null response ends the loop at once, HTTP code 0
				// caches and returns the body, and any other code is retried. After repeated
				// failures the requests run with repeats 0, 1, 2 and 3, and the fourth failure
				// returns null.
				while (true) {
					BestvHttpResponse httpResponse = initRequest.request();

					if (httpResponse == null) {
						break;
					}

					if (httpResponse.getHttpCode() == 0) {
						initRequest.saveCache(httpResponse.getHttpResponseResult());
						return httpResponse.getHttpResponseResult();
					}
					Logger.debug(tag, "第" + repeats + "次请求失败");
					if (repeats >= 3) {
						return null;
					}
					repeats++;
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				Logger.debug(tag, "getInitDataByAsync onPostExecute data is:" + result);
				progressView.setVisibility(View.GONE);
				// A null result from doInBackground and any response that HttpUtil rejects both
				// lead to the error dialog.
				if (!HttpUtil.isValidResponse(result)) {
					showInitError();
				} else {
					parseInitData(result); //解析初始化数据
				}
			}

			@Override
			protected void onPreExecute() {
				progressView.setVisibility(View.VISIBLE);
			}
		}.execute();
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// 隐藏导航栏（沉浸模式）
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
		setContentView(R.layout.activity_main);
		activityContext = this;

		// The sync thread receives uiHandler, whose handleMessage acts only on MSG_COUNTDOWN and
		// MSG_FINISH_AD.
		new UserInfoSyncThread(activityContext, uiHandler).start();
		startupHelper = new MainActivityHelper(this);

		if (NetworkUtil.isNetworkAvailable(activityContext)) {   //有网络的情况下，自动检测是否有更新
			//检测更新
			UpgradeChecker upgradeChecker = new UpgradeChecker(activityContext);
			upgradeChecker.check();
		}
		// Views must be bound before startLoadingAnimation and scaleLogo, which use logoView,
		// progressView and adLayout.
		bindViews();                    //绑定View
		startLoadingAnimation();        //开始Loading动画
		scaleLogo(0.1f, 1.2f, 300);     //logo动画
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	@Override
	public void onPause() {
		super.onPause();
	}


	@Override
	public void onResume() {
		super.onResume();
		// adOpened is set only by an ad click, so the first resume after launch does nothing here.
		if (adOpened) {    // back from the ad page
			goToMainScreen();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is always consumed; the exit confirmation is skipped while the update progress
			// bar is shown.
			if (!updateProgress.isShown()) {
				ActivityRouter.confirmExit(MainActivity.this);
			}
			return true;
		} else {
			return false;
		}
	}

}
