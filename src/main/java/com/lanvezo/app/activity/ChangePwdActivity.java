/*
 * Changes the account password. The user enters the old and new passwords, and both must pass
 * StringUtil.isValidPassword before sendChange runs a ChangePwdRequest on a background AsyncTask.
 * The changing flag allows only one request at a time. The result goes through
 * TaskExecutor.handleResult into handleResult, and on a zero code the form layout is swapped for a
 * success layout. From there, the success button or the top-bar back button calls
 * finishWithResult. A show-password toggle switches both fields between masked and plain text,
 * keeping the cursor at the end of each field.
 */
package com.lanvezo.app.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanvezo.app.R;
import com.lanvezo.app.bean.TaskResult;
import com.lanvezo.app.dialog.LoadingDialogHelper;
import com.lanvezo.app.dialog.UserHintDialog;
import com.lanvezo.app.request.ChangePwdRequest;
import com.lanvezo.app.task.TaskExecutor;
import com.lanvezo.app.util.StringUtil;
import com.lanvezo.app.util.ToastUtil;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

public class ChangePwdActivity extends BaseActivity {
    private Context context;

    private EditText oldPwdEdit;
    private EditText newPwdEdit;
    /**
     * Its selected state mirrors passwordVisible, so its drawable can show whether the text is
     * visible.
     */
    private Button showPwdButton;
    private RelativeLayout okButton;
    /**
     * Holds the input form; it is shown at start and hidden once the change succeeds.
     */
    private LinearLayout changeLayout;
    /**
     * Hidden at start and shown in place of the form after a successful change.
     */
    private LinearLayout changeSuccessLayout;
    private RelativeLayout changeSuccessButton;

    /**
     * Starts false, so both fields are masked when the screen opens; only setPasswordVisible
     * changes it.
     */
    private boolean passwordVisible = false;
    /**
     * Set once by handleResult on code 0 and never cleared; finishWithResult uses it to decide
     * between RESULT_OK and the default result.
     */
    private boolean changeSucceeded = false;

