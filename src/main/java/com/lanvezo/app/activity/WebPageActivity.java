/*
 * Shows a page from the intent extras in a CWWebView placed inside a SwipeRefreshLayout.
 * MyWebViewClient loads links starting with http in the same view and treats any other URL as a
 * "::"-separated command, of which only votedetail is acted on, by opening FilmDetailActivity.
 * Page start, finish and error drive both the swipe spinner and the global loading dialog. The
 * extras choose caching, the topbar title and how the back key behaves, and a
 * PushWebPageBroadcastAction broadcast closes the page.
 */
package com.lanvezo.app.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lanvezo.app.MainApplication;
import com.lanvezo.app.R;
import com.lanvezo.app.dialog.LoadingDialogHelper;
import com.lanvezo.app.dialog.OkCancelListener;
import com.lanvezo.app.dialog.VideoAlertHelper;
import com.lanvezo.app.util.ActivityRouter;
import com.lanvezo.app.util.HttpUtil;
import com.lanvezo.app.util.Logger;
import com.lanvezo.app.util.StringUtil;
import com.lanvezo.app.util.ToastUtil;
import com.ixnodor.agent.app.mobile.delegate.CWWebView;
import com.ixnodor.agent.app.mobile.delegate.CWWebViewClient;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("SetJavaScriptEnabled")
public class WebPageActivity extends BaseActivity {
	
	/**
	 * Created in code by initWebView rather than taken from the layout, so it stays null until
	 * onCreate has run it.
	 */
	private WebView webView = null;
	private Context context = null;
	private SwipeRefreshLayout refreshLayout;
	
	private String title;
	private String url;
	
	/**
	 * Read from EXTRA_NEED_CACHE with default true; initWebView reads it, so it must be set before
	 * that call.
	 */
	private boolean needCache = true;
	/**
	 * From EXTRA_NEED_BACK; when true the back key closes the page instead of stepping back
	 * through its history.
	 */
	private boolean needBack = false;

	class MyWebViewClient extends CWWebViewClient {

	    /**
	     * Needs exactly six parts: command, vid, name, image, vote_url and attr;
	     * "votedetail::12::Name::img::vurl::a" splits into six, while any other count only shows
	     * an error toast. VIP users go straight to FilmDetailActivity; others first see
	     * VideoAlertHelper, and only onOk opens the detail while onCancel hands control to
	     * MainApplication.
	     */
	    private void handleVoteDetail(final String[] parts){
	    	if( parts==null || parts.length != 6 ) {
				ToastUtil.show(WebPageActivity.this.context, "网页参数错误");
	    		return;
	    	}
			if( MainApplication.isVip ) {
	        	Intent intent = new Intent(WebPageActivity.this, FilmDetailActivity.class);
	        	intent.putExtra("vid", parts[1]);
	        	intent.putExtra("name", parts[2]);
	        	intent.putExtra("image", parts[3]);
	        	intent.putExtra("vote_url", parts[4]);
	        	intent.putExtra("attr", parts[5]);
	        	startActivity(intent);
			}else {
				VideoAlertHelper.showAlert(WebPageActivity.this, new OkCancelListener() {
					@Override
					public void onCancel() {
						MainApplication.onVideoAlertCancel(WebPageActivity.this);
					}
					
					@Override
					public void onOk() {
			        	Intent intent = new Intent(WebPageActivity.this, FilmDetailActivity.class);
			        	intent.putExtra("vid", parts[1]);
			        	intent.putExtra("name", parts[2]);
			        	intent.putExtra("image", parts[3]);
			        	intent.putExtra("vote_url", parts[4]);
			        	intent.putExtra("attr", parts[5]);
			        	startActivity(intent);
					}
				});
			}
	    }
	    
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Logger.debug("WebPageActivity", "MyWebViewClient shouldOverrideUrlLoading load raw url:"+url);			
			
			if( url.startsWith("http") ) {
				view.loadUrl(url);
			}else {
				try {
					// A malformed percent escape makes decode throw, which lands in the catch
					// below and shows a toast.
					url = URLDecoder.decode(url, "UTF-8");
					String[] parts = url.split("::");
					if( parts != null && parts.length >= 1 ) {
						if( parts[0].equalsIgnoreCase("votedetail") ) {
							handleVoteDetail(parts);
						}
					}
				}catch (Exception ex) {
				   ToastUtil.show(WebPageActivity.this.context, "网页参数异常");
				   Logger.debug("WebPageActivity", ex.getMessage());
				}
			}
			
            return true;
		}

		@Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	        // The spinner is only switched on when a pull-to-refresh has not already started it.
	        if (!refreshLayout.isRefreshing()) {
	        	refreshLayout.setRefreshing(true);
	        }
	        
