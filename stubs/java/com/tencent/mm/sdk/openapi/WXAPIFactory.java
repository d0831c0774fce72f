/*
 * Stand-in for the old WeChat SDK's API factory (WeChat Pay, billing, a plain stand-in). Any app id is
 * accepted; WeChat counts as installed and able to pay. sendReq(PayReq) starts the app's
 * <package>.wxapi.WXPayEntryActivity with the answer in its extras; handleIntent hands that answer to the
 * handler's onResp as a pay answer (type 5). The answer is unpaid (errCode -2, a cancelled payment) unless a
 * test's own call set another. Test-only members: setPayAnswer(int errCode) (0 paid, -1 error, -2 cancelled),
 * lastPayReq().
 */
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.constants.Build;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {

    private static final String EXTRA_PAY_ANSWER = "com.tencent.mm.sdk.stand_in_pay_errcode";
    private static volatile int payAnswer = -2;
    private static volatile PayReq lastPayReq;

    public static IWXAPI createWXAPI(final Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                return true;
            }

            @Override
            public int getWXAppSupportAPI() {
                return Build.PAY_SUPPORTED_SDK_INT;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                // Requests other than PayReq give false and launch nothing; the WeChat SDK also
                // sends other request types, such as sign-in and share requests.
                if (!(req instanceof PayReq)) {
                    return false;
                }
                lastPayReq = (PayReq) req;
                Intent intent = new Intent();
                intent.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXPayEntryActivity");
                intent.putExtra(EXTRA_PAY_ANSWER, payAnswer);
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                // Only intents started by sendReq here carry this extra; any other intent,
                // including a real callback from WeChat, gives false.
                if (intent == null || handler == null || !intent.hasExtra(EXTRA_PAY_ANSWER)) {
                    return false;
                }
                PayResp resp = new PayResp();
                resp.errCode = intent.getIntExtra(EXTRA_PAY_ANSWER, -2);
                handler.onResp(resp);
                return true;
            }
        };
    }

    /** Tests only: the answer of the next payments (0 paid, -1 error, -2 cancelled). */
    public static void setPayAnswer(int errCode) {
        payAnswer = errCode;
    }

    /** Tests only. */
    public static PayReq lastPayReq() {
        return lastPayReq;
    }
}
