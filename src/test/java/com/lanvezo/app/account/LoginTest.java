/*
 * Drives the login, registration and password-reset screens against the test server's account API
 * and checks toasts, hint dialogs, UserSession and the stored accounts. The third-party tests set
 * up the shared QQ.NAME and Wechat.NAME Platform objects, and the SMS tests change the server's
 * code lifetime. Both are shared between tests, so the @After hook puts them back. Accounts the
 * tests create use freshPhone, so repeated runs never reuse a phone number. The fixed numbers
 * 13800000001 and 13800000002 are expected to already exist on the server.
 */
package com.lanvezo.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.lanvezo.app.MainApplication;
import com.lanvezo.app.R;
import com.lanvezo.app.activity.ForgetPwdActivity;
import com.lanvezo.app.activity.LoginActivity;
import com.lanvezo.app.activity.MeActivity;
import com.lanvezo.app.activity.RegisterActivity;
import com.lanvezo.app.user.UserSession;
import com.lanvezo.stubserver.AccountApi;
import com.lanvezo.testing.Wait;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;

/** Jobs 15-18, 20, 31: phone and third-party login, registration, password reset, the account notice. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AccountTestBase {

    @After
    public void resetSignIn() {
        // Undoes what the tests set on the shared platforms: the client is valid again, the given
        // account is cleared and no sign-in failure is queued.
        for (String name : new String[] {QQ.NAME, Wechat.NAME}) {
            Platform p = ShareSDK.getPlatform(name);
            p.setClientValid(true);
            p.giveAccount(null, null, null, null);
            p.failSignIn(null);
        }
        // 5 * 60 * 1000 = 300000 ms; registerRefusals sets the lifetime to 0, and this restores it
        // for the next test.
        accounts.smsCodeLifetimeMs = 5 * 60 * 1000;
    }

    @Test
    public void phoneLoginFromMeTabStaysLoggedIn() {
        MeActivity me = start(MeActivity.class);
        assertEquals(me.getString(R.string.touchtologin), text(me, R.id.loginbtn));
        click(me, R.id.head);
        Intent started = next(me);
        LoginActivity login = start(started);
        type(login, R.id.phone_edit, "13800000002");
        type(login, R.id.pwd_edit, "abc123");
        click(login, R.id.login_btn);
        Wait.until("login", login::isFinishing);
        assertEquals("登录成功", toast());
        // The login screen starts the subscription screen only for a non-subscriber; this
        // account's nickname is its phone number, as checked next.
        Wait.until("sync of a non-subscriber", () -> "XinJiangActivity".equals(nextName(login)));
        assertEquals("13800000002", shadowOf(login).getResultIntent().getStringExtra("checkAccountType"));
        returnResult(me, started, login);
        Wait.until("nickname", () -> "13800000002".equals(text(me, R.id.loginbtn)));
        ImageView head = me.findViewById(R.id.head);
        // The avatar counts as loaded once the drawable no longer comes from the default user_icon
        // resource.
        Wait.until("avatar", () -> shadowOf(head.getDrawable()).getCreatedFromResId() != R.drawable.user_icon);
        assertFalse(MainApplication.isVip);
        assertNull("empty notice shows nothing", dialogText(R.id.text));

        MeActivity restarted = start(MeActivity.class);
        // A new MeActivity must read the login saved in UserSession; with a login present, tapping
        // the name opens the detail screen instead of the login screen.
        Wait.until("stored login", () -> "13800000002".equals(text(restarted, R.id.loginbtn)));
        click(restarted, R.id.loginbtn);
        assertEquals("MeDetailActivity", nextName(restarted));
    }

    @Test
    public void subscriberLoginShowsNotice() {
        MeActivity me = start(MeActivity.class);
        click(me, R.id.loginbtn);
        Intent started = next(me);
        LoginActivity login = start(started);
        type(login, R.id.phone_edit, "13800000001");
        type(login, R.id.pwd_edit, "abc123");
        click(login, R.id.login_btn);
        Wait.until("login", login::isFinishing);
        returnResult(me, started, login);
        Wait.until("notice", () -> "您的会员即将到期，请及时续订。".equals(dialogText(R.id.text)));
        assertEquals("提示", dialogText(R.id.msg_dialog_message));
        Wait.until("nickname", () -> "小蓝".equals(text(me, R.id.loginbtn)));
        assertTrue(MainApplication.isVip);
        // A subscriber gets the notice dialog and no subscription screen.
        assertNull(nextName(login));
    }

    @Test
    public void loginRefusals() {
        LoginActivity login = start(LoginActivity.class);
        // Ten digits, one short of a phone number, so the phone check rejects it before anything
        // is sent.
        type(login, R.id.phone_edit, "1380000000");
        type(login, R.id.pwd_edit, "abc123");
        click(login, R.id.login_btn);
        assertEquals("手机号格式不正确", hint());
        type(login, R.id.phone_edit, "13800000002");
        type(login, R.id.pwd_edit, "abc");
        click(login, R.id.login_btn);
        assertEquals("密码格式不正确", hint());
        click(login, R.id.showpwd_btn);
        assertTrue(login.findViewById(R.id.showpwd_btn).isSelected());
        // Showing the password switches the field to plain text input.
        assertEquals(InputType.TYPE_CLASS_TEXT, ((TextView) login.findViewById(R.id.pwd_edit)).getInputType());
        type(login, R.id.pwd_edit, "wrong1");
        click(login, R.id.login_btn);
        // The second click comes while the first request is still running, so it only shows the
        // please-wait toast; the wrong-password toast comes later.
        click(login, R.id.login_btn);
        assertEquals("正在请求登录，请稍后", toast());
        waitToast("手机号或密码错误");
        assertFalse(login.isFinishing());
        assertTrue(UserSession.getToken().isEmpty());
    }

    @Test
    public void qqAndWechatLoginCreateAndReuseAccounts() {
        HashMap<String, Object> info = new HashMap<>();
        info.put("nickname", "Q友");
        ShareSDK.getPlatform(QQ.NAME).giveAccount("qq-7", "tok/7+", "Q友", info);
        // A null info map for Wechat, so its nickname can only come from the name argument.
        ShareSDK.getPlatform(Wechat.NAME).giveAccount("wx-7", "tok/7+", "微信", null);
        String[] tokens = new String[3];
        // QQ, then Wechat, then QQ again, so the third login should reuse the first account.
        int[] buttons = {R.id.qqlogin_btn, R.id.wxlogin_btn, R.id.qqlogin_btn};
        for (int i = 0; i < 3; i++) {
            LoginActivity login = start(LoginActivity.class);
            click(login, buttons[i]);
            Wait.until("platform login", login::isFinishing);
            assertEquals("登录成功", toast());
            tokens[i] = UserSession.getToken();
        }
        AccountApi.User qq = accounts.byToken(tokens[0]);
        assertEquals("Q友", qq.nickname);
        assertEquals(qq, accounts.byToken(tokens[2]));
        // The token with its slash and plus must arrive unchanged, prefixed weixin: in the
        // account's platform field.
        assertEquals("weixin:tok/7+", accounts.byToken(tokens[1]).platform);
    }

    @Test
    public void qqNicknameWithQuotesReachesServer() {
        HashMap<String, Object> info = new HashMap<>();
        // Quotes and a backslash in the nickname must reach the server unchanged.
        info.put("nickname", "小\"蓝\"\\");
        ShareSDK.getPlatform(QQ.NAME).giveAccount("qq-8", "tok8", "小蓝", info);
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.qqlogin_btn);
        Wait.until("platform login", login::isFinishing);
        assertEquals("小\"蓝\"\\", accounts.byToken(UserSession.getToken()).nickname);
    }

    @Test
    public void thirdPartySignInFailures() {
        LoginActivity login = start(LoginActivity.class);
        Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
        wechat.setClientValid(false);
        click(login, R.id.wxlogin_btn);
        assertEquals("您的手机上未检测到微信客户端", toast());
        wechat.setClientValid(true);
        click(login, R.id.wxlogin_btn);
        // With no account given after the reset, a valid client ends in the cancelled toast.
        waitToast("授权操作已取消");
        wechat.failSignIn(new IllegalStateException("refused"));
        click(login, R.id.wxlogin_btn);
        waitToast("授权操作遇到错误，请重新授权");
        wechat.failSignIn(null);
        // A given account with an empty token must end in the token failure toast.
        wechat.giveAccount("wx-1", "", "微信用户", null);
        click(login, R.id.wxlogin_btn);
        waitToast("获取token失败，请重新授权");
        assertFalse(login.isFinishing());
    }

    @Test
    public void registerFromLoginShowsWelcome() {
        String phone = freshPhone();
        MeActivity me = start(MeActivity.class);
        click(me, R.id.loginbtn);
        Intent toLogin = next(me);
        LoginActivity login = start(toLogin);
        click(login, R.id.register_txt);
        Intent toRegister = next(login);
        RegisterActivity reg = start(toRegister);
        type(reg, R.id.phone_edit, phone);
        click(reg, R.id.sendVerifyCodeTxt);
        TextView send = reg.findViewById(R.id.sendVerifyCodeTxt);
        TextView time = reg.findViewById(R.id.showTimeTxt);
        assertFalse(send.isEnabled());
        // Sending a code disables the button and starts a 180-second countdown.
        assertEquals("(180s)", time.getText().toString());
        waitToast("发送验证码成功");
        type(reg, R.id.pwd_edit, "pass99");
        // The code the server issued for this phone is read back from its account API.
        type(reg, R.id.verifycode_edit, accounts.smsCode(phone, "0"));
        click(reg, R.id.register_btn);
        Wait.until("registered", () -> !UserSession.getToken().isEmpty());
        Intent toVip = next(reg);
        assertEquals("com.lanvezo.app.activity.XinJiangActivity", toVip.getComponent().getClassName());
        // Cancelling the subscription screen makes the register screen finish, and its result is
        // then passed back up through login to the me tab.
        shadowOf(reg).receiveResult(toVip, Activity.RESULT_CANCELED, null);
        assertTrue(reg.isFinishing());
        returnResult(login, toRegister, reg);
        assertTrue(login.isFinishing());
        returnResult(me, toLogin, login);
        Wait.until("welcome", () -> String.valueOf(dialogText(R.id.text)).startsWith("注册成功"));
        Wait.until("phone shown", () -> phone.equals(text(me, R.id.loginbtn)));
        assertEquals("pass99", accounts.byPhone(phone).password);

        // 185 seconds of looper time passes the 180-second countdown, so the send button is
        // enabled again and shows its label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(185));
        assertTrue(send.isEnabled());
        assertEquals("发送验证码", send.getText().toString());
    }

    @Test
    public void registerRefusals() {
        String phone = freshPhone();
        RegisterActivity reg = start(RegisterActivity.class);
        click(reg, R.id.feeTxt);
        assertTrue(next(reg).getStringExtra("EXTRA_URL").endsWith("/template/PaidService.html"));
        // An 11-digit number starting with 2 fails the phone check without a server call.
        type(reg, R.id.phone_edit, "23800000002");
        click(reg, R.id.sendVerifyCodeTxt);
        assertEquals("手机号不合法", hint());
        type(reg, R.id.phone_edit, "13800000002");
        click(reg, R.id.sendVerifyCodeTxt);
        Wait.until("registered phone", () -> "该手机号已注册".equals(hint()));
        type(reg, R.id.phone_edit, phone);
        // Five characters, one fewer than the accepted pass99.
        type(reg, R.id.pwd_edit, "pass9");
        click(reg, R.id.register_btn);
        assertEquals("密码不符合规则", hint());
        type(reg, R.id.pwd_edit, "pass99");
        click(reg, R.id.register_btn);
        assertEquals("验证码不能为空", hint());
        type(reg, R.id.verifycode_edit, "000000x");
        click(reg, R.id.register_btn);
        // A double click: the second click shows the please-wait toast while the wrong code is
        // being checked.
        click(reg, R.id.register_btn);
        assertEquals("正在请求注册，请稍后", toast());
        Wait.until("wrong code", () -> ShadowToast.showedToast("验证码错误"));
        // A lifetime of zero makes the next code expire as soon as it is issued; a new register
        // screen is used because the old one's send button is disabled by its countdown.
        accounts.smsCodeLifetimeMs = 0;
        reg = start(RegisterActivity.class);
        type(reg, R.id.phone_edit, phone);
        click(reg, R.id.sendVerifyCodeTxt);
        Wait.until("code", () -> accounts.smsCode(phone, "0") != null);
        type(reg, R.id.pwd_edit, "pass99");
        type(reg, R.id.verifycode_edit, accounts.smsCode(phone, "0"));
        click(reg, R.id.register_btn);
        Wait.until("expired code", () -> ShadowToast.showedToast("验证码已过期，请重新获取"));
        // A refused registration must create no account and leave no token.
        assertNull(accounts.byPhone(phone));
        assertTrue(UserSession.getToken().isEmpty());
    }

    @Test
    public void resetForgottenPassword() {
        String phone = freshPhone();
        accounts.create(phone, "old111");
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.fogetpwd_txt);
        ForgetPwdActivity reset = start(next(login));
        type(reset, R.id.phone_edit, freshPhone());
        click(reset, R.id.sendVerifyCodeTxt);
        Wait.until("unknown phone", () -> "该手机号未注册".equals(hint()));
        type(reset, R.id.phone_edit, phone);
        click(reset, R.id.ok_btn);
        assertEquals("验证码不能为空", hint());
        click(reset, R.id.sendVerifyCodeTxt);
        waitToast("发送验证码成功");
        type(reset, R.id.verifycode_edit, accounts.smsCode(phone, "1"));
        // new-22 is rejected while new222, which has the same six characters except the hyphen, is
        // accepted, so the rule concerns which characters are used, not only length.
        type(reset, R.id.pwd_edit, "new-22");
        click(reset, R.id.ok_btn);
        assertEquals("密码不符合规则", hint());
        type(reset, R.id.pwd_edit, "new222");
        click(reset, R.id.ok_btn);
        // The second click shows the reset-in-progress toast; the screen closes once the reset
        // succeeds.
        click(reset, R.id.ok_btn);
        assertEquals("正在重置密码，请稍后", toast());
        Wait.until("reset", reset::isFinishing);
        assertEquals("重置密码成功", toast());
        assertEquals("new222", accounts.byPhone(phone).password);
    }
}
