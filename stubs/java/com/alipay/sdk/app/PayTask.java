/*
 * Stand-in for the Alipay SDK's payment call (billing, a plain stand-in): pay()
 * answers in the SDK's single-string form "resultStatus={..};memo={..};result={..}", unpaid (6001, a
 * cancelled payment) unless a test's own call set another status. Test-only members:
 * setResultStatus(String) ("9000" paid, "6001" cancelled, ...), lastOrderInfo().
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    private static volatile String resultStatus = "6001";
    private static volatile String lastOrderInfo;

    public PayTask(Activity activity) {
    }

    /**
     * This stub returns at once with no payment screen and on any thread; the Alipay SDK's pay
     * blocks until the user is done and must not be called on the main thread.
     */
    public String pay(String orderInfo) {
        lastOrderInfo = orderInfo;
        String status = resultStatus;
        if ("9000".equals(status)) {
            return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
        }
        return "resultStatus={" + status + "};memo={" + ("6001".equals(status) ? "用户中途取消" : "") + "};result={}";
    }

    /** Tests only. */
    public static void setResultStatus(String status) {
        resultStatus = status;
    }

    /** Tests only. */
    public static String lastOrderInfo() {
        return lastOrderInfo;
    }
}