	        LoadingDialogHelper.showLoading(context);
	    }
		
		@Override
	    public void onPageFinished(WebView view, String url) {
	        super.onPageFinished(view, url);

	        LoadingDialogHelper.dismissLoading();
	        refreshLayout.setRefreshing(false);
	    }
		
	    @Override
	    public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
	        // A load error clears both the loading dialog and the spinner before the toast, so
	        // neither is left running.
	        LoadingDialogHelper.dismissLoading();
	        refreshLayout.setRefreshing(false);
	        
	        ToastUtil.show(WebPageActivity.this.context, "打开网页失败");
	    }
	    
	    @Override
	    public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// 证书无效时不继续加载
			handler.cancel();
		}
	}

	/**
	 * Always returns true, which onKeyDown passes on to mark the back key as handled.
	 */
	private boolean goBack() {
		if( webView.canGoBack() )
			webView.goBack();
		else
			WebPageActivity.this.finish();

		return true;
	}
	
    private void initWebView() {	
    	refreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
    	
		// Built with the application context instead of the activity, and added to the refresh
		// layout so the pull gesture wraps the page.
		webView = new CWWebView(MainApplication.getAppContext());
    	ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
    			ViewGroup.LayoutParams.MATCH_PARENT);
    	refreshLayout.addView(webView, lp);

		webView.setWebViewClient(new MyWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setSupportMultipleWindows(false); // 关闭。
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setUseWideViewPort(true);
  
		// With caching, DOM storage is on, the app cache lives in the directory from
		// getWebViewCacheDir, which the settings screen also empties, and LOAD_CACHE_ELSE_NETWORK
		// serves a cached copy even when stale. Without it, LOAD_NO_CACHE always fetches from the
		// network.
		if( needCache ) {
			webView.getSettings().setDomStorageEnabled(true);
			webView.getSettings().setAppCacheEnabled(true);
	        webView.getSettings().setAppCachePath(ActivityRouter.getWebViewCacheDir().toString());
	        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}else {
			webView.getSettings().setDomStorageEnabled(false);
			webView.getSettings().setAppCacheEnabled(false);
	        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		}
		
		webView.requestFocus();
		
		// Returning true consumes the long press, so the WebView's default long-press handling
		// does not run.
		webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                List<Object> list = new ArrayList<>();
                list.add(v);
                MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/WebPageActivity$1", "onLongClick",
                        "onLongClick(Landroid/view/View;)Z");
                return true;
            }
        });
		
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            	// A pull reloads the current page; onPageStarted then finds the spinner already
            	// running.
            	webView.reload();
            }
        });
        
        refreshLayout.setColorSchemeResources(R.color.sred, R.color.sred, R.color.sred, R.color.sred);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webpage);
		
		context = this;
		
		title = getIntent().getStringExtra( "EXTRA_TITLE" );
		url = getIntent().getStringExtra( "EXTRA_URL" );
		needCache = getIntent().getBooleanExtra( "EXTRA_NEED_CACHE", true );
		needBack = getIntent().getBooleanExtra( "EXTRA_NEED_BACK", false );

		// The receiver is registered before loading starts, so a broadcast that arrives while the
		// page loads still closes it.
		registerPushReceiver();
		initWebView();
		// The raw extra is passed through HttpUtil.serverUrl before loading.
		webView.loadUrl(HttpUtil.serverUrl(url));
	}

	@Override
	public void onDestroy() {
		unregisterPushReceiver();
		
		// Closes the loading dialog in case the page was still loading when the activity ended.
		LoadingDialogHelper.dismissLoading();
		
		if (webView != null) {
			  // Loading is stopped and child views removed before destroy releases the WebView.
			  webView.stopLoading();
			  webView.removeAllViews();
			  webView.destroy();
		}
		
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With needBack false, goBack either steps back or finishes and the key is consumed; with
		// needBack true, the activity finishes and the key still goes on to super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if( !needBack )
				return goBack();
			else
				WebPageActivity.this.finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		// JavaScript is switched off while paused and switched back on in onResume.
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
        // A non-empty EXTRA_TITLE becomes the topbar text; otherwise the R.string.back label is
        // used.
        if( !StringUtil.isEmpty(title) ) {
    		Drawable drawable = getResources().getDrawable(R.drawable.topbar_back);
    		setTopbarLeftbtn(drawable, title, backClickListener); 
        }else {
    		 setTopbarLeftbtn(R.drawable.topbar_back, R.string.back, backClickListener);
        }
	}
	
	private final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	List<Object> list = new ArrayList<>();
        	list.add(v);
        	MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/WebPageActivity$3", "onClick",
        			"onClick(Landroid/view/View;)V");
        	WebPageActivity.this.finish();
        }
    };


	/**
	 * Unregisters any earlier receiver first, so repeated calls never leave two registered.
	 */
	private void registerPushReceiver(){
	  unregisterPushReceiver();
	  receiver = new PushReceiver();
	  IntentFilter filter=new IntentFilter();
	  filter.addAction("PushWebPageBroadcastAction");
	  registerReceiver(receiver, filter);
	}
	
	private void unregisterPushReceiver(){
	  if( this != null && receiver != null ) {
	    unregisterReceiver(receiver);
	    receiver = null;
	  }
	}
	
	class PushReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// The receiver removes itself before finishing, so the unregister in onDestroy finds
			// it null and skips the call.
			unregisterPushReceiver();
			WebPageActivity.this.finish();			
		}
	}
	
	private PushReceiver receiver;

}
