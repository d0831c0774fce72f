/*
 * Runs once on its own thread: it posts 10, fetches the profile synchronously through
 * TaskExecutor, maps its data to UserInfo and sets MainApplication.isVip before posting 11 or 12.
 * A logged-out session or any failure clears isVip. cancel stops only the messages and the update
 * after the request; it does not stop the request itself.
 */
package com.lanvezo.app.user;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvezo.app.MainApplication;
import com.lanvezo.app.bean.TaskResult;
import com.lanvezo.app.bean.UserInfo;
import com.lanvezo.app.net.ApiRequest;
import com.lanvezo.app.task.TaskExecutor;
import com.lanvezo.app.util.StringUtil;

/**
 * Fetches the logged-in user's profile and sets MainApplication.isVip from it. Posts 10 at the
 * start, then 11 with the UserInfo, or 12 with the reason text; nothing after cancel().
 */
public class UserInfoSyncThread extends Thread {

    /**
     * Ignores unknown fields, so extra fields from the server don't make the mapping fail.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final Context context;
    private final Handler handler;
    private volatile boolean cancelled;

    public UserInfoSyncThread(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        post(10, null);
        // Needs both token and userId; if either is empty the user counts as logged out and no
        // request is sent.
        if (StringUtil.isEmpty(UserSession.getToken()) || StringUtil.isEmpty(UserSession.getUserId())) {
            MainApplication.isVip = false;
            post(12, "未登录");
            return;
        }
        TaskResult result = new TaskResult();
        TaskExecutor.execute(context, new ApiRequest(context, "https://api.example/user/info"), result);
        // Checked after the blocking request, so a cancel during it leaves isVip and the handler
        // untouched.
        if (cancelled) {
            return;
        }
        UserInfo info = null;
        if (result.getErrorCode() == 0 && result.getData() instanceof JsonNode) {
            try {
                info = MAPPER.treeToValue((JsonNode) result.getData(), UserInfo.class);
            } catch (Exception e) {
                info = null;
            }
        }
        if (info == null) {
            MainApplication.isVip = false;
            // Posts the server's error text when there is one, else a fixed failure text; a
            // mapping failure with code 0 and no error also gets the fixed text.
            post(12, StringUtil.isEmpty(result.getErrorMsg()) ? "获取用户信息失败" : result.getErrorMsg());
        } else {
            MainApplication.isVip = info.isVip();
            post(11, info);
        }
    }

    private void post(int what, Object obj) {
        // Checks cancelled again on every post, so a cancel between steps drops the later
        // messages.
        if (!cancelled && handler != null) {
            handler.sendMessage(Message.obtain(handler, what, obj));
        }
    }
}
