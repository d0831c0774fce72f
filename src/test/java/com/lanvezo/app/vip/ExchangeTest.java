/*
 * Drives the membership redemption flows in Robolectric. The path runs from the VIP screen into
 * the exchange portal's web view, through portal links into the code and card redemption screens,
 * and back up the chain of activity results. Each test logs in a fresh account, taps views, reads
 * toasts and hint dialogs, and checks the server-side account through AccountApi.User.isVip.
 * Portal links carry a kind and a page URL separated by "::". The tests hand them straight to the
 * web view client rather than loading a page.
 */
package com.lanvezo.app.vip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvezo.app.R;
import com.lanvezo.app.activity.CardExchange2Activity;
import com.lanvezo.app.activity.CardExchangeActivity;
import com.lanvezo.app.activity.ExchangePortActivity;
import com.lanvezo.app.activity.VipActivity;
import com.lanvezo.stubserver.AccountApi;
import com.lanvezo.testing.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ExchangeTest extends VipTestBase {

    /** The portal page's links (stubs/server/data/vip.json). */
    private static final String CODE_LINK = "cardpay::1::https://video-api.example/template/code_rules.html";
    /**
     * Its first 12 characters, "cardpay::0::", are cut off by substring(12), which leaves the
     * rules page URL the card screen passes on.
     */
    private static final String CARD_LINK = "cardpay::0::https://video-api.example/template/card_rules.html";

    private static WebView web(Activity a) {
        return a.findViewById(R.id.web_view);
    }

    /** Follows a link of the portal page; the screen it starts for a result. */
    private ShadowActivity.IntentForResult follow(ExchangePortActivity port, String link) {
        // Robolectric keeps the client set on the WebView, so calling shouldOverrideUrlLoading on
        // it acts like a tap on the link; true means the client handled the link itself.
        WebViewClient client = shadowOf(web(port)).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web(port), link));
        // Reading the started-for-result entry consumes it, so each call sees only the screen its
        // own link started.
        return shadowOf(port).getNextStartedActivityForResult();
    }

    private static void redeem(Activity a, String card, String pwd) {
        ((EditText) a.findViewById(R.id.card_code_edit)).setText(card);
        // The code screen has only one field; pass null there, and a password for the card screen.
        if (pwd != null) {
            ((EditText) a.findViewById(R.id.card_pwd_edit)).setText(pwd);
        }
        a.findViewById(R.id.ok_btn).performClick();
    }

    private static String hint() {
        // The hint is taken from the latest dialog, so call this right after the click that raised
        // it.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return text(d.findViewById(R.id.hint_title));
    }

    @Test
    public void portalCodeRedemptionMakesMemberOnVipScreen() {
        AccountApi.User u = login(false);
        VipActivity vip = Robolectric.buildActivity(VipActivity.class).setup().get();
        // The screen syncs the user on start; waiting for its success toast keeps that toast from
        // being confused with the redemption toasts that follow.
        waitToast("获取用户信息成功");
        vip.findViewById(R.id.exchange_btn).performClick();
        ShadowActivity.IntentForResult toPort = shadowOf(vip).getNextStartedActivityForResult();
        assertEquals(1, toPort.requestCode);
        ExchangePortActivity port = open(toPort.intent);
        assertEquals(server.baseUrl() + "/template/exchangeport.html", shadowOf(web(port)).getLastLoadedUrl());

        ShadowActivity.IntentForResult toCode = follow(port, CODE_LINK);
        assertEquals(1, toCode.requestCode);
        CardExchangeActivity code = open(toCode.intent);
        redeem(code, "LVZ7Q2M9K4", null);
        waitToast("兑换成功");
        // A successful redemption clears the field; a refused one leaves the text in place (see
        // the used-code case).
        assertEquals("", text(code.findViewById(R.id.card_code_edit)));
        assertTrue(u.isVip());

        // Robolectric doesn't deliver results between activities, so each result is handed up by
        // hand: code returns OK to port, port finishes with OK, and vip then re-syncs and shows
        // the expiry line.
        back(code);
        assertEquals(Activity.RESULT_OK, shadowOf(code).getResultCode());
        shadowOf(port).receiveResult(toCode.intent, Activity.RESULT_OK, null);
        assertTrue(port.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(port).getResultCode());
        shadowOf(vip).receiveResult(toPort.intent, Activity.RESULT_OK, null);
        Wait.until("member state", () -> ((TextView) vip.findViewById(R.id.vip_expiration_time)).getText()
                .toString().startsWith("会员到期时间："));
    }

    @Test
    public void codeScreenRefusesEmptyBusyAndUsedCodes() {
        login(false);
        CardExchangeActivity code = Robolectric.buildActivity(CardExchangeActivity.class).setup().get();
        code.findViewById(R.id.intro_txt).performClick();
        assertEquals("没有规则说明", toast());
        redeem(code, "", null);
        assertEquals("兑换码为空", hint());

        redeem(code, "LVZ3H8N5T1", null);
        // A second tap while the first request is in flight gets the busy toast; the first request
        // still succeeds.
        code.findViewById(R.id.ok_btn).performClick();
        assertEquals("正在进行兑换，请稍后", toast());
        waitToast("兑换成功");
        // Logging in again creates a new account, so the same code is refused as already used by
        // someone else.
        login(false);
        code = Robolectric.buildActivity(CardExchangeActivity.class).setup().get();
        redeem(code, "LVZ3H8N5T1", null);
        waitToast("该兑换码已被使用");
        assertEquals("LVZ3H8N5T1", text(code.findViewById(R.id.card_code_edit)));
        // Leaving through the left title button after a failed redemption gives RESULT_CANCELED.
        code.findViewById(R.id.btn_left).performClick();
        assertTrue(code.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(code).getResultCode());
    }

    @Test
    public void portalCardRedemptionChecksNumberAndPassword() {
        AccountApi.User u = login(false);
        ExchangePortActivity port = Robolectric.buildActivity(ExchangePortActivity.class).setup().get();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // A load error with code -2 must close the portal's loading dialog.
        shadowOf(web(port)).getWebViewClient().onReceivedError(web(port), -2, "offline", "x");
        assertFalse(loading.isShowing());
        WebViewClient client = shadowOf(web(port)).getWebViewClient();
        // Plain https pages on the API host or on the test server's base URL stay in the web view
        // (false).
        assertFalse(client.shouldOverrideUrlLoading(web(port), "https://video-api.example/template/x.html"));
        assertFalse(client.shouldOverrideUrlLoading(web(port), server.baseUrl() + "/template/x.html"));
        // pages of other hosts, or of its own over plain http, don't load beside the script bridge
        assertTrue(client.shouldOverrideUrlLoading(web(port), "https://news.example/a.html"));
        assertTrue(client.shouldOverrideUrlLoading(web(port), "http://video-api.example/template/x.html"));
        // A cardpay link with an unknown kind and no URL is swallowed: handled, but no screen
        // starts.
        assertTrue(client.shouldOverrideUrlLoading(web(port), "cardpay::2"));
        assertNull(shadowOf(port).getNextStartedActivity());

        ShadowActivity.IntentForResult toCard = follow(port, CARD_LINK);
        assertEquals(2, toCard.requestCode);
        CardExchange2Activity card = open(toCard.intent);
        card.findViewById(R.id.intro_txt).performClick();
        Intent rules = shadowOf(card).getNextStartedActivity();
        assertEquals("会员兑换规则", rules.getStringExtra("EXTRA_TITLE"));
        assertEquals(CARD_LINK.substring(12), rules.getStringExtra("EXTRA_URL"));

        // The card number is checked before the password, each with its own hint.
        redeem(card, "", "530716");
        assertEquals("卡号为空", hint());
        redeem(card, "8801000001", "");
        assertEquals("密码为空", hint());
        redeem(card, "8801000001", "000000");
        card.findViewById(R.id.ok_btn).performClick();
        assertEquals("正在兑换，请稍后", toast());
        waitToast("卡密码错误");
        assertFalse(u.isVip());

        redeem(card, "8801000001", "530716");
        waitToast("兑换成功");
        assertEquals("", text(card.findViewById(R.id.card_code_edit)));
        assertEquals("", text(card.findViewById(R.id.card_pwd_edit)));
        assertTrue(u.isVip());
        // The same card is then refused as used; leaving still gives RESULT_OK because a
        // redemption succeeded earlier on this screen.
        redeem(card, "8801000001", "530716");
        waitToast("该卡已被使用");
        card.findViewById(R.id.btn_left).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(card).getResultCode());
    }
}
