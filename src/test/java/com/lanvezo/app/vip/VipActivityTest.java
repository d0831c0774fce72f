/*
 * Covers the VIP purchase screen. It checks member state and package rows from the server, re-sync
 * on pull, leaving by swipe, and buying the first package through WeChat or Alipay. PayTask and
 * WXAPIFactory take their payment answer from static setters and record the last request, which
 * the tests read back. Membership appears only after the test posts the server-side payment
 * notification; the test then waits for the screen's expiry line. The @After hook puts both
 * payment answers back, so a value set by one test can't carry into the next.
 */
package com.lanvezo.app.vip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.lanvezo.app.R;
import com.lanvezo.app.activity.OrderListActivity;
import com.lanvezo.app.activity.VipActivity;
import com.lanvezo.app.activity.WebPageActivity;
import com.lanvezo.stubserver.AccountApi;
import com.lanvezo.testing.Wait;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class VipActivityTest extends VipTestBase {
    /**
     * 86,400,000 ms.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private VipActivity vip;

    @After
    public void unpaid() {
        // These are the answers the tests treat as a cancelled payment by default.
        PayTask.setResultStatus("6001");
        WXAPIFactory.setPayAnswer(-2);
    }

    private LinearLayout openWithPackages() {
        vip = Robolectric.buildActivity(VipActivity.class).setup().get();
        LinearLayout rows = vip.findViewById(R.id.product_layout);
        // Package rows load asynchronously; three are expected.
        Wait.until("package rows", () -> rows.getChildCount() == 3);
        return rows;
    }

    private String text(int id) {
        return text(vip.findViewById(id));
    }

    /** Taps the first package's buy button and picks a payment in the dialog. */
    private Dialog buy(int payImage) {
        LinearLayout rows = vip.findViewById(R.id.product_layout);
        // Always the first row, which the subject check in cancelledAlipayLeavesNoMembership shows
        // is the monthly package.
        rows.getChildAt(0).findViewById(R.id.buy_btn).performClick();
        Dialog payType = ShadowDialog.getLatestDialog();
        payType.findViewById(payImage).performClick();
        // Picking a payment closes the chooser, so the latest dialog returned next is the loading
        // dialog of the order request.
        assertFalse(payType.isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String field(String orderInfo, String name) {
        // The order info holds name="value" pairs; the name goes into the pattern unescaped.
        Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(orderInfo);
        assertTrue(name, m.find());
        return m.group(1);
    }

    /** Pulls the header down: the screen syncs the user again. */
    private void pull() {
        // Drags the scroll view down from y 10 to 600.
        drag(vip.findViewById(R.id.scroll_view), 10, 600);
    }

    @Test
    public void showsMemberStateAndPackageRowsAndSyncsOnPull() {
        AccountApi.User u = login(false);
        LinearLayout rows = openWithPackages();
        assertEquals(u.cellphone, text(R.id.vip_name));
        assertEquals("", text(R.id.vip_desc));
        assertEquals("成为会员享受更多特权", text(R.id.vip_expiration_time));
        assertEquals(View.GONE, vip.findViewById(R.id.product_refresh).getVisibility());
        View row = rows.getChildAt(1);
        assertEquals("季度会员", text(row.findViewById(R.id.product_name)));
        assertEquals("40.00元", text(row.findViewById(R.id.product_price)));
        TextView old = row.findViewById(R.id.product_oldprice);
        assertEquals("60.00元", text(old));
        // The old price must be drawn struck through.
        assertTrue((old.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        u.nickname = "小蓝";
        u.vipBegin = System.currentTimeMillis() - DAY;
        u.vipEnd = u.vipBegin + 10 * DAY;
        pull();
        // step() runs one main-looper task at a time until the start toast appears; the sync stays
        // in flight, so the second pull gets the busy toast.
        step(() -> "开始获取用户信息".equals(toast()));
        pull();
        assertEquals("正在同步用户信息，请稍后", toast());
        waitToast("获取用户信息成功");
        assertEquals("小蓝", text(R.id.vip_name));
        assertEquals("会员享受更多特权", text(R.id.vip_desc));
        assertTrue(text(R.id.vip_expiration_time).matches("会员到期时间：\\d{4}-\\d\\d-\\d\\d"));

        // vipBegin was now - 1 day and vipEnd now + 9 days; after subtracting 30 days the
        // membership ended 21 days ago.
        u.vipBegin -= 30 * DAY;
        u.vipEnd -= 30 * DAY;
        pull();
        Wait.until("expired", () -> text(R.id.vip_desc).matches("您的会员已过期。有效期至：\\d{4}-\\d\\d-\\d\\d"));
        assertEquals("成为会员享受更多特权", text(R.id.vip_expiration_time));
        assertEquals(3, rows.getChildCount());

        vip.findViewById(R.id.btn_right).performClick();
        nextIs(vip, OrderListActivity.class);
        vip.findViewById(R.id.vip_agreement).performClick();
        assertTrue(nextIs(vip, WebPageActivity.class).getStringExtra("EXTRA_URL").endsWith("/template/PaidService.html"));
        // a swipe to the right leaves with OK
        long t = SystemClock.uptimeMillis();
        // A press at x 10 and a move to x 200 within 500 ms form a 190 px right swipe.
        vip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
        vip.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 200, 310, 0));
        assertTrue(vip.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(vip).getResultCode());
    }

    @Test
    public void closesWithoutValidLogin() {
        vip = Robolectric.buildActivity(VipActivity.class).setup().get();
        // With no login, the screen finishes at once; with a token the server no longer accepts,
        // it finishes only after the sync fails.
        assertEquals("您的用户token失效或者未登录", toast());
        assertTrue(vip.isFinishing());

        AccountApi.User u = login(false);
        u.tokens.clear();
        vip = Robolectric.buildActivity(VipActivity.class).setup().get();
        Wait.until("sync failure", vip::isFinishing);
        assertEquals("获取用户信息失败", toast());
    }

    @Test
    public void wechatPaymentNotifiedByServerMakesMember() throws Exception {
        AccountApi.User u = login(false);
        openWithPackages();
        // unpaid unless the test says otherwise: the WeChat app hands back a cancelled payment
        buy(R.id.wxPayImg);
        // The WeChat app is started as an activity; opening it delivers the cancelled answer,
        // which ends with an empty toast.
        Wait.until("WeChat app", () -> shadowOf(vip).peekNextStartedActivity() != null);
        open(next(vip));
        waitToast("");
        assertFalse(u.isVip());

        WXAPIFactory.setPayAnswer(0);
        // The previous request is kept by identity, so a new one can be detected.
        PayReq before = WXAPIFactory.lastPayReq();
        buy(R.id.wxPayImg);
        Wait.until("WeChat pay request", () -> WXAPIFactory.lastPayReq() != before);
        PayReq req = WXAPIFactory.lastPayReq();
        assertEquals("YOUR_WECHAT_APP_ID", req.appId);

        // WeChat Pay's server notifies the order paid, then the WeChat app hands the answer back
        assertEquals("SUCCESS", post("/pay/wxpay/notify", "prepayid=" + req.prepayId + "&noncestr="
                + req.nonceStr + "&sign=" + req.sign + "&result_code=SUCCESS"));
        // Opening the entry screen delivers the WeChat answer; the screen finishes itself.
        Activity entry = open(next(vip));
        assertTrue(entry.isFinishing());
        Wait.until("member state", () -> text(R.id.vip_expiration_time).startsWith("会员到期时间："));
        assertTrue(u.isVip());
        // The monthly package adds 31 days, rounded from the milliseconds left.
        assertEquals(31, Math.round((u.vipEnd - System.currentTimeMillis()) / (double) DAY));
    }

    @Test
    public void alipayPaidAfterServerNotificationMakesMember() throws Exception {
        AccountApi.User u = login(false);
        openWithPackages();
        PayTask.setResultStatus("9000");
        String before = PayTask.lastOrderInfo();
        Dialog loading = buy(R.id.aliPayImg);
        // the order's answer is handled (its loading dialog closes); the payment result waits in the queue
        step(() -> !loading.isShowing());
        long end = System.currentTimeMillis() + 10000;
        // Polls up to 10 s for PayTask to record new order info, compared by identity.
        while (PayTask.lastOrderInfo() == before && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        String order = PayTask.lastOrderInfo();
        // The notify form is built from the order's own fields, so the server can match the order
        // and the amount.
        assertEquals("RSA", field(order, "sign_type"));
        assertEquals("success", post("/pay/alipay/notify", "out_trade_no=" + field(order, "out_trade_no")
                + "&total_fee=" + field(order, "total_fee") + "&trade_status=TRADE_SUCCESS"));
        Wait.until("member state", () -> text(R.id.vip_expiration_time).startsWith("会员到期时间："));
        assertTrue(u.isVip());
    }

    @Test
    public void cancelledAlipayLeavesNoMembership() {
        AccountApi.User u = login(false);
        openWithPackages();
        String before = PayTask.lastOrderInfo();
        buy(R.id.aliPayImg);
        // a second tap while the order is being created
        ((LinearLayout) vip.findViewById(R.id.product_layout)).getChildAt(0).findViewById(R.id.buy_btn).performClick();
        // The tap is refused with the busy toast while the order is created.
        assertEquals("正在创建订单，请稍后", toast());
        // The default answer is cancel, which leaves an empty toast.
        Wait.until("cancelled payment", () -> PayTask.lastOrderInfo() != before && "".equals(toast()));
        assertEquals("包月会员", field(PayTask.lastOrderInfo(), "subject"));
        // Other Alipay statuses and the toast each must show; none grants membership.
        String[][] others = {{"8000", "支付结果确认中"}, {"6002", "网络连接出错"}};
        for (String[] status : others) {
            PayTask.setResultStatus(status[0]);
            buy(R.id.aliPayImg);
            waitToast(status[1]);
        }
        assertFalse(u.isVip());
        assertEquals("成为会员享受更多特权", text(R.id.vip_expiration_time));
    }

    @Test
    public void failedOrderToastsAndAllowsRetry() {
        AccountApi.User u = login(false);
        openWithPackages();
        u.tokens.clear();
        // With the token cleared, creating the order fails; its loading dialog closes and the
        // empty-order toast shows.
        Dialog loading = buy(R.id.aliPayImg);
        Wait.until("failed order", () -> !loading.isShowing());
        assertEquals("创建订单为空", toast());
        ((LinearLayout) vip.findViewById(R.id.product_layout)).getChildAt(0).findViewById(R.id.buy_btn).performClick();
        // A new tap opens a new loading dialog, so the failed order no longer blocks buying.
        assertNotEquals(loading, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
