/*
 * Shows one page in a WebView, loading it through HttpUtils.serverUrl so the lanvezo.server
 * override applies here as well. An empty or missing url hides the WebView and shows the net_null
 * view instead. The title text also acts as the back button, and MobileDispatcher is called at the
 * start and end of onCreate and on each click.
 */
package com.fenvelio.knowall.appstore.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.fenvelio.knowall.appstore.R;
import com.fenvelio.knowall.appstore.http.HttpUtils;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.util.Arrays;

/** A web page named by a banner: extras "title" and "url". */
public class CommonWebActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MobileDispatcher.enterActivityLifeCycleMethod(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_web);
		TextView title = (TextView) findViewById(R.id.title_left_tv);
		title.setText(getIntent().getStringExtra("title"));
		title.setOnClickListener(this);
		WebView webView = (WebView) findViewById(R.id.store_web_wv);
		String url = getIntent().getStringExtra("url");
		// TextUtils.isEmpty is true for both null and "".
		if (TextUtils.isEmpty(url)) {
			webView.setVisibility(View.GONE);
			findViewById(R.id.net_null_rl).setVisibility(View.VISIBLE);
		} else {
			webView.getSettings().setJavaScriptEnabled(true);
			// A plain WebViewClient keeps link navigation inside this WebView instead of passing
			// it to a browser.
			webView.setWebViewClient(new WebViewClient());
			webView.loadUrl(HttpUtils.serverUrl(url));
		}
		MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onCreate");
	}

	@Override
	public void onClick(View v) {
		MobileDispatcher.monitorListener(Arrays.<Object>asList(v), "com/fenvelio/knowall/appstore/ui/activity/CommonWebActivity", "onClick", "onClick(Landroid/view/View;)V");
		// The title is the only view given this listener, so any click closes the screen.
		finish();
	}
}
