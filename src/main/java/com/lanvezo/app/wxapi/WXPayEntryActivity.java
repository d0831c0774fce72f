/*
 * Receives the payment result that WeChat hands back after a payment, rebroadcasts it inside the
 * app, and closes itself. The SDK API object built in onCreate parses each incoming intent and
 * calls back onReq or onResp on this activity. onNewIntent repeats that for intents delivered to
 * an instance that is already running. onResp is the only place that finishes the activity, so
 * every handled response ends this screen.
 */
package com.lanvezo.app.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanvezo.app.R;
import com.lanvezo.app.util.Logger;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Created in onCreate; onNewIntent relies on it already existing.
     */
    private IWXAPI wxApi;
    private Context context;
    /**
     * 广播微信支付结果
     * errorCode 微信支付返回的错误码
     */
    private void sendPayResult(int errorCode) {
        // The broadcast carries the action string, pay_type 2 and the raw SDK error code, so any
        // receiver registered for that action gets the code unchanged.
        Intent intent = new Intent();
        intent.setAction("PayResultBroadcastAction");
        intent.putExtra("pay_type", 2);
        intent.putExtra("pay_result_code", errorCode);
        sendBroadcast(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MobileDispatcher.enterActivityLifeCycleMethod(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_result_wx);
        this.context = this;
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        wxApi.handleIntent(getIntent(), this);
        MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onCreate");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent in step with the intent that is being
        // handled.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Logger.debug("MicroMsg.SDKSample.WXPayEntryActivity", "onResp, errCode = " + resp.errCode);
        // 5: 微信支付的响应类型
        if (resp.getType() == 5) {
            sendPayResult(resp.errCode);
        }

        // Finishes for every response, including response types that were not broadcast.
        finish();
    }

    @Override
    public void onStart() {
        MobileDispatcher.enterActivityLifeCycleMethod(this);
        super.onStart();
        MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onStart");
    }

    @Override
    public void onStop() {
        MobileDispatcher.enterActivityLifeCycleMethod(this);
        super.onStop();
        MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onStop");
    }
}
