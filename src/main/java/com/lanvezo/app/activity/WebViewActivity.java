/*
 * Hosts one web page in a WebView and turns the page's own link scheme, JavaScript dialogs and
 * fullscreen video into native behaviour. onCreate picks the URL from the intent extras, sets up
 * the WebView and its cookies, and loads it. MyWebViewClient intercepts navigation: http links
 * stay in the WebView, and "action::arg::..." links start video playback, detail screens or the VR
 * player. Playback URL lookups and the category list run through the TaskListener pair
 * taskWorking/taskComplete. The category popup and taskComplete share popNaviAdapter and
 * taskResult. A loading dialog is shown around every load and closed from several callbacks.
 */
package com.lanvezo.app.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.lanvezo.app.MainApplication;
import com.lanvezo.app.R;
import com.lanvezo.app.adapter.NaviAdapter;
import com.lanvezo.app.bean.Category;
import com.lanvezo.app.bean.TaskResult;
import com.lanvezo.app.dialog.CustomDialogHelper;
import com.lanvezo.app.dialog.LoadingDialogHelper;
import com.lanvezo.app.dialog.OkCancelListener;
import com.lanvezo.app.dialog.VideoAlertHelper;
import com.lanvezo.app.request.CategoryListRequest;
import com.lanvezo.app.task.TaskExecutor;
import com.lanvezo.app.user.UserSession;
import com.lanvezo.app.panorama.VrPlayerActivity;
import com.lanvezo.app.panorama.vr.VrScreenHelper;
import com.lanvezo.app.util.ActivityRouter;
import com.lanvezo.app.util.HttpUtil;
import com.lanvezo.app.util.Logger;
import com.lanvezo.app.util.SharedData;
import com.lanvezo.app.util.StringUtil;
import com.lanvezo.app.util.TaskListener;
import com.ixnodor.agent.app.mobile.delegate.CWWebViewClient;
import com.ixnodor.agent.app.mobile.delegate.CalledByWebview17;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements TaskListener so that requests started with getContent or getCacheRefresh come back
 * through taskWorking and then taskComplete.
 */
public class WebViewActivity extends VodActivity implements TaskListener {
	private final String TAG = "WebViewActivity";

	private String mPageName = "WebViewActivity"; // use to umen page collection

	/**
	 * String resource id taken from the "title" extra. Zero means no title was given, and only
	 * then is the "url" extra used as the page URL.
	 */
	private int _title;

	/**
	 * Non-empty only when the activity was opened from a push. It overrides the "url" extra and
	 * changes both how the back key exits and how the page is named.
	 */
	private String _push_url;

	private Drawable leftDrawable;

	private FrameLayout _videoView;

	private WebView _webView;

	private String _url;

	/**
	 * Non-null only while a page video is fullscreen. onShowCustomView sets it together with
	 * customViewCallback, and onHideCustomView clears it.
	 */
	private View customView;

	private Context mContext;

	private RelativeLayout rootWebView;

	private boolean isPortrait;

	private WebChromeClient.CustomViewCallback customViewCallback;

	/**
	 * Created in taskWorking for the category request and read again in taskComplete, so the two
	 * calls must come in that order for each request.
	 */
	private TaskResult taskResult;

	/**
	 * Created each time showPopupWindow runs. taskComplete fills it, which works because the
	 * category request is only started from that popup.
	 */
	private NaviAdapter popNaviAdapter;

	/**
	 * Checked in order: the "naviname" extra wins, then the push case, then fixed labels matched
	 * by URL substrings, with "UnknowPage" as the fallback for empty or unmatched URLs.
	 */
	private String getPageName(String url) {
		Logger.debug(TAG, "getPageName umen page url:" + url);
		if (getIntent().getStringExtra("naviname") != null) {
			return getIntent().getStringExtra("naviname");
		}
		// Any non-empty push URL gives the push label, whatever url is. The equals test only
		// matters for a null url, which is skipped safely because the null check comes first.
		if ((_push_url != null && _push_url.length() > 0)
				|| url != null && url.equals(_push_url)) {// from push
			return "推送页";
		} else if (StringUtil.isEmpty(url)) {
			return "UnknowPage";
		} else if (url.contains("register.jsp")) {
			return "注册";
		} else if (url.contains("login.jsp")) {
			return "登录";
		} else if (url.contains("ocj") || url.contains("oshishang")) {
			return "东方购物";
		} else if (url.contains("ajmide")) {
			return "阿基米德";
		} else if (url.contains("yicai")) {
			return "第一财经";
		} else if (url.contains("kankanews")) {
			return "看看新闻";
		} else {
			return "UnknowPage";
		}
	}

