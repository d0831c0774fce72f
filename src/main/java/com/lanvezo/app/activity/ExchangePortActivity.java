/*
 * Hosts a WebView that loads the exchange portal page and turns its special links into app
 * screens. onCreate sets up the WebView with a script bridge, caches and JavaScript, shows a
 * loading dialog and loads the server form of PORT_URL; the dialog is dismissed when progress
 * passes 60, on a load error or on any intercepted link. Non-http links of the form
 * cardpay::mode::intro open one of two card exchange activities for a result, and a success from
 * either is passed back as this activity's result and closes it. Script alerts and confirms appear
 * as app dialogs whose buttons answer the waiting JsResult; JavaScript is switched off while
 * paused and the WebView is destroyed in onDestroy.
 */
package com.lanvezo.app.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lanvezo.app.R;
import com.lanvezo.app.dialog.CustomDialogHelper;
import com.lanvezo.app.dialog.LoadingDialogHelper;
import com.lanvezo.app.util.ActivityRouter;
import com.lanvezo.app.util.HttpUtil;
import com.lanvezo.app.util.Logger;
import com.ixnodor.agent.app.mobile.delegate.CWWebViewClient;
import com.ixnodor.agent.app.mobile.delegate.CalledByWebview17;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Suppresses the lint warning for enabling JavaScript, which initWebView does.
 */
@SuppressLint({"SetJavaScriptEnabled"})
public class ExchangePortActivity extends BaseActivity {
    private final String TAG = "ExchangePortActivity";
    private Context context;
    private WebView webView = null;
    // Values 1 and 2 match the request codes passed as literals to startActivityForResult and
    // checked in onActivityResult.
    private final int REQUEST_CARD_EXCHANGE = 1;
    private final int REQUEST_CARD_EXCHANGE2 = 2;
    // Loaded through HttpUtil.serverUrl, and also matched as written by isOwnPage.
    private static final String PORT_URL = "https://video-api.example/template/exchangeport.html";

    class ExchangeWebViewClient extends CWWebViewClient {
        ExchangeWebViewClient() {
        }

