/*
 * Shows an activity page in a WebView placed inside a SwipeRefreshLayout. The page address is
 * built from the stored ACTIVITY_URL plus a channel ID and the session token. The loading flag,
 * the refresh spinner and the loading dialog are set when a page starts. resetLoading clears all
 * three when the page finishes, passes 90 percent progress or fails, and when the screen pauses.
 * Links starting with http load in the same WebView; other links are decoded as commands split on
 * "::", and an actdetail command opens WebPageActivity with a built URL. backMode decides both the
 * top bar and how the back key behaves.
 */
package com.lanvezo.app.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lanvezo.app.MainApplication;
import com.lanvezo.app.R;
import com.lanvezo.app.dialog.LoadingDialogHelper;
import com.lanvezo.app.user.UserSession;
import com.lanvezo.app.util.ActivityRouter;
import com.lanvezo.app.util.HttpUtil;
import com.lanvezo.app.util.Logger;
import com.lanvezo.app.util.NetworkUtil;
import com.lanvezo.app.util.SharedData;
import com.lanvezo.app.util.StringUtil;
import com.lanvezo.app.util.ToastUtil;
import com.ixnodor.agent.app.mobile.delegate.CWWebView;
import com.ixnodor.agent.app.mobile.delegate.CWWebViewClient;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.wlf.filedownloader.base.Log;

