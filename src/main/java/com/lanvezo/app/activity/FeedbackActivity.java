/*
 * Collects feedback text and a contact, shows how many of 200 characters remain, and sends both
 * through FeedbackTask. On submit, the text is checked with spaces removed; if it is not empty,
 * the keyboard is hidden, a loading dialog is shown and getContent is called with the feedback URL
 * as the key. taskWorking builds the FeedbackTask from both fields and stores its outcome in
 * feedbackResult. taskComplete passes that outcome to TaskExecutor.handleResult and closes the
 * screen when errorcode is 0.
 */
package com.lanvezo.app.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvezo.app.R;
import com.lanvezo.app.bean.TaskResult;
import com.lanvezo.app.dialog.LoadingDialogHelper;
import com.lanvezo.app.request.FeedbackTask;
import com.lanvezo.app.task.TaskExecutor;
import com.lanvezo.app.util.KeyboardUtil;
import com.lanvezo.app.util.TaskListener;
import com.lanvezo.app.util.ToastUtil;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

public class FeedbackActivity extends BaseActivity implements TaskListener {

    private final String TAG = FeedbackActivity.class.getSimpleName();

    private Context context;

    private EditText contentEdit;
    private EditText contactEdit;
    private TextView leftNumView;

    /**
     * Recomputes the remaining count on every edit as 200 minus the current length. The value is
     * not clamped, so 35 characters shows "165" and 210 characters shows "-10".
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            int leftCount = 200 - s.length();
            leftNumView.setText("" + leftCount + "");
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        context = this;
        setAsyncListener(this);

        contentEdit = findViewById(R.id.content);
        contactEdit = findViewById(R.id.contact);
        leftNumView = findViewById(R.id.leftnum);

        contentEdit.addTextChangedListener(textWatcher);

        // Initial label shown before any typing. The first edit replaces it with a bare number.
        leftNumView.setText("还可以输入200字");

        findViewById(R.id.submitbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> list = new ArrayList<>();
                list.add(v);
                MobileDispatcher.monitorListener(list, "", "onClick",
                        "onClick(Landroid/view/View;)V");
                // Removing spaces makes text that is only spaces count as empty. taskWorking still
                // sends the field's full text, spaces included.
                final String content = contentEdit.getText().toString().replace(" ", "");
                if (content.length() == 0) {
                    ToastUtil.show(context, "");
                    return;
                } else {
                    KeyboardUtil.hideKeyboard(contentEdit, context);
                    LoadingDialogHelper.showLoading(context, false);
                    // The URL doubles as the key that taskWorking and taskComplete match on.
                    getContent("https://api.example/feedback");
                }

            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    protected void prepareTopbar() {
        setTopbarLeftbtn(R.drawable.topbar_back, R.string.feedback,
                new View.OnClickListener() {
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


    @Override
    public void taskComplete(String url, String[] params) {
        if (params[0].equals("https://api.example/feedback")) {
            LoadingDialogHelper.dismissLoading();
            // The loading dialog is dismissed before the result is handled, so it closes whether
            // or not the request succeeded.
            TaskExecutor.handleResult(context, url, feedbackResult, new TaskExecutor.ResultCallback() {

                @Override
                public void dealDataAfterTaskFinished(JsonNode errorNode, JsonNode resultNode) {
                    try {
                        // Jackson's findValue returns null when "errorcode" is absent; the
                        // resulting exception lands in the catch below. A non-zero errorcode shows
                        // nothing and keeps the screen open.
                        if (resultNode != null && resultNode.findValue("errorcode").asInt() == 0) {
                            ToastUtil.show(FeedbackActivity.this, "提交反馈成功");
                            FeedbackActivity.this.finish();
                        }
                    } catch (Exception e) {
                        ToastUtil.show(FeedbackActivity.this, "");
                    }
                }
            });
        }
    }

    /**
     * Written in taskWorking and read in taskComplete. A new instance is created on each submit.
     */
    private TaskResult feedbackResult = null;

    @Override
    public String taskWorking(String[] params) {
        if (params[0].equals("https://api.example/feedback")) {
            // Both fields are read at the time taskWorking runs, not at the time of the tap.
            FeedbackTask feedTask = new FeedbackTask(context);
            feedTask.setParams(contactEdit.getText().toString(), contentEdit.getText().toString());
            feedbackResult = new TaskResult();
            return TaskExecutor.execute(context, feedTask, feedbackResult);
        }
        // Keys other than the feedback URL produce null.
        return null;
    }

}