        /**
         * Links to the portal's own host over https (or to the server it is served from) load
         * inside the WebView because false is returned; other http links are dropped, so no
         * outside page reaches the script bridge. Every other scheme is handled here and never
         * loaded.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The "http" prefix also matches https links.
            if (url.startsWith("http")) {
                LoadingDialogHelper.dismissLoading();
                return !isOwnPage(url);
            }
            try {
                // Decoding comes first so percent-encoded separators split correctly; e.g.
                // "cardpay%3A%3A1%3A%3Aintro" decodes to "cardpay::1::intro".
                String utf8Url = URLDecoder.decode(url, "UTF-8");
                Logger.debug(ExchangePortActivity.this.TAG, "MyWebViewClient shouldOverrideUrlLoading load utf8 url:" + utf8Url);
                // Expected format: cardpay::<payMode>::<introUrl>
                String[] parms = utf8Url.split("::");
                // Any other non-http link is swallowed: returning true keeps the WebView from
                // loading it.
                if (parms == null || parms.length < 3 || !parms[0].equalsIgnoreCase("cardpay")) {
                    LoadingDialogHelper.dismissLoading();
                    return true;
                }
                String payMode = parms[1];
                // "0" opens CardExchange2Activity with request code 2 and "1" opens
                // CardExchangeActivity with request code 1; any other mode opens nothing but the
                // link is still consumed. The split breaks at every "::", so parms[2] holds only
                // the text up to any further "::".
                if (payMode.equalsIgnoreCase("0")) {
                    Intent intent = new Intent(ExchangePortActivity.this, CardExchange2Activity.class);
                    intent.putExtra("EXCHANGE_INTRO_URL", parms[2]);
                    ExchangePortActivity.this.startActivityForResult(intent, 2);
                } else if (payMode.equalsIgnoreCase("1")) {
                    Intent intent = new Intent(ExchangePortActivity.this, CardExchangeActivity.class);
                    intent.putExtra("EXCHANGE_INTRO_URL", parms[2]);
                    ExchangePortActivity.this.startActivityForResult(intent, 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            LoadingDialogHelper.dismissLoading();
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            LoadingDialogHelper.dismissLoading();
        }

        // Same scheme and host (with port) as the portal page as named or as served.
        private boolean isOwnPage(String url) {
            Uri link = Uri.parse(url);
            for (String page : new String[] {PORT_URL, HttpUtil.serverUrl(PORT_URL)}) {
                Uri own = Uri.parse(page);
                if (own.getScheme().equalsIgnoreCase(link.getScheme())
                        && own.getEncodedAuthority().equalsIgnoreCase(link.getEncodedAuthority())) {
                    return true;
                }
            }
            return false;
        }
    }

    class ExchangeWebChromeClient extends WebChromeClient {
        ExchangeWebChromeClient() {
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Above 60 the loading dialog closes, possibly before the page has finished loading.
            if (newProgress > 60) {
                LoadingDialogHelper.dismissLoading();
            }
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            Logger.debug(ExchangePortActivity.this.TAG, "onJsAlert message is:" + message);
            CustomDialogHelper.showDialog(ExchangePortActivity.this.context, message,
                    null, R.string.ok, new AlertOkListener(result), 0, null, true);
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            Logger.debug(ExchangePortActivity.this.TAG, "onJsConfirm message is:" + message);
            CustomDialogHelper.showDialog(ExchangePortActivity.this.context, message,
                    null, R.string.ok, new ConfirmOkListener(result), R.string.cancel, new ConfirmCancelListener(result), true);
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
    }

    // Each of these listeners holds the JsResult of one dialog, dismisses the dialog and then
    // answers that result.
    class AlertOkListener implements View.OnClickListener {
        private final JsResult result;

        AlertOkListener(JsResult jsResult) {
            this.result = jsResult;
        }

        @Override
        public void onClick(View v) {
            List<Object> list = new ArrayList<>();
            list.add(v);
            MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/ExchangePortActivity$2$1",
                    "onClick", "onClick(Landroid/view/View;)V");
            CustomDialogHelper.dismissDialog();
            this.result.confirm();
        }
    }

    class ConfirmOkListener implements View.OnClickListener {
        private final JsResult result;

        ConfirmOkListener(JsResult jsResult) {
            this.result = jsResult;
        }

        @Override
        public void onClick(View v) {
            List<Object> list = new ArrayList<>();
            list.add(v);
            MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/ExchangePortActivity$2$2",
                    "onClick", "onClick(Landroid/view/View;)V");
            CustomDialogHelper.dismissDialog();
            this.result.confirm();
        }
    }

    class ConfirmCancelListener implements View.OnClickListener {
        private final JsResult result;

        ConfirmCancelListener(JsResult jsResult) {
            this.result = jsResult;
        }

        @Override
        public void onClick(View v) {
            List<Object> list = new ArrayList<>();
            list.add(v);
            MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/ExchangePortActivity$2$3",
                    "onClick", "onClick(Landroid/view/View;)V");
            CustomDialogHelper.dismissDialog();
            this.result.cancel();
        }
    }

    class BackClickListener implements View.OnClickListener {
        BackClickListener() {
        }

        @Override
        public void onClick(View v) {
            List<Object> list = new ArrayList<>();
            list.add(v);
            MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/ExchangePortActivity$3", "onClick",
                    "onClick(Landroid/view/View;)V");
            ExchangePortActivity.this.finish();
        }
    }

    // Registers the CalledByWebview17 object under "jsinterface", so page scripts reach it as
    // window.jsinterface; database and app cache share one directory, and both clients are
    // attached last.
    private void initWebView() {
        this.webView = (WebView) findViewById(R.id.web_view);
        this.webView.addJavascriptInterface(new CalledByWebview17("com/lanvezo/app/activity/ExchangePortActivity"), "jsinterface");
        this.webView.getSettings().setDatabasePath(ActivityRouter.getWebViewCacheDir().toString());
        this.webView.getSettings().setAppCachePath(ActivityRouter.getWebViewCacheDir().toString());
        this.webView.getSettings().setAppCacheEnabled(true);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setSupportMultipleWindows(true);
        this.webView.getSettings().setLoadWithOverviewMode(true);
        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.getSettings().setSupportZoom(false);
        this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        this.webView.requestFocus();
        this.webView.setWebViewClient(new ExchangeWebViewClient());
        this.webView.setWebChromeClient(new ExchangeWebChromeClient());
    }

    // Hides and empties the view before destroying it; the field is nulled, so a second call goes
    // straight to clearConfigCallback.
    private void releaseWebView() {
        if (this.webView != null) {
            this.webView.setVisibility(View.GONE);
            this.webView.removeAllViews();
            this.webView.destroy();
            this.webView = null;
        }
        clearConfigCallback();
    }

    // Clears the static sConfigCallback reference held inside the WebView framework.
    public void clearConfigCallback() {
        // Below API 16 the field is reached through WebView's mWebViewCore and that type's
        // mBrowserFrame; from API 16 on, android.webkit.BrowserFrame is looked up by name. A
        // lookup failure ends quietly, so where these internals are absent nothing changes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            try {
                Field field = WebView.class.getDeclaredField("mWebViewCore");
                Class mWebViewCoreClass = field.getType();
                Field mBrowserFrame = mWebViewCoreClass.getDeclaredField("mBrowserFrame");
                field = mBrowserFrame.getType().getDeclaredField("sConfigCallback");
                field.setAccessible(true);
                // The null target is used because sConfigCallback is static.
                field.set(null, null);
                return;
            } catch (NoSuchFieldException e) {
                return;
            } catch (IllegalAccessException e) {
                return;
            }
        }
        try {
            Class<?> browserFrameCls = Class.forName("android.webkit.BrowserFrame");
            Field sConfigCallback = browserFrameCls.getDeclaredField("sConfigCallback");
            if (sConfigCallback != null) {
                sConfigCallback.setAccessible(true);
                sConfigCallback.set(null, null);
            }
        } catch (NoSuchFieldException e) {
        } catch (ClassNotFoundException e) {
        } catch (IllegalAccessException e) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK; a success from either exchange screen is passed on as this
        // activity's result and closes it, while any other result leaves the portal open.
        switch (requestCode) {
            case 1:
                if (resultCode == -1) {
                    setResult(-1);
                    finish();
                    break;
                }
                break;
            case 2:
                if (resultCode == -1) {
                    setResult(-1);
                    finish();
                    break;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchangeport);
        this.context = this;
        // The clients and settings must be in place before loadUrl so the first page and its links
        // go through them.
        initWebView();
        LoadingDialogHelper.showLoading(this.context);
        this.webView.loadUrl(HttpUtil.serverUrl(PORT_URL));
    }

    @Override
    public void onDestroy() {
        releaseWebView();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // JavaScript stays off while the screen is not in the foreground and is turned back on in
        // onResume.
        this.webView.getSettings().setJavaScriptEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.webView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    protected void prepareTopbar() {
        // The back button closes the screen without setting a result.
        setTopbarLeftbtn(getResources().getDrawable(R.drawable.topbar_back),
                "StreamHub会员兑换", new BackClickListener());
    }
}
