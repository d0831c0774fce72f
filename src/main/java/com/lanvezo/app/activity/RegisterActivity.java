/*
 * Registers a new account from a phone number, a password and an SMS verification code. Tapping
 * "send code" starts an SmsCodeThread that reports back through RegisterHandler, and a 180-second
 * countdown ticks on the same handler. The register button checks the inputs and then runs one
 * AsyncTask that sends a RegisterRequest through TaskExecutor. On success the returned token and
 * userId go into UserSession and XinJiangActivity is opened for a result. When that screen
 * returns, this activity finishes and hands the phone number back to its caller. The `requesting`
 * flag, `taskResult` and the static `appContext` are shared by the listeners, the task and the
 * static handler.
 */
package com.lanvezo.app.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvezo.app.R;
import com.lanvezo.app.account.SmsCodeThread;
import com.lanvezo.app.user.UserSession;
import com.lanvezo.app.bean.TaskResult;
import com.lanvezo.app.dialog.LoadingDialogHelper;
import com.lanvezo.app.dialog.UserHintDialog;
import com.lanvezo.app.request.RegisterRequest;
import com.lanvezo.app.task.TaskExecutor;
import com.lanvezo.app.util.Logger;
import com.lanvezo.app.util.StringUtil;
import com.lanvezo.app.util.ToastUtil;
import com.lanvezo.player.WeakActivityHandler;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户注册
 */
public class RegisterActivity extends BaseActivity {
    // 注册布局参数
    private TextView serverText, sendCodeText, countdownText, feeText;
    private RelativeLayout registerButton;
    private EditText phoneEdit, pwdEdit, verifyCodeEdit;
    private Button showPwdButton;
    private boolean pwdVisible = false;

    // 验证码模块 计时
    private SmsCodeThread smsThread = null;
    private int countdown = 0;
    private final Handler handler = new RegisterHandler(this);
    /**
     * Each tick runs one second after the previous one. Starting from 180 the label shows 179
     * after 1 s and 1 after 179 s. At 180 s the count is 1, so the button is enabled again and the
     * label is hidden.
     */
    Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            if (countdown > 1) {
                countdown--;
                countdownText.setText("(" + countdown + "s)");
                handler.postDelayed(this, 1000);
            } else {
                sendCodeText.setText("发送验证码");
                sendCodeText.setEnabled(true);
                countdownText.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Others
     */
    private static Context appContext;
    /**
     * True while a registration request runs. It blocks a second submission until onResult or
     * onCancelled clears it.
     */
    private boolean requesting = false;
    private TaskResult taskResult = null;
    /**
     * Passed to startActivityForResult. onActivityResult matches it as case 1.
     */
    private final int requestCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Stored in a static field so that the static RegisterHandler can show toasts and dialogs
        // without holding the activity itself.
        appContext = this;

        initViews();
        setupListeners();
    }

    private void initViews() {
        serverText = (TextView) findViewById(R.id.serverTxt);
        sendCodeText = (TextView) findViewById(R.id.sendVerifyCodeTxt);
        phoneEdit = (EditText) findViewById(R.id.phone_edit);
        pwdEdit = (EditText) findViewById(R.id.pwd_edit);
        verifyCodeEdit = (EditText) findViewById(R.id.verifycode_edit);
        showPwdButton = (Button) findViewById(R.id.showpwd_btn);
        feeText = (TextView) findViewById(R.id.feeTxt);
        registerButton = (RelativeLayout) findViewById(R.id.register_btn);
        countdownText = (TextView) findViewById(R.id.showTimeTxt);
    }