@SuppressLint("SetJavaScriptEnabled")
public class HuodongActivity extends BaseActivity {
	// webview
	private WebView webView = null;
	private Context context;
	private String url;
	/**
	 * Set by onPageStarted and cleared only through resetLoading.
	 */
	private boolean loading = false;
	private final String emptyMessage = "暂时没有活动";
	private SwipeRefreshLayout refreshLayout;
	/**
	 * Starts true and is not changed in this class. It gives the top bar a back button and sends
	 * the back key to the base handling instead of the WebView history.
	 */
	private boolean backMode = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_huodong);
		context = this;
		initWebView();
		try {
			String params = "&token=" + UserSession.getToken();
			// The URL is the stored ACTIVITY_URL, then ?channelID= with the fixed channel ID, then
			// &token= with the session token. If building it throws, for example when the stored
			// value is null, url becomes empty and a toast shows the no-activity message.
			url = SharedData.getInstance().getString("ACTIVITY_URL")
					.concat("?channelID=")
					.concat("YOUR_CHANNEL_ID")
					.concat(params);
		} catch (Exception e) {
			url = "";
			ToastUtil.show(context, emptyMessage);
		}

	}

	private void initWebView() {
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);

		ActivityRouter.register(context);
		// The WebView is built with the application context and added full size to the refresh
		// layout, so pull-to-refresh wraps the page.
		webView = new CWWebView(MainApplication.getAppContext());
		ViewGroup.LayoutParams fl = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		refreshLayout.addView(webView, fl);
		webView.setWebViewClient(new MyWebViewClient());
		webView.setWebChromeClient(new ProgressChromeClient());
		// JavaScript is turned on here, turned off again by onPause and back on by onResume.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setSupportMultipleWindows(false);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setUseWideViewPort(false);
		webView.getSettings().setDomStorageEnabled(false);
		webView.getSettings().setAppCacheEnabled(false);
		// DOM storage, the app cache and the HTTP cache are all off, so each load skips cached
		// content.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.requestFocus();
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			// 长按页面
			public boolean onLongClick(View v) {
				List<Object> list = new ArrayList<Object>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/HuodongActivity$2", "onLongClick",
						"onLongClick(Landroid/view/View;)Z");
				// Returning true consumes the long press, so the WebView's default long-press
				// handling does not run.
				return true;
			}
		});

		refreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// With no URL, a pull only shows the empty message; otherwise the current
						// page reloads.
						if (StringUtil.isEmpty(url))
							ToastUtil.show(context, emptyMessage);
						else
							webView.reload();
					}
				});
		refreshLayout.setColorSchemeResources(R.color.sred, R.color.sred,
				R.color.sred, R.color.sred);
	}


	/**
	 * Returns true only when the target's host matches the ACTIVITY_URL host, ignoring case, and
	 * the target scheme is http or https. For example, a stored base on host h and a target with
	 * scheme HTTPS and host H give true. The same host with ftp, a different host, a null base or
	 * any URI parse error gives false.
	 */
	private boolean isActivityHost(String target) {
		try {
			String base = SharedData.getInstance().getString("ACTIVITY_URL");
			if (base == null)
				return false;
			String baseHost = new URI(base.trim()).getHost();
			URI targetUri = new URI(target.trim());
			String scheme = targetUri.getScheme();
			return baseHost != null
					&& baseHost.equalsIgnoreCase(targetUri.getHost())
					&& ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Clears the loading flag, the refresh spinner and the loading dialog in one step. It is
	 * called whether or not a load is in progress.
	 */
	private void resetLoading() {
		loading = false;
		refreshLayout.setRefreshing(false);
		LoadingDialogHelper.dismissLoading();
	}

	@Override
	protected void onDestroy() {
		// Removes the WebView's child views before destroying it.
		if (webView != null) {
			webView.removeAllViews();
			webView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With backMode false, back first clears any loading state. It then steps back in the
		// WebView history if it can and consumes the key, or returns false when there is no
		// history. Every other key returns true.
		if (backMode)
			return super.onKeyDown(keyCode, event);
		else {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (loading)
					resetLoading();
				if (webView.canGoBack()) {
					webView.goBack();
					return true;
				}
				return false;
			}
			return true;
		}
	}

	@Override
	public void onPause() {
		// Stops the current load and turns JavaScript off while the screen is paused.
		resetLoading();
		webView.stopLoading();
		webView.onPause();
		webView.getSettings().setJavaScriptEnabled(false);
		super.onPause();
	}

	@Override
	public void onResume() {
		webView.onResume();
		webView.getSettings().setJavaScriptEnabled(true);
		super.onResume();
	}

	@Override
	protected void prepareTopbar() {
		if (!backMode) {
			setTopbarLogoWithItem(R.string.huodong);
			setTopbarRightLayout(true, false, false, false);
		} else {
			setTopbarLeftbtn(R.drawable.topbar_back, R.string.str_me_activity,
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							List<Object> list = new ArrayList<Object>();
							list.add(view);
							MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/HuodongActivity$1", "onClick",
									"onClick(Landroid/view/View;)V");
							finish();
						}
					});
		}
		// Loads the page here, so webView and url must both be set by this point. An empty url
		// still goes through HttpUtil.serverUrl.
		webView.loadUrl(HttpUtil.serverUrl(url), MainApplication.getInstance().getHttpHeaders());
	}

	class ProgressChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Treats progress above 90 as done. resetLoading can therefore run more than once per
			// page, since onPageFinished also calls it.
			if (newProgress > 90)
				resetLoading();
		}
	}

	class MyWebViewClient extends CWWebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Logger.debug("HuodongActivity", "MyWebViewClient shouldOverrideUrlLoading load raw url:" + url);
			// Any URL starting with http, https included, loads in this WebView with the app's
			// HTTP headers. Returning true stops the WebView from loading it on its own.
			if (url.startsWith("http")) {
				view.loadUrl(url, MainApplication.getInstance().getHttpHeaders());
				return true;
			} else {
				try {
					// Other URLs are decoded as UTF-8 and split on "::". True is returned on every
					// path, so the WebView never loads them itself. A URL that is just "::" splits
					// into an empty array and is ignored.
					url = URLDecoder.decode(url, "UTF-8");
					String params[] = url.split("::");
					if (params == null || params.length < 1)
						return true;
					if (params[0].equals("actdetail")) {
						// actdetail needs exactly three parts: the command, a title and a target
						// URL.
						if (params.length != 3)
							return true;
						String actTitle = params[1];
						String actUrl = params[2];
						if(actUrl == null){
							return true;
						}
						// For example, a target that already has "?a=1" gets "&channelID=" plus
						// the channel ID, while one without a query gets "?channelID=" instead.
						if(actUrl.contains("?")){
							actUrl = actUrl.concat("&channelID=")
									.concat("YOUR_CHANNEL_ID");
						}else{
							actUrl = actUrl.concat("?channelID=")
									.concat("YOUR_CHANNEL_ID");
						}
						// logged before the token is appended
						Log.e("HuodongActivity",actUrl);
						// The session token is added only when the target uses http or https on
						// the ACTIVITY_URL host. Targets on other hosts are opened without it.
						if (isActivityHost(actUrl)) {
							actUrl = actUrl.concat("&token=")
									.concat(UserSession.getToken());
						}
						Intent intent = new Intent(HuodongActivity.this,
							WebPageActivity.class);
						intent.putExtra("EXTRA_TITLE", actTitle);
						intent.putExtra("EXTRA_URL", actUrl);
						intent.putExtra("EXTRA_NEED_CACHE", false);
						intent.putExtra("EXTRA_NEED_BACK", true);
						startActivity(intent);
					}


				} catch (Exception e) {
					// Any decoding or parsing failure shows a toast and logs the message, and no
					// page is opened.
					ToastUtil.show(context, "网页参数异常");
					Logger.debug("HuodongActivity", e.getMessage());
				}
				return true;
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Turns on the spinner only when it is not already showing, for example during a
			// pull-to-refresh.
			loading = true;
			if (!refreshLayout.isRefreshing())
				refreshLayout.setRefreshing(true);
			LoadingDialogHelper.showLoading(context);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			resetLoading();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			resetLoading();
			// When offline, the initerror string is shown; any other load error shows the
			// no-activity message.
			if (!NetworkUtil.isNetworkAvailable(context)) {
				ToastUtil.show(context, getResources().getString(R.string.initerror));
				return;
			}
			ToastUtil.show(context, emptyMessage);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Every SSL error cancels the load.
			handler.cancel();
		}

	}

}