	/**
	 * Walks the WebView history first and only leaves the activity once no back entry remains. It
	 * always returns true, so the back key is never passed on.
	 */
	private boolean onBack() {
		if (_webView.canGoBack()) {
			_webView.goBack();
		} else {
			int screenCount = MainApplication.getInstance().getScreenCount();
			// A push page opened with fewer than two screens counted by MainApplication hands exit
			// handling to onPushPageExit. Otherwise an intent "flag" of 1 opens ContactActivity
			// before finishing.
			if (!StringUtil.isEmpty(_push_url) && screenCount < 2) {
				MainApplication.getInstance().onPushPageExit();
			} else {
				if(getIntent().getIntExtra("flag", 0)==1) {
					startActivity(new Intent(this,ContactActivity.class));
				} 
			}
			
			onFinish();
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.menu_items, menu);
		return true;
	}

	/**
	 * Orientations other than landscape or portrait leave isPortrait unchanged.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isPortrait = false;
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			isPortrait = true;
		}
	}

	/**
	 * Closes any loading dialog this activity showed before finishing, so the dialog is not left
	 * open when the activity goes away.
	 */
	private void onFinish() {
		LoadingDialogHelper.dismissLoading();
		finish();
	}

	private void parseCurrentUrl() {
		if (_webView != null) {
			_webView.getUrl();
		}
	}

	@Override
	protected void prepareTopbar() {
		/* no need to implement */
	}

	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		try {
			Window window = getWindow();
			// The field is read by reflection, so a platform without FLAG_NEEDS_MENU_KEY only logs
			// the exception and onCreate carries on.
			int flag = WindowManager.LayoutParams.class.getField(
					"FLAG_NEEDS_MENU_KEY").getInt(null);
			window.addFlags(flag);
		} catch (Exception e) {
			Logger.debug(TAG,
					"Could not access FLAG_NEEDS_MENU_KEY in addLegacyOverflowButton() and exception:"
							+ e);
		}
		setAsyncListener(this);// set webactivity as phpservice user 
		mContext = this;
		leftDrawable = getResources().getDrawable(R.drawable.topbar_back);
		// top bar
		_title = getIntent().getIntExtra("title", 0);
		_push_url = getIntent().getStringExtra("PUSH_URL");

		// The title resource labels the back button only for non-push pages. Otherwise the "name"
		// extra is used, or the default back string when that extra is absent.
		if (_title != 0 && (_push_url == null || _push_url.length() <= 0)) {
			setTopbarLeftbtn(R.drawable.topbar_back, _title, onBackListener);
		} else {
			String name = getIntent().getStringExtra("name");
			if (name == null) {
				name = this.getResources().getString(R.string.back);
			}
			setTopbarLeftbtn(leftDrawable, name, onBackListener);
		}
		// topic
		String url = "";
		if (_title == 0) {// for home corner button, title is 0.
			url = getIntent().getStringExtra("url");
		}
		if (_push_url != null && _push_url.length() > 0) {
			url = _push_url;
		}

		// 有导航链接时显示返回按钮和分类标题
		String naviUrl = getIntent().getStringExtra("naviurl"); 
		String naviName = getIntent().getStringExtra("naviname"); 
		// URL priority is naviurl, then the push URL, then the "url" extra. For example title=0,
		// url=A, PUSH_URL=B, naviurl=C loads C and also shows the category selector.
		if (!StringUtil.isEmpty(naviUrl)) {
			setTopbarLeftbtn(R.drawable.topbar_back, 0, onBackListener);
			setTopbarCategory(naviName, onCategoryListener);
			url = naviUrl;
		}
		rootWebView = (RelativeLayout) findViewById(R.id.root_webview);
		_videoView = ((FrameLayout) findViewById(R.id.video_view));
		_webView = (WebView) findViewById(R.id.web_view);