    @Override
    protected void prepareTopbar() {
        setTopbarLeftbtn(R.drawable.topbar_back, R.string.register, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> args = new ArrayList<>();
                args.add(v);
                MobileDispatcher.monitorListener(args, "com/lanvezo/app/activity/RegisterActivity$8", "onClick",
                        "onClick(Landroid/view/View;)V");
                finish();
            }
        });
    }

    private void setupListeners() {
        // Keeps the keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        /************* 注册模块 *************/
        countdownText.setVisibility(View.GONE);
        // Underlines the send-code label so it reads as a link.
        sendCodeText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        sendCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> args = new ArrayList<>();
                args.add(v);
                MobileDispatcher.monitorListener(args, "com/lanvezo/app/activity/RegisterActivity$3", "onClick",
                        "onClick(Landroid/view/View;)V");
                // The phone number is checked before any SMS request. An invalid number shows a
                // dialog, and no thread or countdown is started.
                if (StringUtil.isValidPhone(phoneEdit.getText().toString())) {
                    startCountdown();
                } else {
                    new UserHintDialog(appContext, "手机号不合法", "请重新输入").show();
                }
            }
        });

        serverText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> args = new ArrayList<>();
                args.add(v);
                MobileDispatcher.monitorListener(args, "com/lanvezo/app/activity/RegisterActivity$4", "onClick",
                        "onClick(Landroid/view/View;)V");
                Intent intent = new Intent(RegisterActivity.this, WebPageActivity.class);
                intent.putExtra("EXTRA_TITLE", "用户协议");
                intent.putExtra("EXTRA_URL", "https://api.videoapp.example/template/ServicesAgreement.html");
                startActivity(intent);
            }
        });
        feeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> args = new ArrayList<>();
                args.add(v);
                MobileDispatcher.monitorListener(args, "com/lanvezo/app/activity/RegisterActivity$5", "onClick",
                        "onClick(Landroid/view/View;)V");
                Intent intent = new Intent(RegisterActivity.this, WebPageActivity.class);
                intent.putExtra("EXTRA_TITLE", "收费协议");
                intent.putExtra("EXTRA_URL", "https://api.videoapp.example/template/PaidService.html");
                startActivity(intent);
            }
        });
        // Applies the initial state, which is masked because pwdVisible starts false, before the
        // toggle is wired.
        setPwdVisible(pwdVisible);
        showPwdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> args = new ArrayList<>();
                args.add(v);
                MobileDispatcher.monitorListener(args, "com/lanvezo/app/activity/RegisterActivity$6", "onClick",
                        "onClick(Landroid/view/View;)V");
                // Each tap flips between showing and masking the password.
                if (pwdVisible) {
                    setPwdVisible(false);
                } else {
                    setPwdVisible(true);
                }
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> args = new ArrayList<>();
                args.add(v);
                MobileDispatcher.monitorListener(args, "com/lanvezo/app/activity/RegisterActivity$7", "onClick",
                        "onClick(Landroid/view/View;)V");
                // The checks run in order: phone, then password rule, then a non-empty code. Only
                // the first failing check is reported, and register runs only when all three pass.
                if (!StringUtil.isValidPhone(phoneEdit.getText().toString())) {
                    new UserHintDialog(appContext, "手机号不合法", "请重新输入").show();
                } else if (!StringUtil.isValidPassword(pwdEdit.getText().toString())) {
                    new UserHintDialog(appContext, "密码不符合规则", "请重新设置").show();
                } else if (StringUtil.isEmpty(verifyCodeEdit.getText().toString())) {
                    new UserHintDialog(appContext, "验证码不能为空", "请填写验证码").show();
                } else {
                    register();
                }
            }
        });

    }

    private void setPwdVisible(boolean visible) {
        if (visible) {
            pwdVisible = true;
            showPwdButton.setSelected((true));
            pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            // Changing the input type can move the cursor, so it is put back at the end of the
            // text.
            pwdEdit.setSelection(pwdEdit.getText().length());
        } else {
            pwdVisible = false;
            showPwdButton.setSelected((false));
            pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            pwdEdit.setSelection(pwdEdit.getText().length());
        }
    }

    private void startCountdown() {
        // 注册验证码计时
        smsThread = new SmsCodeThread(appContext, handler);
        // The phone number is read at tap time and passed to the SMS thread together with a fixed
        // second argument.
        smsThread.setParams(phoneEdit.getText().toString(), "0");
        smsThread.start();
        countdown = 180;
        // Disabling the label during the countdown stops a second tap from starting another thread
        // and a second tick chain, which would make the count run faster.
        sendCodeText.setEnabled(false);
        sendCodeText.setText("重新发送");
        countdownText.setVisibility(View.VISIBLE);
        countdownText.setText("(" + countdown + "s)");
        // The first tick is delayed one second, so "(180s)" stays on screen for a full second.
        handler.postDelayed(countdownRunnable, 1000);
    }

    @SuppressWarnings("rawtypes")
    private void register() {
        // A duplicate tap while a request runs only shows a toast.
        if (requesting) {
            ToastUtil.show(appContext, "正在请求注册，请稍后");
            return;
        }
        // The input values are read on the UI thread into finals, because the background step
        // cannot touch the views.
        final String phone = phoneEdit.getText().toString();
        final String pwd = pwdEdit.getText().toString();
        final String verifyCode = verifyCodeEdit.getText().toString();
        new AsyncTask() {
            @Override
            protected void onPreExecute() {
                requesting = true;
                LoadingDialogHelper.showLoading(appContext, false);
            }

            @Override
            protected Object doInBackground(Object[] params) {
                // execute is passed a String[], which the raw varargs method receives as is, so
                // this cast holds. Passing a plain Object[] would make it throw
                // ClassCastException.
                return runTask((String[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onResult((String) result);
            }

            // Cancelling resets the flag and the dialog. Otherwise the register button would stay
            // blocked.
            @Override
            protected void onCancelled() {
                LoadingDialogHelper.dismissLoading();
                requesting = false;
                TaskExecutor.cancel();
            }

            protected String runTask(String... params) {
                String result;
                RegisterRequest request = new RegisterRequest(appContext);
                request.setParams(phone, pwd, verifyCode);
                taskResult = new TaskResult();
                result = TaskExecutor.execute(appContext, request, taskResult);
                // A task cancelled while the request is running returns "ERROR" and drops its
                // taskResult.
                if (this.isCancelled()) {
                    TaskExecutor.cancel();
                    taskResult = null;
                    result = "ERROR";
                }
                return result;
            }

            protected void onResult(String result) {
                LoadingDialogHelper.dismissLoading();
                requesting = false;
                TaskExecutor.handleResult(appContext, result, taskResult, new TaskExecutor.ResultCallback() {
                    @Override
                    public void dealDataAfterTaskFinished(JsonNode json, JsonNode result) {
                        // Unlike the order list, this callback passes on the callback's second
                        // argument, not the first.
                        handleRegisterResult(result);
                    }
                });
            }
        }.execute(new String[0]);
    }

    private void handleRegisterResult(JsonNode result) {
        if (result != null) {
            JsonNode resultNode = result.findValue("result");
            // Registration counts as successful only when a "result" node holds both a non-empty
            // token and a non-empty userId, each found at any depth below it. Anything else shows
            // an error toast, and the session is left unchanged.
            if (resultNode != null && resultNode.findValue("token") != null && !StringUtil.isEmpty(resultNode.findValue("token").asText())
                    && resultNode.findValue("userId") != null && !StringUtil.isEmpty(resultNode.findValue("userId").asText())) {
                String tokenValue = resultNode.findValue("token").asText();
                String userIdValue = resultNode.findValue("userId").asText();

                // The session is stored before the next screen opens, so that screen already sees
                // the new login.
                UserSession.setToken(tokenValue);
                UserSession.setUserId(userIdValue);

                // Instead of finishing here, this activity waits for the next screen to return,
                // then finishes in onActivityResult.
                startActivityForResult(new Intent(RegisterActivity.this, XinJiangActivity.class), requestCode);
            } else {
                ToastUtil.show(appContext, "接口错误，返回用户token或者userId为空");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A return with request code 1 finishes this activity, whatever resultCode and data the
        // next screen sent.
        switch (requestCode) {
            case 1:
                Logger.debug("RegisterActivity", "REQUEST_CODE_SetNickNameAndAvatarActivity");
                finishWithResult();
                break;

            default:
                break;
        }
    }

    /**
     * 返回checkAccountType
     */
    private void finishWithResult() {
        Intent data = new Intent();
        // The phone number entered at registration is returned as "checkAccountType", with
        // "checkType" set to "1", and the result is RESULT_OK.
        data.putExtra("checkAccountType", phoneEdit.getText().toString());
        data.putExtra("checkType", "1");
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing everything queued on the handler stops the countdown ticks and any SMS message
        // that has not yet been delivered.
        handler.removeCallbacksAndMessages(null);
        // A still-running SMS thread is cancelled and interrupted, so it does not go on after the
        // screen is gone.
        if (smsThread != null && smsThread.isAlive()) {
            smsThread.cancel();
            smsThread.interrupt();
        }
    }

    /**
     * Holds its activity only through WeakActivityHandler. Messages that arrive after the activity
     * has been collected are dropped.
     */
    private static class RegisterHandler extends WeakActivityHandler<RegisterActivity> {
        public RegisterHandler(RegisterActivity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            RegisterActivity activity = getOwner();
            if (activity == null) {
                return;
            }

            // What 1 shows a success toast. What 2 shows a dialog built from the message object's
            // text. Any other value is ignored.
            switch (msg.what) {
                case 1:
                    ToastUtil.show(appContext, "发送验证码成功");
                    break;
                case 2:
                    new UserHintDialog(appContext, String.valueOf(msg.obj)).show();
                    break;

                default:
                    break;
            }
        }
    }

}
