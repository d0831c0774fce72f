/*
 * Tests the profile screen and the screens it opens: password change, mobile binding, moving an
 * old account's VIP time, and the nickname step after registration. openProfile starts the Me tab,
 * waits for the user info, taps the login button and starts the profile from the intent that tap
 * fired. It keeps the Me activity and that intent in fields, so tests can later pass results back
 * up the chain with returnResult. Assertions read toasts, hint dialogs and the stub server's user
 * record (nickname, sex, birthday, password, phone, VIP) to confirm that each request really
 * reached the server.
 */
package com.lanvezo.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.lanvezo.app.R;
import com.lanvezo.app.activity.BasketballUserActivity;
import com.lanvezo.app.activity.BindMobileActivity;
import com.lanvezo.app.activity.ChangePwdActivity;
import com.lanvezo.app.activity.MeActivity;
import com.lanvezo.app.activity.MeDetailActivity;
import com.lanvezo.app.activity.SetNickNameAndAvatarActivity;
import com.lanvezo.app.user.UserSession;
import com.lanvezo.stubserver.AccountApi;
import com.lanvezo.testing.TestServer;
import com.lanvezo.testing.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.Calendar;

/** Jobs 21-25: the profile, password change, mobile binding, the account move, the nickname after registration. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AccountTestBase {
    /**
     * Both are set by openProfile; tests that return a result to the Me tab need them, so they
     * must call openProfile first.
     */
    private MeActivity me;
    private Intent toDetail;

    /** The Me tab of the logged-in user, then its profile screen, loaded. */
    private MeDetailActivity openProfile() {
        me = start(MeActivity.class);
        // The login button leaves its tap-to-login text once the user info has loaded; tapping
        // earlier would only show the please-wait toast.
        Wait.until("user", () -> !text(me, R.id.loginbtn).equals(me.getString(R.string.touchtologin)));
        click(me, R.id.loginbtn);
        toDetail = next(me);
        MeDetailActivity detail = start(toDetail);
        // The profile fetches the user again, and its success toast marks the fields as filled, so
        // the edits below don't race the load.
        waitToast("获取用户信息成功");
        return detail;
    }

    /**
     * Sets and confirms the date on the latest dialog, which must be the DatePickerDialog opened
     * by the click just before. Months are zero-based, so (1995, 2, 8) shows as 1995-3-8. The
     * looper is idled so the confirm handler has run before the caller asserts.
     */
    private static void pickDate(int year, int month, int day) {
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.getDatePicker().updateDate(year, month, day);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void editAndSaveProfile() {
        AccountApi.User u = loggedIn(freshPhone());
        MeDetailActivity detail = openProfile();
        assertEquals(u.cellphone, text(detail, R.id.mobile));
        // A user registered by phone already has a mobile, so the bind row is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.mobile_bind).getVisibility());
        // An empty nickname is refused locally, before any request.
        type(detail, R.id.nickname, "");
        click(detail, R.id.save_btn);
        assertEquals("昵称不能为空", toast());
        type(detail, R.id.nickname, "阿蓝");
        click(detail, R.id.sex);
        // sex2 is the second choice: shown as 女 and stored as 2 on the server.
        dialogView(R.id.sex2).performClick();
        assertEquals("女", text(detail, R.id.sex));
        click(detail, R.id.birthday);
        // January 1 of next year is refused, and the field stays empty.
        pickDate(Calendar.getInstance().get(Calendar.YEAR) + 1, 0, 1);
        assertEquals("生日不能晚于当天", toast());
        assertEquals("", text(detail, R.id.birthday));
        click(detail, R.id.birthday);
        pickDate(1995, 2, 8);
        assertEquals("1995-3-8", text(detail, R.id.birthday));
        // The first save and confirm send the request. The second save and confirm follow at once
        // and only get the busy toast, because a request in flight blocks another.
        click(detail, R.id.save_btn);
        dialogView(R.id.save).performClick();
        click(detail, R.id.save_btn);
        dialogView(R.id.save).performClick();
        assertEquals("正在请求服务器，请稍后", toast());
        waitToast("保存成功");
        assertEquals("阿蓝", u.nickname);
        assertEquals(2, u.sex);
        assertEquals("1995-3-8", u.birthday);
        click(detail, R.id.btn_left);
        assertTrue(detail.isFinishing());
        // The IS_EDIT_USERINFO extra tells the Me tab the info changed; once the result is
        // returned, the tab shows the new nickname.
        assertTrue(shadowOf(detail).getResultIntent().getBooleanExtra("IS_EDIT_USERINFO", false));
        returnResult(me, toDetail, detail);
        Wait.until("new nickname", () -> "阿蓝".equals(text(me, R.id.loginbtn)));
    }

    @Test
    public void leavingWithUnsavedChangesAsks() {
        AccountApi.User u = loggedIn(freshPhone());
        MeDetailActivity detail = openProfile();
        type(detail, R.id.nickname, "未保存");
        click(detail, R.id.btn_left);
        // Back with unsaved changes opens a dialog instead of finishing. Its cancel leaves without
        // saving, reports no edit, and the server's nickname stays empty.
        assertFalse(detail.isFinishing());
        dialogView(R.id.cancel).performClick();
        assertTrue(detail.isFinishing());
        assertFalse(shadowOf(detail).getResultIntent().getBooleanExtra("IS_EDIT_USERINFO", true));
        assertEquals("", u.nickname);
    }

    @Test
    public void leavingBeforeTheProfileLoads() throws Exception {
        loggedIn(freshPhone());
        // A freshly bound local socket that never answers keeps the profile request pending. Back
        // is tapped while loading, and the screen must still finish.
        try (ServerSocket silent = new ServerSocket(0)) {
            TestServer.pointedAt("http://127.0.0.1:" + silent.getLocalPort(), () -> {
                MeDetailActivity detail = start(MeDetailActivity.class);
                click(detail, R.id.btn_left);
                assertTrue(detail.isFinishing());
            });
        }
    }

    @Test
    public void screensThatNeedALogin() {
        // No one is logged in. Each screen checks the token as it starts, toasts its own message
        // and finishes at once.
        MeDetailActivity detail = start(MeDetailActivity.class);
        assertEquals("您的用户token失效或者未登录", toast());
        assertTrue(detail.isFinishing());
        BindMobileActivity bind = start(BindMobileActivity.class);
        assertEquals("用户token为空", toast());
        assertTrue(bind.isFinishing());
        SetNickNameAndAvatarActivity nick = start(SetNickNameAndAvatarActivity.class);
        assertEquals("用户token为空", toast());
        assertTrue(nick.isFinishing());
    }

    @Test
    public void changePasswordSignsOffAndOpensLogin() {
        AccountApi.User u = loggedIn(freshPhone());
        MeDetailActivity detail = openProfile();
        click(detail, R.id.changepwd_layout);
        Intent toChange = next(detail);
        ChangePwdActivity change = start(toChange);
        type(change, R.id.oldpwd_edit, "abc123");
        // new fails the local password rule and is refused by a hint dialog before any request.
        type(change, R.id.newpwd_edit, "new");
        click(change, R.id.ok_btn);
        assertEquals("密码不符合规则", hint());
        type(change, R.id.oldpwd_edit, "abc999");
        type(change, R.id.newpwd_edit, "new456");
        // A valid new password with the wrong old one: the second click gets the busy toast, then
        // the server rejects the change and the form stays.
        click(change, R.id.ok_btn);
        click(change, R.id.ok_btn);
        assertEquals("正在修改密码，请稍后", toast());
        waitToast("原密码错误");
        assertEquals(View.VISIBLE, change.findViewById(R.id.change_layout).getVisibility());
        type(change, R.id.oldpwd_edit, "abc123");
        click(change, R.id.ok_btn);
        // On success the form is replaced by the success layout, and the server holds the new
        // password.
        Wait.until("changed", () -> change.findViewById(R.id.change_success_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, change.findViewById(R.id.change_layout).getVisibility());
        assertEquals("new456", u.password);
        // Back finishes the change screen. Its result finishes the profile, and the profile's
        // result makes the Me tab clear the token, show tap-to-login and open the login screen.
        change.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(change.isFinishing());
        returnResult(detail, toChange, change);
        assertTrue(detail.isFinishing());
        returnResult(me, toDetail, detail);
        assertEquals("", UserSession.getToken());
        assertEquals(me.getString(R.string.touchtologin), text(me, R.id.loginbtn));
        assertEquals("LoginActivity", nextName(me));
        // Removing the token on the server happens after the local sign-off, so it is waited for
        // rather than asserted at once.
        Wait.until("signed off", u.tokens::isEmpty);
    }

    @Test
    public void bindMobileToThirdPartyAccount() {
        // An empty phone gives an account without a mobile: the mobile view is hidden and password
        // change is refused with a hint.
        AccountApi.User u = loggedIn("");
        String phone = freshPhone();
        MeDetailActivity detail = openProfile();
        assertEquals(View.GONE, detail.findViewById(R.id.mobile).getVisibility());
        click(detail, R.id.changepwd_layout);
        assertEquals("不能修改密码", hint());
        click(detail, R.id.mobile_bind);
        Intent toBind = next(detail);
        BindMobileActivity bind = start(toBind);
        // The stub server reports this number as bound to another account, so asking for a code is
        // refused with a hint.
        type(bind, R.id.phone_edit, "13800000001");
        click(bind, R.id.sendVerifyCodeTxt);
        Wait.until("taken phone", () -> "该手机号已被其他账号绑定".equals(hint()));
        type(bind, R.id.phone_edit, phone);
        // Local checks run in order: the password rule first, then the empty verification code.
        click(bind, R.id.bind_btn);
        assertEquals("密码不符合规则", hint());
        type(bind, R.id.pwd_edit, "bind11");
        click(bind, R.id.bind_btn);
        assertEquals("验证码不能为空", hint());
        type(bind, R.id.verifycode_edit, "123");
        // 123 passes the local checks and is rejected by the server; the second click only gets
        // the busy toast.
        click(bind, R.id.bind_btn);
        click(bind, R.id.bind_btn);
        assertEquals("正在请求绑定，请稍后", toast());
        waitToast("验证码错误");
        click(bind, R.id.sendVerifyCodeTxt);
        waitToast("发送验证码成功");
        // smsCode reads the code the stub server issued for this phone, so the bind is sent with a
        // valid code.
        type(bind, R.id.verifycode_edit, accounts.smsCode(phone, "1"));
        click(bind, R.id.bind_btn);
        Wait.until("bound", bind::isFinishing);
        assertEquals("绑定成功", toast());
        assertEquals(phone, u.cellphone);
        assertEquals("bind11", u.password);
        // After the result the profile shows the bound phone, hides the bind row and now opens the
        // password screen.
        returnResult(detail, toBind, bind);
        assertEquals(phone, text(detail, R.id.mobile));
        assertEquals(View.GONE, detail.findViewById(R.id.mobile_bind).getVisibility());
        click(detail, R.id.changepwd_layout);
        assertEquals("ChangePwdActivity", nextName(detail));
    }

    @Test
    public void moveOldAccountsVipTime() {
        AccountApi.User u = loggedIn(freshPhone());
        // The old account has no phone and a name built from the user's id, so it is unique per
        // run. It holds VIP from one second ago for 30 days: 30 × 24 × 3600 × 1000 = 2,592,000,000
        // ms, computed as long.
        AccountApi.User old = accounts.create("", "ball77");
        old.loginName = "old" + u.userId;
        old.vipBegin = System.currentTimeMillis() - 1000;
        old.vipEnd = old.vipBegin + 30L * 24 * 3600 * 1000;
        MeDetailActivity detail = openProfile();
        click(detail, R.id.basketball_layout);
        Intent toMove = next(detail);
        BasketballUserActivity move = start(toMove);
        // An empty name, then an empty password, are refused locally, in that order.
        click(move, R.id.ok_btn);
        assertEquals("用户名为空", hint());
        type(move, R.id.basketball_userid_edit, old.loginName);
        click(move, R.id.ok_btn);
        assertEquals("密码为空", hint());
        type(move, R.id.basketball_pwd_edit, "ball78");
        // The second click gets the busy toast, and the server then rejects the wrong password.
        click(move, R.id.ok_btn);
        click(move, R.id.ok_btn);
        assertEquals("正在进行用户转移，请稍后", toast());
        waitToast("用户名或密码错误");
        type(move, R.id.basketball_pwd_edit, "ball77");
        click(move, R.id.ok_btn);
        // A successful move finishes the screen, gives the current user VIP and marks the old
        // account as moved.
        Wait.until("moved", move::isFinishing);
        assertEquals("用户转移成功", toast());
        assertTrue(u.isVip());
        assertTrue(old.moved);
        // The result finishes the profile, and the Me tab then opens XinJiangActivity, the same
        // screen as its account-center row.
        returnResult(detail, toMove, move);
        assertTrue(detail.isFinishing());
        returnResult(me, toDetail, detail);
        assertEquals("XinJiangActivity", nextName(me));

        // Moving the same account again is refused by the server, and the screen stays open.
        BasketballUserActivity again = start(BasketballUserActivity.class);
        type(again, R.id.basketball_userid_edit, old.loginName);
        type(again, R.id.basketball_pwd_edit, "ball77");
        click(again, R.id.ok_btn);
        waitToast("该账号已转移");
        assertFalse(again.isFinishing());
    }

    @Test
    public void nicknameAfterRegistration() {
        AccountApi.User u = loggedIn(freshPhone());
        Intent intent = new Intent().setClassName("com.lanvezo.app", SetNickNameAndAvatarActivity.class.getName());
        SetNickNameAndAvatarActivity nick = start(intent.putExtra("cellphone", "13912345678"));
        // The cellphone extra pre-fills the nickname with the middle four digits masked:
        // 13912345678 becomes 139****5678.
        assertEquals("139****5678", text(nick, R.id.nickname_edit));
        type(nick, R.id.nickname_edit, "");
        click(nick, R.id.save_btn);
        assertEquals("昵称不能为空", toast());
        // Spaces pass the local empty check, but the server refuses them. This shows as a hint
        // dialog whose detail line gives the reason.
        type(nick, R.id.nickname_edit, "   ");
        click(nick, R.id.save_btn);
        Wait.until("refused", () -> "保存信息失败".equals(hint()));
        assertEquals("昵称不能为空", dialogText(R.id.hint_info1));
        // The stored nickname is trimmed of its outer spaces, and the screen finishes with
        // RESULT_OK.
        type(nick, R.id.nickname_edit, " 新人 ");
        click(nick, R.id.save_btn);
        click(nick, R.id.save_btn);
        assertEquals("正在请求服务器，请稍后", toast());
        Wait.until("saved", nick::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(nick).getResultCode());
        assertEquals("保存成功", toast());
        assertEquals("新人", u.nickname);
    }
}
