/*
 * Resets a password by phone number: the user requests an SMS code, then submits the phone, code
 * and new password. sendCode starts a SmsCodeThread and a 180-second countdown run by codeRunnable
 * on mHandler, which also receives the thread's messages. submit runs a BindMobileRequest in an
 * AsyncTask, guarded by isProcessing. The result goes through TaskExecutor.handleResult to
 * onResetResult, which closes the screen when code is 0. onDestroy clears pending handler work and
 * cancels the thread and the task if they are still running.
 */
package com.lanvezo.app.activity;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvezo.app.R;
import com.lanvezo.app.bean.TaskResult;
import com.lanvezo.app.dialog.LoadingDialogHelper;
import com.lanvezo.app.dialog.UserHintDialog;
import com.lanvezo.app.request.BindMobileRequest;
import com.lanvezo.app.task.TaskExecutor;
import com.lanvezo.app.account.SmsCodeThread;
import com.lanvezo.app.util.StringUtil;
import com.lanvezo.app.util.ToastUtil;
import com.lanvezo.player.WeakActivityHandler;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

public class ForgetPwdActivity extends BaseActivity {

    /**
     * Static, and assigned in onCreate. The handler uses it for toasts and dialogs instead of the
     * activity returned by getOwner.
     */
    private static Context context;

    private EditText phoneEdit, codeEdit, pwdEdit;

    private TextView sendCodeView;

    private Button showPwdBtn;
    private RelativeLayout okBtn;

    private boolean isPwdVisible = false;

    private TextView timeView;


    private SmsCodeThread smsCodeThread = null;

    // Seconds left before a new code can be requested
    private int codeWaitTime = 0;

    /**
     * Holds the activity through WeakActivityHandler and drops messages once getOwner returns
     * null.
     */
    private static class ForgetPwdHandler extends WeakActivityHandler<ForgetPwdActivity> {

        public ForgetPwdHandler(ForgetPwdActivity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            ForgetPwdActivity activity = getOwner();
            if (activity != null) {
                // what 1 shows a fixed toast. what 2 shows msg.obj as text in a UserHintDialog.
                // Other values are ignored.
                switch (msg.what) {
                    case 1:
                        ToastUtil.show(context, "发送验证码成功");
                        break;

                    case 2:
                        new UserHintDialog(context, String.valueOf(msg.obj)).show();
                        break;
                }
            }
        }
    }

    /**
     * Shared by SmsCodeThread for its messages and by codeRunnable for the countdown ticks, so one
     * removeCallbacksAndMessages call clears both.
     */
    private final Handler mHandler = new ForgetPwdHandler(this);


    /**
     * 设置文本框内容是否可见
     */
    private void setPwdVisible(boolean isShow) {
        if (isShow) {
            isPwdVisible = true;
            showPwdBtn.setSelected(true);
            pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            // Puts the cursor after the last character once the input type has changed.
            pwdEdit.setSelection(pwdEdit.getText().length());
        } else {
            isPwdVisible = false;
            showPwdBtn.setSelected(false);
            // The password variation masks the characters while the field is hidden.
            pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            pwdEdit.setSelection(pwdEdit.getText().length());
        }
    }

    /**
     * Ticks every 1000 ms while codeWaitTime is above 1. Starting from 180, the first tick shows
     * 179, and so on down to 1. The tick after that re-enables sendCodeView and hides timeView,
     * about 180 seconds after the request.
     */
    Runnable codeRunnable = new Runnable() {
        @Override
        public void run() {
            if (codeWaitTime > 1) {
                codeWaitTime--;
                timeView.setText("(" + codeWaitTime + "");
                mHandler.postDelayed(this, 1000);
            } else {
                sendCodeView.setText("");
                sendCodeView.setEnabled(true);
                timeView.setVisibility(View.GONE);
            }
        }
    };

    private void sendCode() {
        // A new thread is created for each request. The field keeps only the latest one so that
        // onDestroy can stop it.
        smsCodeThread = new SmsCodeThread(context, mHandler);
        smsCodeThread.setParams(phoneEdit.getText().toString(), "1");
        smsCodeThread.start();

        codeWaitTime = 180;

        // Disabling the view blocks a second request until codeRunnable re-enables it.
        sendCodeView.setEnabled(false);
        sendCodeView.setText("");

        timeView.setVisibility(View.VISIBLE);
        timeView.setText("(" + codeWaitTime + "");
        mHandler.postDelayed(codeRunnable, 1000);
    }