		// 增加网页插件
		_webView.addJavascriptInterface(new CalledByWebview17(
				"com/lanvezo/app/activity/WebViewActivity"), "jsinterface");
		_webView.getSettings().setDatabasePath(
				ActivityRouter.getWebViewCacheDir().toString());
		_webView.getSettings().setAppCachePath(
				ActivityRouter.getWebViewCacheDir().toString());
		// JavaScript, DOM storage and the app cache must be on before the first loadUrl below.
		_webView.getSettings().setJavaScriptEnabled(true);
		_webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		_webView.getSettings().setSupportMultipleWindows(false);
		_webView.getSettings().setLoadWithOverviewMode(true);
		_webView.getSettings().setDomStorageEnabled(true);
		// 设置缓存
		_webView.getSettings().setAppCacheEnabled(true);
		// 关闭缩放
		_webView.getSettings().setSupportZoom(false);
		_webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		// On API 21 and above, http content inside an https page is blocked.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			_webView.getSettings().setMixedContentMode(
					WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}
		_webView.requestFocus();
		// These clients route page links, JavaScript dialogs, fullscreen video and downloads back
		// into this activity.
		_webView.setWebViewClient(new MyWebViewClient());
		_webView.setWebChromeClient(new MyWebChromeClient());
		_webView.setDownloadListener(new DownloadHandler());

		// cookies 处理
		CookieSyncManager.createInstance(this);
		// Session cookies are removed and the saved cookie string is set for the start URL, then
		// synced, before loadUrl runs, so the first request already carries the stored login.
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.removeSessionCookie();
		Logger.debug(TAG, "SharedData get cookies is set:"
				+ (SharedData.getInstance().getCookies() != null));
		cookieManager.setCookie(url, SharedData.getInstance()
				.getCookies());
		CookieSyncManager.getInstance().sync();

		_url = url;
		// A title resource names the page directly; without one, the name comes from the URL.
		if (_title == 0) {
			mPageName = getPageName(url);
		} else {
			mPageName = getResources().getString(_title);
		}
		Logger.debug(TAG, "mPageName" + mPageName);

		// This dialog is closed by onProgressChanged at 90 or more, by onPageFinished or by
		// onReceivedError, whichever comes first.
		LoadingDialogHelper.showLoading(mContext);
		_webView.loadUrl(HttpUtil.serverUrl(url), MainApplication.getInstance().getHttpHeaders());

	}

	@Override
	public void onDestroy() {
		// Detaches the views and destroys the WebView after the superclass teardown. _webView is
		// not cleared to null here.
		super.onDestroy();
		if (rootWebView != null) {
			rootWebView.removeAllViews();
			rootWebView = null;
		}
		if (_webView != null) {
			_webView.removeAllViews();
			_webView.destroy();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key uses the history-aware onBack, while the top bar back button
		// finishes the activity directly.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return onBack();
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses the WebView's own work with the activity; onResume restarts it.
		_webView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		_webView.onResume();
	}

	/**
	 * Shows the page's JavaScript dialogs with CustomDialogHelper and moves HTML5 fullscreen video
	 * into _videoView.
	 */
	class MyWebChromeClient extends WebChromeClient {
		private View videoProgressView;
		private Bitmap defaultVideoPoster;

		@Override
		public void onProgressChanged(WebView view, int progress) {
			Logger.verbose(TAG, "onProgressChanged load progress is:" + progress);
			// The dialog closes at 90 percent, so it can disappear slightly before onPageFinished
			// fires.
			if (progress >= 90) {
				LoadingDialogHelper.dismissLoading();
			}
		}

		@Override
		public boolean onJsAlert(WebView view, String url, final String message,
				final JsResult result) {
			// Returning true below means the page's alert is fully handled here. The JavaScript
			// caller stays blocked until result.confirm() runs from the OK button.
			Logger.debug(TAG, "onJsAlert message is:" + message);
			// 注册成功
			if (message.equals("注册成功")) {

			}
			// 登录成功
			if (message.equals("登录成功")) {
				// After a login alert, the WebView cookies for this URL are copied into
				// SharedData, and later instances install them in onCreate.
				CookieSyncManager.createInstance(WebViewActivity.this);
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.setAcceptCookie(true);
				String CookieStr = cookieManager.getCookie(url);
				SharedData.getInstance().setCookies(CookieStr);
				Logger.debug(TAG, "onJsAlert get cookie is set:" + (CookieStr != null));
				CustomDialogHelper.showDialog(mContext, message, null,
						R.string.ok, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								List<Object> list = new ArrayList<>();
								list.add(v);
								// Passes the clicked view, together with this listener's class,
								// method and signature strings, to
								// MobileDispatcher.monitorListener before doing the click's own
								// work.
								MobileDispatcher.monitorListener(list,
										"com/lanvezo/app/activity/WebViewActivity$MyWebChromeClient$1", "onClick",
										"onClick(Landroid/view/View;)V");
								CustomDialogHelper.dismissDialog();
								result.confirm();
								// 如果是登录页跳回，则销毁此页面
								if (_title == R.string.login) {
									onFinish();
								}
							}
						}, 0, null, true);
			} else {
				CustomDialogHelper.showDialog(mContext, message, null,
						R.string.ok, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								List<Object> list = new ArrayList<>();
								list.add(v);
								MobileDispatcher.monitorListener(list,
										"com/lanvezo/app/activity/WebViewActivity$MyWebChromeClient$2", "onClick",
										"onClick(Landroid/view/View;)V");
								CustomDialogHelper.dismissDialog();
								result.confirm();
							}
						}, 0, null, true);
			}

			return true;
		}

		/**
		 * OK maps to result.confirm() and Cancel to result.cancel(), which the page's confirm()
		 * call receives as true or false.
		 */
		@Override
		public boolean onJsConfirm(WebView view, String url,
				final String message, final JsResult result) {
			Logger.debug(TAG, "onJsConfirm message is:" + message);
			CustomDialogHelper.showDialog(mContext, message, null, R.string.ok,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							List<Object> list = new ArrayList<>();
							list.add(v);
							MobileDispatcher.monitorListener(list,
									"com/lanvezo/app/activity/WebViewActivity$MyWebChromeClient$3", "onClick",
									"onClick(Landroid/view/View;)V");
							CustomDialogHelper.dismissDialog();
							result.confirm();
						}
					}, R.string.cancel, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							List<Object> list = new ArrayList<>();
							list.add(v);
							MobileDispatcher.monitorListener(list,
									"com/lanvezo/app/activity/WebViewActivity$MyWebChromeClient$4", "onClick",
									"onClick(Landroid/view/View;)V");
							CustomDialogHelper.dismissDialog();
							result.cancel();
						}
					}, true);

			return true;
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, JsPromptResult result) {
			Logger.debug(TAG, "onJsPrompt message is:" + message);
			// Prompts fall back to the default WebChromeClient handling.
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// Top bar, orientation and WebView visibility change even when a second custom view is
			// refused below.
			showTopbar(false);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			_webView.setVisibility(View.GONE);
			// Only one fullscreen view is kept. A new request while one is showing is answered at
			// once through its own callback.
			if (customView != null) {
				callback.onCustomViewHidden();
			} else {
				_videoView.addView(view);
				customView = view;
				customViewCallback = callback;
				_videoView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onHideCustomView() {
			// Returns early when no fullscreen view is showing, so the steps below never run on a
			// null customView.
			if (customView == null) {// 不是全屏播放状态
				return;
			}

			showTopbar(true);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			// Hide the custom view.
			customView.setVisibility(View.GONE);
			// Remove the custom view from its container.
			_videoView.removeView(customView);
			customView = null;
			_videoView.setVisibility(View.GONE);
			// The stored callback is notified after the view is removed so the page can restore
			// its inline player.
			customViewCallback.onCustomViewHidden();
			// Show the content view.
			_webView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Handles link clicks and load events. Links that are not http are read as "::"-separated
	 * native commands.
	 */
	class MyWebViewClient extends CWWebViewClient {

		// 播放视频Item
		private void playVideo(String itemId, String name, String image,
				String sortIndex) {
			Logger.debug(TAG, "MyWebViewClient playVideo params "+itemId+", " + name + ", " + image + ", " + sortIndex);
			// The dialog stays up until taskComplete dismisses it after the playback URL lookup.
			LoadingDialogHelper.showLoading(mContext, false);
			getContent("/url.php",itemId, name, image, sortIndex); 
		}

		private void playLive(String itemId, String name, String image,
				String cp, String fk) {
			// Every "index." becomes "live.", then fixed parameters are appended: itemId
			// "a/index.m3u8?x=1" with fk "9" plays "a/live.m3u8?x=1&_cp=1&_fk=9".
			String url = itemId.replace("index.", "live.");
			playVedio(url + "&_cp" + "=" + "1" + "&_fk=" + fk, name);
		}

		private void replay(String itemId, String name, String image, String fk,
				String starttime, String endtime, String cp) {
			// For example, itemId "p?id=5" with start 100, end 200 and fk "k" plays
			// "p?id=5&starttime=100&endtime=200&_cp=1&_fk=k".
			String url = itemId + "&starttime=" + starttime + "&endtime="
					+ endtime + "&_cp" + "=" + "1" + "&_fk=" + fk;
			playVedio(url, name);
		}
		
		private void startFilmDetailActivity(String itemId, String name, String image,
				String poster) {
			// The poster argument is passed to FilmDetailActivity under the "attr" key.
			Intent intent = new Intent(WebViewActivity.this, FilmDetailActivity.class);
			intent.putExtra("vid", itemId);
			intent.putExtra("name", name);
			intent.putExtra("image", image);
			intent.putExtra("attr", poster);
			startActivity(intent);

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			LoadingDialogHelper.dismissLoading();
			// Also closes the dialog that onPageStarted opened for this page.
			parseCurrentUrl();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String rawUrl) {
			Logger.debug(TAG, "MyWebViewClient shouldOverrideUrlLoading load raw url:"
					+ rawUrl);
			
			// Http and https links load in this same WebView. True is returned so the system never
			// hands them to another app.
			if (rawUrl.startsWith("http")) {
				try {
					view.loadUrl(rawUrl);
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					return true;
				}
			}
			
			try {
				// Decoding comes first, so "%3A%3A" in a link becomes the "::" separator.
				String encodedUrl = URLDecoder.decode(rawUrl, "UTF-8");
				Logger.debug(TAG, "MyWebViewClient shouldOverrideUrlLoading load utf8 url:"
								+ encodedUrl);
				// "playvideo::12::Name::img::3" splits into five parts: the action, then item id
				// 12, name, image and sort index 3.
				String[] params = encodedUrl.split("::");
				if (params == null) {
					return true;
				}
		
				String action = params[0];
				// PlayVedio
				if (action.equalsIgnoreCase("playvideo")) {
					// A command with too few parts throws ArrayIndexOutOfBoundsException, which
					// the catch below logs. The link is still consumed.
					playVideo(params[1], params[2], params[3], params[4]);
					return true;
				}
		
				if (action.equalsIgnoreCase("playlive")) {
					playLive(params[1], params[2], params[3], params[4], params[5]);
					return true;
				}
		
				if (action.equalsIgnoreCase("replay")) {
					replay(params[1], params[2], params[3], params[4], params[5],
							params[6], params[7]);
					return true;
				}
		
				// 电影详情页
				if (action.equalsIgnoreCase("videodetail")) {
					// VIP users open the detail page directly. Others see an alert where OK opens
					// it anyway and Cancel is handed to MainApplication.onVideoAlertCancel.
					if (MainApplication.isVip) {
						startFilmDetailActivity(params[1], params[2], params[3], params[4]);
					} else {
						VideoAlertHelper.showAlert(WebViewActivity.this,
								new OkCancelListener() {
	
									@Override
									public void onOk() {
										startFilmDetailActivity(params[1], params[2], params[3], params[4]);
									}
	
									@Override
									public void onCancel() {
										MainApplication.onVideoAlertCancel(WebViewActivity.this);
									}
								});
					}
					return true;
				}
		
				// VR详情页
				if (action.equalsIgnoreCase("vrdetail")) {
					Intent intent = new Intent(WebViewActivity.this,VrPlayerActivity.class);
					intent.putExtra("vid", params[1]);
					// The VR player gets the item id and flag 2, and VrScreenHelper performs the
					// launch.
					intent.putExtra("flag", 2);
					VrScreenHelper.launchVrPlayer(intent, mContext);
					return true;
				}
			} catch (Exception e) {
				// Any parsing or launch error is only logged.
				Logger.debug(TAG, "MyWebViewClient load url catch exception:"+e.getMessage());
			}finally {
				// Runs for every decoded link, including unknown actions. Http links returned
				// earlier and never reach it.
				LoadingDialogHelper.dismissLoading();
			}
			// Unknown actions are swallowed, so the WebView never tries to load a custom-scheme
			// link itself.
			return true;
		}

		// 界面开始加载
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Every page start, including redirects and in-page navigation, shows the dialog
			// again.
			LoadingDialogHelper.showLoading(mContext);
		}

		// 网页加载错误
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Closes the dialog on a load error so it does not stay up.
			LoadingDialogHelper.dismissLoading();
		}
	}

	/**
	 * Used by the top bar back button. It finishes at once, without going back through WebView
	 * history or the push exit.
	 */
	private View.OnClickListener onBackListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			List<Object> list = new ArrayList<>();
			list.add(v);
			MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/WebViewActivity$1", "onClick",
					"onClick(Landroid/view/View;)V");
			onFinish();
		}
	};

	/**
	 * Runs the request named by params[0] and returns the raw response. It returns null for an
	 * unknown key or when encoding fails.
	 */
	@Override
	public String taskWorking(String[] params) {
		String result = null;
		if (params[0].equals("/url.php")) {
			try {
				// params[1] is the item id and params[4] the sort index, in the order playVideo
				// passes them to getContent. Both values and the session token are URL-encoded.
				result = HttpUtil.get("https://wechat.video-app.example/ProgramDetail/PlayURLforApp?view=json&categoryItemId="
						+ URLEncoder.encode(params[1], "UTF-8") + "&episodeNumber=" + URLEncoder.encode(params[4], "UTF-8")
						+ "&playTime=&token=" + URLEncoder.encode(UserSession.getToken(), "UTF-8"), null);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}else if(params[0].equals("https://api.video-app.example/video/category_list")){
			// taskResult is replaced for each request so taskComplete reads the state of the
			// request that just ran.
			CategoryListRequest hr = new CategoryListRequest(mContext);
			taskResult = new TaskResult();
			result = TaskExecutor.execute(mContext, hr, taskResult);
		}
		return result;
		
	}

	@Override
	public void taskComplete(String result, String[] params) {
		LoadingDialogHelper.dismissLoading();
		if (params[0].equals("/url.php")) {
			if (HttpUtil.isValidResponse(result)) {
				try {
					JsonNode root = new ObjectMapper().readTree(result);
					// findValue searches the whole tree, so
					// {"data":{"resultSet":[{"playUrl":"u"}]}} plays "u" under the name in
					// params[2]. A missing or empty resultSet plays nothing.
					JsonNode resultSet = root.findValue("resultSet");
					if (resultSet != null
							&& 0 < resultSet.size()) {
						playVedio(resultSet.get(0).findValue("playUrl")
								.asText(), params[2]);
					}
				} catch (JsonProcessingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}else if(params[0].equals("https://api.video-app.example/video/category_list")){
			// TaskExecutor.handleResult reads the response together with taskResult and calls back
			// with the data node. A null node leaves the adapter unchanged.
			TaskExecutor.handleResult(mContext, result, taskResult, new TaskExecutor.ResultCallback() {
				@Override
				public void dealDataAfterTaskFinished(JsonNode ready_data, JsonNode rootNode) {
					if (ready_data!=null){
						List<Category> category = popNaviAdapter.parseCategories(ready_data);
						if (category != null) {
							popNaviAdapter.setCategories(category);
						}
					}
				}
			});
		}
	}

	private View.OnClickListener onCategoryListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			List<Object> list = new ArrayList<>();
			list.add(v);
			MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/WebViewActivity$2", "onClick",
					"onClick(Landroid/view/View;)V");
			showPopupWindow(v);
		}
	};

	/**
	 * Builds the category popup each time it is called, anchored below the clicked view, then
	 * requests the category list to fill it.
	 */
	private void showPopupWindow(View view) {
		// 利用layoutInflater获得View
		LayoutInflater layoutInflater = LayoutInflater.from(mContext);
		View popupWindow = layoutInflater.inflate(R.layout.navi_popwindow,null);

		int height = ViewGroup.LayoutParams.WRAP_CONTENT;
		// Full width, wrapped height, and focusable so it takes touches and can be dismissed.
		final PopupWindow popwindow = new PopupWindow(popupWindow,
				ViewGroup.LayoutParams.MATCH_PARENT, height, true);
		popwindow.setTouchable(true);
		popwindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				List<Object> list = new ArrayList<>();
				list.add(v);
				list.add(event);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/WebViewActivity$3", "onTouch",
						"onTouch(Landroid/view/View;Landroid/view/MotionEvent;)Z");
				// Returning false lets every touch continue to the popup as normal.
				return false;
			}
		});

		// Drawable对象，否则显示不出来
		popwindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.back));

		// 设置好参数之后再show
		popwindow.showAsDropDown(view);
		ListView show_navi = (ListView) popupWindow
				.findViewById(R.id.listview1);
		// A new adapter is created each time, and the taskComplete callback fills whichever
		// adapter was created last.
		popNaviAdapter = new NaviAdapter(this);

		// 点击事件
		popNaviAdapter.setCellListener(new NaviAdapter.CellClickListener() {
			@Override
			public void cellClick(int position) {
				// A missing category, or a cid that is zero or not a number, leaves id at 0 and
				// does nothing.
				Category category = popNaviAdapter.getCategory(position);
				if (category != null) {
					int id = 0;
					try {
						id = Integer.parseInt(category.getCid());
					} catch (Exception e) {
						e.printStackTrace();
					}
					// A negative cid uses the category's icon field as the URL. A positive cid
					// builds the category URL with that cid and the token, for example cid "12"
					// becomes cid=12.
					if (id != 0) {
						String url = null;
						if (id < 0) {// 手动配置的url
							url = category.getIcon();
						} else {
							url = "https://api.video-app.example/video/category_go?cid="
								+ category.getCid() + "&token="+UserSession.getToken();
						}
						
						setTopbarCategory(category.getName(), onCategoryListener);
						popwindow.dismiss();
						// History is cleared one second after the new load is issued, so onBack
						// will not walk back into the previous category's pages.
						_webView.postDelayed(new Runnable() {
							@Override
							public void run() {
								_webView.clearHistory();
							}
						}, 1000);
						
						// 重新加载
						LoadingDialogHelper.showLoading(mContext);
						// Loads the new category URL in this WebView, after the top bar label has
						// been updated and the popup dismissed.
						_webView.loadUrl(HttpUtil.serverUrl(url));
					}
				}
			}
		});
		// 设置显示数据
		show_navi.setAdapter(popNaviAdapter);
		
		// The dialog is closed by taskComplete once the category list returns.
		LoadingDialogHelper.showLoading(mContext);
		getCacheRefresh("https://api.video-app.example/video/category_list");
	}
    
    /**
     * Downloads are not handled in the app. The URL is handed to whatever activity answers
     * ACTION_VIEW.
     */
    private class DownloadHandler implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            Logger.verbose(TAG, "onDownloadStart url=" + url);
            Logger.verbose(TAG, "onDownloadStart userAgent=" + userAgent);
            Logger.verbose(TAG, "onDownloadStart contentDisposition=" + contentDisposition);
            Logger.verbose(TAG, "onDownloadStart mimetype=" + mimetype);
            Logger.verbose(TAG, "onDownloadStart contentLength=" + contentLength);
            
            // 交给外部应用处理下载链接
            Uri source = Uri.parse(url);
            Intent request = new Intent(Intent.ACTION_VIEW, source);
            startActivity(request);
        }
    }
}