    /**
     * Holds the task from the latest sendChange call so that onDestroy can cancel it.
     */
    private AsyncTask<String, Void, String> changeTask = null;
    /**
     * True from onPreExecute until finishChange or onCancelled, so a second confirm tap cannot
     * start a parallel request.
     */
    private boolean changing = false;
    /**
     * Written in runChange on the background thread and read in finishChange on the UI thread;
     * null if the task was cancelled during the request.
     */
    private TaskResult taskResult = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepwd);
        context = ChangePwdActivity.this;

        bindViews();
        bindListeners();
    }

    @Override
    public void onResume() {
        // Keeps the soft keyboard hidden when the screen resumes, so focus on a password field
        // does not open it by itself.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // cancel(true) may interrupt the running request, and AsyncTask then calls onCancelled
        // instead of onPostExecute, so the loading dialog is closed there.
        if (changeTask != null && !changeTask.isCancelled()) {
            changeTask.cancel(true);
        }

        super.onDestroy();
    }

    @Override
    protected void prepareTopbar() {
        setTopbarLeftbtn(
                getResources().getDrawable(R.drawable.topbar_back),
                "修改密码",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<Object> list = new ArrayList<>();
                        list.add(v);
                        // Each click handler first passes the clicked view and a method descriptor
                        // to MobileDispatcher.monitorListener.
                        MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/ChangePwdActivity$5",
                                "onClick", "onClick(Landroid/view/View;)V");
                        finishWithResult();
                    }
                });
    }

    private void finishWithResult() {
        // With no setResult the caller gets Android's default RESULT_CANCELED. On success
        // handleResult has already set RESULT_OK, and it is set again here.
        if (!changeSucceeded) {
            finish();
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    private void bindViews() {
        oldPwdEdit = (EditText) findViewById(R.id.oldpwd_edit);
        newPwdEdit = (EditText) findViewById(R.id.newpwd_edit);
        showPwdButton = (Button) findViewById(R.id.showpwd_btn);
        okButton = (RelativeLayout) findViewById(R.id.ok_btn);
        changeLayout = (LinearLayout) findViewById(R.id.change_layout);
        changeSuccessLayout = (LinearLayout) findViewById(R.id.change_success_layout);
        changeSuccessButton = (RelativeLayout) findViewById(R.id.change_success_btn);
    }

    private void bindListeners() {
        // Sets the starting state: the form is visible and the success layout is gone until
        // handleResult swaps them.
        changeLayout.setVisibility(View.VISIBLE);
        changeSuccessLayout.setVisibility(View.GONE);

        changeSuccessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> list = new ArrayList<>();
                list.add(v);
                MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/ChangePwdActivity$1", "onClick",
                        "onClick(Landroid/view/View;)V");
                finishWithResult();
            }
        });

        // Applies the initial masked state before any click, so the input types and button state
        // match passwordVisible from the start.
        setPasswordVisible(passwordVisible);

        showPwdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> list = new ArrayList<>();
                list.add(v);
                MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/ChangePwdActivity$2", "onClick",
                        "onClick(Landroid/view/View;)V");
                // Flips between the two states; setPasswordVisible keeps passwordVisible and the
                // button's selected state in step.
                if (passwordVisible) {
                    setPasswordVisible(false);
                } else {
                    setPasswordVisible(true);
                }
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> list = new ArrayList<>();
                list.add(v);
                MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/ChangePwdActivity$3", "onClick",
                        "onClick(Landroid/view/View;)V");
                // Both fields are checked against the same rule and fail with the same dialog, so
                // the user is not told which field was rejected.
                if (!StringUtil.isValidPassword(oldPwdEdit.getText().toString())) {
                    new UserHintDialog(context, "密码不符合规则", "请重新设置").show();
                } else if (!StringUtil.isValidPassword(newPwdEdit.getText().toString())) {
                    new UserHintDialog(context, "密码不符合规则", "请重新设置").show();
                } else {
                    sendChange();
                }
            }
        });
    }

    /**
     * Switches both fields between plain text and masked input and records the state in
     * passwordVisible. setSelection at the text length puts the cursor after the last character
     * once the input type changes; for example, with 8 characters typed the cursor goes to index
     * 8.
     */
    private void setPasswordVisible(boolean visible) {
        if (visible) {
            passwordVisible = true;
            showPwdButton.setSelected(true);
            // Plain TYPE_CLASS_TEXT shows the typed characters.
            oldPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            oldPwdEdit.setSelection(oldPwdEdit.getText().length());
            newPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            newPwdEdit.setSelection(newPwdEdit.getText().length());
        } else {
            passwordVisible = false;
            showPwdButton.setSelected(false);
            // Adding TYPE_TEXT_VARIATION_PASSWORD masks the characters again.
            oldPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            oldPwdEdit.setSelection(oldPwdEdit.getText().length());
            newPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            newPwdEdit.setSelection(newPwdEdit.getText().length());
        }
    }

    private void sendChange() {
        // A tap while a change is still running only shows a toast; the running task continues.
        if (changing) {
            ToastUtil.show(context, "正在修改密码，请稍后");
        } else {
            changeTask = new AsyncTask<String, Void, String>() {
                @Override
                protected void onPreExecute() {
                    // Runs on the UI thread before doInBackground, so the guard is set before the
                    // request starts.
                    changing = true;
                    LoadingDialogHelper.showLoading(context, false);
                }

                @Override
                protected String doInBackground(String... params) {
                    return runChange(params);
                }

                @Override
                protected void onPostExecute(String result) {
                    finishChange(result);
                }

                @Override
                protected void onCancelled() {
                    // Runs instead of onPostExecute after a cancel: it clears the flag, closes the
                    // dialog and asks TaskExecutor to stop its request.
                    changing = false;
                    LoadingDialogHelper.dismissLoading();
                    TaskExecutor.cancel();
                }

                private String runChange(String... params) {
                    ChangePwdRequest task = new ChangePwdRequest(context);
                    // The old password is passed first and the new one second, both read from the
                    // fields when the background step runs.
                    task.setParams(oldPwdEdit.getText().toString(), newPwdEdit.getText().toString());

                    taskResult = new TaskResult();

                    // Blocks this background thread until the request returns its status string
                    // and fills taskResult.
                    String taskRet = TaskExecutor.execute(context, task, taskResult);

                    // If the task was cancelled during the request, the status becomes ERROR and
                    // taskResult is dropped; onPostExecute is skipped after a cancel anyway.
                    if (this.isCancelled()) {
                        TaskExecutor.cancel();
                        taskResult = null;
                        taskRet = "ERROR";
                    }

                    return taskRet;
                }

                private void finishChange(String result) {
                    // The flag is cleared before the result is handled, so the user can try again
                    // once the outcome is shown.
                    changing = false;

                    LoadingDialogHelper.dismissLoading();
                    // TaskExecutor.handleResult gets the status and taskResult; its callback
                    // forwards only the message node to handleResult.
                    TaskExecutor.handleResult(context, result, taskResult, new TaskExecutor.ResultCallback() {
                        @Override
                        public void dealDataAfterTaskFinished(JsonNode jdata, JsonNode jmessage) {
                            handleResult(jmessage);
                        }
                    });
                }
            };

            changeTask.execute();
        }
    }

    private void handleResult(JsonNode jresult) {
        // With no message node nothing changes, and the form stays on screen.
        if (jresult == null)
            return;

        // findValue returns the first "code" field found anywhere in the message tree, including
        // nested objects.
        int retcode = jresult.findValue("code").asInt();

        if (retcode == 0) {
            changeSucceeded = true;
            // setResult is already called here, so even a default Back press, which this screen
            // does not override, returns RESULT_OK after a successful change.
            setResult(RESULT_OK);

            // The form is hidden and the success layout shown, so the only remaining action is the
            // success button, which calls finishWithResult.
            changeLayout.setVisibility(View.GONE);
            changeSuccessLayout.setVisibility(View.VISIBLE);
        }
    }
}