    private void submit() {
        // isProcessing is set in onPreExecute and cleared in onPostExecute or onCancelled. A
        // second tap while a request is running only shows a toast.
        if (isProcessing) {
            ToastUtil.show(context, "正在重置密码，请稍后");
        } else {
            signTask = new AsyncTask<String, Void, String>() {

                @Override
                protected void onPreExecute() {
                    isProcessing = true;
                    LoadingDialogHelper.showLoading(context, false);
                }

                @Override
                protected String doInBackground(String... pramas) {
                    BindMobileRequest bmr = new BindMobileRequest(context);
                    // The three fields are read on the background thread, at the time the request
                    // is built.
                    bmr.setParams(phoneEdit.getText().toString(), pwdEdit.getText().toString(), codeEdit.getText().toString());
                    taskResult = new TaskResult();
                    String result = TaskExecutor.execute(context, bmr, taskResult);
                    // If the task was cancelled during execute, the executor is cancelled, the
                    // result object is dropped and an empty string is returned.
                    if (isCancelled()) {
                        TaskExecutor.cancel();
                        taskResult = null;
                        result = "";
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(String result) {
                    isProcessing = false;
                    LoadingDialogHelper.dismissLoading();

                    // Passes the raw result and taskResult on; only resultNode is forwarded to
                    // onResetResult.
                    TaskExecutor.handleResult(context, result, taskResult, new TaskExecutor.ResultCallback() {

                        @Override
                        public void dealDataAfterTaskFinished(JsonNode errorNode, JsonNode resultNode) {
                            JsonNode node = resultNode;

                            onResetResult(node);
                        }
                    });

                }

                @Override
                protected void onCancelled() {
                    isProcessing = false;
                    LoadingDialogHelper.dismissLoading();
                    TaskExecutor.cancel();
                    super.onCancelled();

                }
            };

            signTask.execute();
        }
    }

    /**
     * Held so that onDestroy can cancel a running reset request.
     */
    private AsyncTask<String, Void, String> signTask = null;
    private TaskResult taskResult = null;
    private boolean isProcessing = false;

    /**
     * A null node does nothing. A code of 0 shows a success toast and closes the screen. Any other
     * code leaves the screen open.
     */
    private void onResetResult(JsonNode result) {
        if (result == null) {
            return;
        }

        if (result != null && result.findValue("code").asInt() == 0) {
            ToastUtil.show(context, "重置密码成功");
            finish();
        }
    }

    private void setListener() {
        final Window window = getWindow();
        // Keeps the soft keyboard hidden when the screen opens.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Applies the initial hidden state so the password field starts masked.
        setPwdVisible(isPwdVisible);

        showPwdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> list = new ArrayList<>();
                list.add(v);
                MobileDispatcher.monitorListener(list, "", "onClick",
                        "onClick(Landroid/view/View;)V");
                if (isPwdVisible) {
                    setPwdVisible(false);
                } else {
                    setPwdVisible(true);
                }
            }
        });

        timeView.setVisibility(View.GONE);
        // Underlines the send-code text.
        sendCodeView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        sendCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> list = new ArrayList<>();
                list.add(v);
                MobileDispatcher.monitorListener(list, "", "onClick",
                        "onClick(Landroid/view/View;)V");
                // A code is requested only for a number that passes isValidPhone; otherwise a
                // dialog is shown.
                if (StringUtil.isValidPhone(phoneEdit.getText().toString())) {
                    sendCode();
                } else {
                    UserHintDialog dialog = new UserHintDialog(context, "手机号不合法", "");
                    dialog.show();
                }
            }
        });

        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                List<Object> list = new ArrayList<>();
                list.add(v);
                MobileDispatcher.monitorListener(list, "", "onClick",
                        "onClick(Landroid/view/View;)V");
                // Checks run in order: phone, then a non-empty code, then the password rule. The
                // first failure shows its dialog, and submit runs only if all three pass.
                if (!StringUtil.isValidPhone(phoneEdit.getText().toString())) {
                    UserHintDialog dialog = new UserHintDialog(context, "手机号不合法", "");
                    dialog.show();
                } else if (StringUtil.isEmpty(codeEdit.getText().toString())) {
                    UserHintDialog dialog = new UserHintDialog(context, "验证码不能为空", "");
                    dialog.show();
                } else if (!StringUtil.isValidPassword(pwdEdit.getText().toString())) {
                    UserHintDialog dialog = new UserHintDialog(context, "密码不符合规则", "");
                    dialog.show();
                } else {
                    submit();
                }
            }
        });

    }

    private void bindViews() {
        phoneEdit = findViewById(R.id.phone_edit);
        codeEdit = findViewById(R.id.verifycode_edit);
        pwdEdit = findViewById(R.id.pwd_edit);
        sendCodeView = findViewById(R.id.sendVerifyCodeTxt);
        showPwdBtn = findViewById(R.id.showpwd_btn);
        okBtn = findViewById(R.id.ok_btn);
        timeView = findViewById(R.id.showTimeTxt);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgetpwd);

        // Set before bindViews and setListener, because the listeners and the handler read the
        // static context.
        context = this;

        bindViews();
        setListener();
    }

    @Override
    public void onDestroy() {
        // Stops the countdown and drops any pending thread messages before the activity goes away.
        mHandler.removeCallbacksAndMessages(null);
        // Both the thread's own cancel and an interrupt are applied, only while the thread is
        // still alive.
        if (smsCodeThread != null && smsCodeThread.isAlive()) {
            smsCodeThread.cancel();
            smsCodeThread.interrupt();
        }

        // cancel(true) may interrupt doInBackground; onCancelled then resets isProcessing and
        // dismisses the loading dialog.
        if (signTask != null && !signTask.isCancelled()) {
            signTask.cancel(true);
        }

        super.onDestroy();
    }

    @Override
    protected void prepareTopbar() {
        // Passes the back icon as a Drawable with an empty label.
        Drawable leftdrawable = getResources().getDrawable(R.drawable.topbar_back);

        setTopbarLeftbtn(leftdrawable, "", new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> list = new ArrayList<>();
                list.add(v);
                MobileDispatcher.monitorListener(list, "", "onClick",
                        "onClick(Landroid/view/View;)V");
                finish();
            }
        });
    }
}
