/*
 * Logs a user in with phone and password, or through QQ or WeChat via ShareSDK. On success it
 * stores the server's token and userId in UserSession and returns RESULT_OK with account and type
 * extras. For third-party login, loginWithPlatform clears cached authorization and calls showUser.
 * The PlatformActionListener callbacks then pass MSG_ codes to k.a with this activity, and
 * handleMessage turns MSG_LOGIN into requestThirdPartyLogin. Both paths run an AsyncTask through
 * TaskExecutor and end in handleLoginResponse. The shared requesting flag stops a second request
 * from starting while one is running, and taskResult carries state from the background step to the
 * result step.
 */
package com.lanvezo.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.lanvezo.app.MainApplication;
import com.lanvezo.app.R;
import com.lanvezo.app.bean.TaskResult;
import com.lanvezo.app.dialog.LoadingDialogHelper;
import com.lanvezo.app.dialog.UserHintDialog;
import com.lanvezo.app.request.BindCheckRequest;
import com.lanvezo.app.request.LoginRequest;
import com.lanvezo.app.task.TaskExecutor;
import com.lanvezo.app.user.UserInfoSyncThread;
import com.lanvezo.app.user.UserSession;
import com.lanvezo.app.util.Logger;
import com.lanvezo.app.util.StringUtil;
import com.lanvezo.app.util.ToastUtil;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mob.tools.utils.k;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LoginActivity extends BaseActivity implements Handler.Callback,PlatformActionListener{
    /**
     * Holds the state that setPasswordVisible last applied; the toggle listener reads it to pick
     * the opposite.
     */
    private boolean pwdVisible = false;//密码是否可见

    private TextView registerText;
    private TextView forgetPwdText;
    private Button showPwdButton;

    private EditText phoneEdit;
    private EditText pwdEdit;
    private RelativeLayout loginButton;

    private Context context;
    private ImageView wxLoginButton;
    private ImageView qqLoginButton;

    /**
     * onActivityResult matches this code to recognise results coming back from RegisterActivity.
     */
    private final int registerRequestCode = 1;
    /**
     * Carries the platform and its user-info map in a Message's obj from sendLoginMessage to the
     * MSG_LOGIN case. userInfo is null when the stored-userId path skips authorization.
     */
    class AuthResult{
        private Platform platform;
        private HashMap<String, Object> userInfo;
        public Platform getPlatform() {
            return platform;
        }

        public void setPlatform(Platform platform) {
            this.platform = platform;
        }

        public void setUserInfo(HashMap<String, Object> userInfo) {
            this.userInfo = userInfo;
        }

        public HashMap<String, Object> getUserInfo() {
            return userInfo;
        }
    }
    /**
     * performRequest writes this on the background thread and handleResult reads it on the main
     * thread; it is nulled when the task was cancelled.
     */
    private TaskResult taskResult = null;
    /**
     * True from onPreExecute until handleResult or onCancelled. Every login entry point checks it
     * and shows a toast instead of starting a new request, and onResume keeps the loading dialog
     * open while it is true.
     */
    private boolean requesting = false;
    /**
     * Used only by hashMapToJson, to write keys and values as escaped JSON strings.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Builds a flat JSON object with every value quoted through its toString. For example,
     * {nickname=Tom, age=3} gives {"nickname":"Tom","age":"3"}, in HashMap iteration order. Keys
     * and values are written as JSON strings by Jackson, so quotes and backslashes are escaped.
     * An empty map leaves no comma, so substring(0, -1) throws and the result is "".
     */
    private String hashMapToJson(HashMap<String, Object> map){
        String str = "";
        try{
            Iterator it =  map.entrySet().iterator();
            String key = null;
            Object val = null;
            String jsonStr ="{";
            while(it.hasNext()){
                Map.Entry entry = (Map.Entry) it.next();
                key = (String)entry.getKey();
                jsonStr += JSON.writeValueAsString(key);
                jsonStr = jsonStr + ":";

                val = entry.getValue();
                // String.valueOf turns a null value into the text "null", so {a=null} gives
                // {"a":"null"}; a nested map is written as its toString text.
                jsonStr = jsonStr + JSON.writeValueAsString(String.valueOf(val))+",";
            }
            // The comma removed is always the one appended after the last value, because it is the
            // final character. A null map throws earlier and is also caught, giving "".
            str = jsonStr.substring(0, jsonStr.lastIndexOf(","))+"}";
            Logger.debug("LoginActivity","hashMapToJson jsonStr is "+str);
        }catch(Exception e){
            e.printStackTrace();
            str="";
        }
        return str;
    }

    /**
     * Must run after bindViews, because every view used here is assigned there.
     */
    private void bindListeners() {
        // QQ登录
        qqLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> list = new ArrayList<>();
                list.add(v);
                // Each listener in this file first passes the clicked view, its own class name and
                // its method signature to MobileDispatcher.monitorListener, and only then does its
                // own work.
                MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/LoginActivity$1", "onClick",
                        "onClick(Landroid/view/View;)V");
                if (requesting) {
                    ToastUtil.show(context, "正在请求登录，请稍后");
                } else {
                    Platform qq = ShareSDK.getPlatform(QQ.NAME);
                    // Without a detected QQ client, no authorization starts and no loading dialog
                    // is shown.
                    if(!qq.isClientValid()){
                        ToastUtil.show(context, "您的手机上未检测到QQ客户端");
                    }else {
                        loginWithPlatform(qq);
                    }

                }
            }
        });

        // 微信登录
        wxLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> list = new ArrayList<>();
                list.add(v);
                MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/LoginActivity$2", "onClick",
                        "onClick(Landroid/view/View;)V");
                if (requesting) {
                    ToastUtil.show(context, "正在请求登录，请稍后");
                } else {
                    Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
                    if(!wechat.isClientValid()){
                        ToastUtil.show(context, "您的手机上未检测到微信客户端");
                    }else {
                        loginWithPlatform(wechat);
                    }
                }
            }
        });

        // 注册
        registerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> list = new ArrayList<>();
                list.add(v);
                MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/LoginActivity$3", "onClick",
                        "onClick(Landroid/view/View;)V");
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                // Started for a result so onActivityResult can close this screen once registration
                // leaves a session behind.
                startActivityForResult(intent, registerRequestCode);
            }
        });

        // 忘记密码
        forgetPwdText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> list = new ArrayList<>();
                list.add(v);
                MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/LoginActivity$4", "onClick",
                        "onClick(Landroid/view/View;)V");
                Intent intent = new Intent(LoginActivity.this, ForgetPwdActivity.class);
                startActivity(intent);
            }
        });

        // Applies the starting hidden state, so the input type and the button's selection match
        // pwdVisible before any click.
        setPasswordVisible(pwdVisible);
        showPwdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> list = new ArrayList<>();
                list.add(v);
                MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/LoginActivity$5", "onClick",
                        "onClick(Landroid/view/View;)V");
                if (pwdVisible) {
                    setPasswordVisible(false);
                }else {
                    setPasswordVisible(true);
                }
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> list = new ArrayList<>();
                list.add(v);
                MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/LoginActivity$6", "onClick",
                        "onClick(Landroid/view/View;)V");
                String phoneNumber = phoneEdit.getText().toString();
                // A failed check shows a hint dialog and sends nothing; loginByPassword reads both
                // fields again itself.
                if (!StringUtil.isValidPhone(phoneNumber)) {
                    new UserHintDialog(LoginActivity.this,"手机号格式不正确","请重新输入手机号").show();
                    return;
                }
                String password = pwdEdit.getText().toString();
                if (!StringUtil.isValidPassword(password)) {
                    new UserHintDialog(LoginActivity.this,"密码格式不正确","请重新输入密码").show();
                    return;
                }
                loginByPassword();
            }
        });
    }

    //使用第三方登陆
    private void loginWithPlatform(Platform platform){
        // The dialog shown here is dismissed by onResume when no request is running, or when a
        // started request finishes or is cancelled.
        LoadingDialogHelper.showLoading(context);
        // Removes any cached authorization and stored account first, so each tap asks the platform
        // to authorize again.
        if (platform.isAuthValid()) {
            platform.removeAccount(true);
        }
        if (platform.isValid()) {
            PlatformDb pDb = platform.getDb();
            pDb.removeAccount();
        }

        // If a stored userId is still found, authorization is skipped and MSG_LOGIN is sent with
        // null user info; hashMapToJson(null) then yields "" as the user-info JSON.
        if(platform.isValid()){
            PlatformDb pDb = platform.getDb();
            String userId = pDb.getUserId();
            if(!TextUtils.isEmpty(userId)){
                k.a(MSG_USERID_FOUND, this);
                sendLoginMessage(platform,userId,null);
                return;
            }
        }
        // The listener must be set before showUser, so that onComplete, onError or onCancel come
        // back to this activity.
        platform.setPlatformActionListener(this);
        platform.SSOSetting(false);
        platform.showUser(null);//授权并获取用户信息
    }

    /**
     * Only MSG_LOGIN carries a payload (an AuthResult in obj); the other codes are passed on their
     * own.
     */
    private final int MSG_AUTH_CANCEL = 3;
    private final int MSG_AUTH_ERROR= 4;
    private final int MSG_AUTH_COMPLETE = 5;
    private final int MSG_LOGIN = 2;
    private final int MSG_USERID_FOUND = 1;

    /**
     * Wraps platform and user info in an AuthResult on a MSG_LOGIN message and passes it to k.a
     * together with this activity.
     */
    private void sendLoginMessage(Platform platform,String userId,HashMap<String, Object> userInfo){
        AuthResult authResult = new AuthResult();
        authResult.setPlatform(platform);
        authResult.setUserInfo(userInfo);
        Message msg = Message.obtain();
        msg.what = MSG_LOGIN;
        msg.obj = authResult;
        k.a(msg, this);
    }
    @Override
    public boolean handleMessage(Message msg) {
        // Only MSG_LOGIN starts work; the other cases show a toast or print a line. Every case
        // returns false.
        switch(msg.what) {
            case MSG_USERID_FOUND: {
                ToastUtil.show(context, "用户信息已存在，正在跳转登录操作…");
            }break;
            case MSG_LOGIN: {
                System.out.println("--------MSG_LOGIN-------");

                AuthResult authResult = (AuthResult) msg.obj;
                Platform platform = authResult.getPlatform();
                HashMap<String, Object> res = authResult.getUserInfo();

                // Platform names "QQ" and "Wechat" map to server account types "qq" and "weixin",
                // using the token stored in the platform's db. Any other name does nothing, which
                // leaves the loading dialog for onResume to clear.
                if("QQ".equals(platform.getName())){
                    requestThirdPartyLogin("qq",res, platform.getDb().getToken());
                }else if("Wechat".equals(platform.getName())){
                    requestThirdPartyLogin("weixin",res, platform.getDb().getToken());
                }
            }break;
            case MSG_AUTH_CANCEL: {
                ToastUtil.show(context, "授权操作已取消");
                System.out.println("-------MSG_AUTH_CANCEL--------");
            } break;
            case MSG_AUTH_ERROR: {
                ToastUtil.show(context, "授权操作遇到错误，请重新授权");
                System.out.println("-------MSG_AUTH_ERROR--------");
            } break;
            case MSG_AUTH_COMPLETE: {
                System.out.println("--------MSG_AUTH_COMPLETE-------");
            } break;
            default:
                break;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // After a successful registration this screen closes with the registration's extras
            // only if UserSession already holds both a token and a userId; otherwise the login
            // screen stays.
            case registerRequestCode: {// 注册结束
                if (resultCode == RESULT_OK) {
                    String accessToken = UserSession.getToken();
                    String userId = UserSession.getUserId();
                    if(StringUtil.isEmpty(accessToken) || StringUtil.isEmpty(userId)){
                    }else{
                        String type = data.getStringExtra("checkType");
                        finishWithResult(data.getStringExtra("checkAccountType"),type);
                    }
                }
            }break;
            default:
                break;
        }
    }

    @Override
    public void onCancel(Platform platform, int action) {
        // Only action code 8 is turned into a message; other action codes are ignored here.
        if(action == 8) {
            k.a(MSG_AUTH_CANCEL, this);
        }
    }
    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
        // For action 8, MSG_AUTH_COMPLETE is sent first and then MSG_LOGIN with res as the user
        // info. The print lines below run for every action.
        if(action == 8) {
            k.a(MSG_AUTH_COMPLETE, this);
            sendLoginMessage(platform,platform.getDb().getUserId(), res);
        }
        //日志统计
        System.out.println("------Platform Name ---------"+platform.getName());
        System.out.println(res);
        System.out.println("------User Name ---------"+platform.getDb().getUserName());
        System.out.println("------User ID ---------"+platform.getDb().getUserId());
    }
    @Override
    public void onError(Platform platform, int action, Throwable t) {
        // The stack trace is printed for every action, but only action 8 shows the error toast.
        if(action == 8) {
            k.a(MSG_AUTH_ERROR, this);
        }
        t.printStackTrace();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ShareSDK.initSDK has to run before the click handlers call ShareSDK.getPlatform, and
        // bindViews before bindListeners.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        context = this;
        ShareSDK.initSDK(this);
        bindViews();
        bindListeners();
    }
    @Override
    public void onDestroy() {
        // Pairs with initSDK in onCreate.
        ShareSDK.stopSDK(this);
        super.onDestroy();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Both fields are cleared every time the screen comes back, for example on return from
        // ForgetPwdActivity or from a third-party app.
        phoneEdit.setText("");
        pwdEdit.setText("");
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Closes a dialog left open by loginWithPlatform when the user comes back without a server
        // request having started, while keeping it open during a running request.
        if(!requesting){
            LoadingDialogHelper.dismissLoading();
        }
    }

    @Override
    protected void prepareTopbar() {
        // The back button finishes without setting a result.
        setTopbarLeftbtn(R.drawable.topbar_back, R.string.login, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> list = new ArrayList<>();
                list.add(v);
                MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/LoginActivity$10", "onClick",
                        "onClick(Landroid/view/View;)V");
                finish();
            }
        });
    }

    /**
     * Needs a non-empty platform token; without one it shows a toast and starts nothing.
     */
    private void requestThirdPartyLogin(final String accountType, final HashMap<String, Object> userInfo, final String token) {
        if (requesting) {
            ToastUtil.show(context, "正在请求登录，请稍后");
        } else if (StringUtil.isEmpty(token)) {
            ToastUtil.show(context, "获取token失败，请重新授权");
        } else {
            new AsyncTask<String, Object, String>() {

                @Override
                protected void onPreExecute() {
                    requesting = true;
                    LoadingDialogHelper.showLoading(context, false);
                }

                protected String performRequest(String... params) {
                    BindCheckRequest bindCheckRequest = new BindCheckRequest(context);
                    String userInfoJson = hashMapToJson(userInfo);

                    // The token is URL-encoded before sending, so "a+b/c" becomes "a%2Bb%2Fc"; the
                    // user info goes as the flat JSON from hashMapToJson.
                    bindCheckRequest.setParams(accountType, userInfoJson, URLEncoder.encode(token));
                    taskResult = new TaskResult();
                    String result = TaskExecutor.execute(context, bindCheckRequest, taskResult);
                    // If the task was cancelled while the request ran, taskResult is dropped and
                    // "ERROR" is returned; AsyncTask then calls onCancelled instead of
                    // onPostExecute.
                    if (isCancelled()) {
                        TaskExecutor.cancel();
                        taskResult = null;
                        result = "ERROR";
                    }
                    return result;
                }


                @Override
                protected String doInBackground(String... params) {
                    return performRequest(params);
                }

                @Override
                protected void onCancelled() {
                    // Resets the flag and the dialog the same way handleResult does, so the login
                    // buttons work again after a cancel.
                    requesting = false;
                    LoadingDialogHelper.dismissLoading();
                    TaskExecutor.cancel();
                    super.onCancelled();
                }

                @Override
                protected void onPostExecute(String result) {
                    handleResult(result);
                }

                protected void handleResult(String result) {
                    // requesting is cleared before TaskExecutor.handleResult, so the callback
                    // below and anything it opens run with no request marked as running.
                    requesting = false;
                    LoadingDialogHelper.dismissLoading();

                    TaskExecutor.handleResult(context, result, taskResult, new TaskExecutor.ResultCallback() {
                        @Override
                        public void dealDataAfterTaskFinished(JsonNode request, JsonNode response) {
                            handleLoginResponse(response);
                        }
                    });
                }
            }.execute();
        }
    }

    private void handleLoginResponse(JsonNode response) {
        if (response != null) {
            // Only code 0 is acted on. Any other code, or none, leaves the screen as it is.
            int code = response.findPath("code").asInt(-1);
            if (code == 0) {
                // findValue searches nested nodes too, so
                // {"code":0,"result":{"user":{"token":"t","userId":"7"}}} passes this check with
                // token "t" and userId "7".
                JsonNode result = response.findValue("result");
                if (result != null &&
                        result.findValue("token") != null &&
                        !StringUtil.isEmpty(result.findValue("token").asText())&&
                        result.findValue("userId") != null &&
                        !StringUtil.isEmpty(result.findValue("userId").asText())) {
                    String token = result.findValue("token").asText();
                    String userId = result.findValue("userId").asText();
                    UserSession.setToken(token);
                    UserSession.setUserId(userId);

                    ToastUtil.show(context, "登录成功");
                    // The sync runs in the background. Message 11 marks it done and opens
                    // XinJiangActivity unless MainApplication.isVip is set. This can happen
                    // after this screen has already finished.
                    new UserInfoSyncThread(this, new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            switch (msg.what) {
                                case 11: {//用户信息同步完成
                                    if(!MainApplication.isVip) {
                                        Intent intentXinJiang = new Intent(LoginActivity.this, XinJiangActivity.class);
                                        startActivity(intentXinJiang);
                                    }
                                    break;
                                }
                            };
                        }
                    }).start();

                    // For a third-party login the account is whatever the phone field holds, often
                    // empty because onResume clears it; the type is always "2" on this path.
                    finishWithResult(phoneEdit.getText().toString(), "2");
                } else {
                    ToastUtil.show(context, "token或者userId返回为空");
                }
            }
        }
    }

    private void finishWithResult(String account, String type) {
        // Uses the same extra keys that onActivityResult reads from RegisterActivity, so both ways
        // of closing return the same shape of result.
        Intent data = new Intent();
        data.putExtra("checkAccountType", account);
        data.putExtra("checkType", type);
        setResult(RESULT_OK, data);
        finish();
    }

    // 点击显示密码
    private void setPasswordVisible(boolean visible) {
        // TYPE_CLASS_TEXT alone shows the text; adding TYPE_TEXT_VARIATION_PASSWORD masks it. Both
        // branches move the cursor back to the end of the text.
        if(visible) {
            pwdVisible = true;
            showPwdButton.setSelected(true);
            pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            pwdEdit.setSelection(pwdEdit.getText().length());
        }else {
            pwdVisible = false;
            showPwdButton.setSelected(false);
            pwdEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            pwdEdit.setSelection(pwdEdit.getText().length());
        }
    }
    // 密码登录
    private void loginByPassword() {
        // The click handler has already validated the fields; this guard only blocks a second
        // request.
        if (requesting) {
            ToastUtil.show(context, "正在请求登录，请稍后");
        } else {
            // Read on the main thread and kept as finals, so the background step never touches the
            // views.
            final String phone = phoneEdit.getText().toString();
            final String password = pwdEdit.getText().toString();
            new AsyncTask<String, Object, String>() {
                @Override
                protected void onPreExecute() {
                    requesting = true;
                    LoadingDialogHelper.showLoading(context, false);
                }

                protected String performRequest(String... params) {
                    LoginRequest loginRequest = new LoginRequest(context);
                    loginRequest.setCredentials(phone, password);
                    taskResult = new TaskResult();
                    String result = TaskExecutor.execute(context, loginRequest, taskResult);
                    // Same cancel handling as the third-party request: taskResult is dropped and
                    // "ERROR" is returned.
                    if (isCancelled()) {
                        TaskExecutor.cancel();
                        taskResult = null;
                        result = "ERROR";
                    }

                    return result;
                }

                @Override
                protected String doInBackground(String... params) {
                    return performRequest(params);
                }

                @Override
                protected void onCancelled() {
                    requesting = false;
                    LoadingDialogHelper.dismissLoading();
                    TaskExecutor.cancel();
                    super.onCancelled();
                }

                @Override
                protected void onPostExecute(String result) {
                    handleResult(result);
                }

                protected void handleResult(String result) {
                    // Clears the flag and the dialog before parsing, so a failed login lets the
                    // user try again at once.
                    requesting = false;
                    LoadingDialogHelper.dismissLoading();

                    TaskExecutor.handleResult(context, result, taskResult, new TaskExecutor.ResultCallback() {
                        @Override
                        public void dealDataAfterTaskFinished(JsonNode request, JsonNode response) {
                            handleLoginResponse(response);
                        }
                    });
                }
            }.execute();
        }
    }

    // 绑定组件
    private void bindViews() {
        // Must run after setContentView(R.layout.activity_login), since these ids are looked up in
        // that layout.
        registerText = (TextView) findViewById(R.id.register_txt);
        forgetPwdText = (TextView) findViewById(R.id.fogetpwd_txt);

        phoneEdit = (EditText) findViewById(R.id.phone_edit);
        pwdEdit = (EditText) findViewById(R.id.pwd_edit);
        showPwdButton = (Button) findViewById(R.id.showpwd_btn);
        loginButton = (RelativeLayout) findViewById(R.id.login_btn);
        wxLoginButton = (ImageView) findViewById(R.id.wxlogin_btn);
        qqLoginButton = (ImageView) findViewById(R.id.qqlogin_btn);
    }
}
