/*
 * Checks in order that the api exists, that the app is installed and that its supported API level
 * allows payment. The message of the first failure is returned.
 */
package com.lanvezo.app.wxapi;

import com.tencent.mm.sdk.constants.Build;
import com.tencent.mm.sdk.openapi.IWXAPI;

/** Checks that WeChat Pay can be used: null when it can, else the text to show. */
public class WxPayChecker {

    public static String check(IWXAPI api) {
        if (api == null) {
            return "微信支付初始化失败";
        }
        if (!api.isWXAppInstalled()) {
            return "您还没有安装微信";
        }
        // Compared with the SDK's minimum level for payment.
        if (api.getWXAppSupportAPI() < Build.PAY_SUPPORTED_SDK_INT) {
            return "当前微信版本不支持支付";
        }
        return null;
    }
}
