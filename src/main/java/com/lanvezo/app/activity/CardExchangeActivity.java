/*
 * Redeems a single exchange code typed by the user, sending it as a CardCodeExchangeRequest on a
 * background AsyncTask. The confirm button rejects an empty code and otherwise calls sendExchange,
 * which the exchanging flag keeps to one request at a time. doInBackground runs the request
 * through TaskExecutor into the shared taskResult. onPostExecute closes the loading dialog and
 * routes the outcome through TaskExecutor.handleResult, whose callback hands the message node to
 * handleResult. A zero code there sets exchangeSuccess, and finishWithResult reports RESULT_OK
 * when the user leaves by Back or the top-bar button.
 */
package com.lanvezo.app.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvezo.app.R;
import com.lanvezo.app.bean.TaskResult;
import com.lanvezo.app.dialog.LoadingDialogHelper;
import com.lanvezo.app.dialog.UserHintDialog;
import com.lanvezo.app.request.CardCodeExchangeRequest;
import com.lanvezo.app.task.TaskExecutor;
import com.lanvezo.app.util.Logger;
import com.lanvezo.app.util.StringUtil;
import com.lanvezo.app.util.ToastUtil;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

public class CardExchangeActivity extends BaseActivity {
    private Context context;

    private TextView introText;
    private EditText cardCodeEdit;
    private RelativeLayout okButton;

    /**
     * Set on the first successful redemption and never reset, so later failures on this screen
     * still end with RESULT_OK.
     */
    private boolean exchangeSuccess = false;
    /**
     * Comes from the EXCHANGE_INTRO_URL extra; when it is absent or empty, the intro link shows a
     * toast instead of a web page.
     */
    private String introUrl = null;

    /**
     * Keeps the task from the latest sendExchange call so that onDestroy can cancel it if it is
     * still pending or running.
     */
    private AsyncTask<String, Void, String> exchangeTask = null;
    /**
     * Set in onPreExecute and cleared in finishExchange or onCancelled; while true, further
     * confirm taps only show a toast.
     */
    private boolean exchanging = false;
    /**
     * Written on the background thread in runExchange and read on the UI thread when the result is
     * handled; null after a cancel during the request.
     */
    private TaskResult taskResult = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cardexchange);
        context = CardExchangeActivity.this;

        Intent intent = getIntent();
        introUrl = intent.getStringExtra("EXCHANGE_INTRO_URL");

        bindViews();
        bindListeners();
    }

    @Override
    public void onResume() {
        // Stops the soft keyboard from opening on its own when the screen resumes; the mode is
        // applied before super.onResume.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // After cancel(true), AsyncTask runs onCancelled rather than onPostExecute, so the dialog
        // and the flag are reset there and no result is handled.
        if (exchangeTask != null && !exchangeTask.isCancelled()) {
            exchangeTask.cancel(true);
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // All key events are consumed; Back is routed through finishWithResult so the success flag
        // reaches the caller.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
        }

        return true;
    }

    @Override
    protected void prepareTopbar() {
        setTopbarLeftbtn(
                getResources().getDrawable(R.drawable.topbar_back),
                "BesTV会员兑换",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<Object> list = new ArrayList<>();
                        list.add(v);
                        // Before its own work, the handler gives the clicked view and a method
                        // descriptor to MobileDispatcher.monitorListener.
                        MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/CardExchangeActivity$4",
                                "onClick", "onClick(Landroid/view/View;)V");
                        finishWithResult();
                    }
                });
    }

    private void finishWithResult() {
        // Leaving without setResult gives the caller Android's default RESULT_CANCELED; RESULT_OK
        // is sent only after a successful exchange.
        if (!exchangeSuccess) {
            finish();
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    private void bindViews() {
        introText = (TextView) findViewById(R.id.intro_txt);
        cardCodeEdit = (EditText) findViewById(R.id.card_code_edit);
        okButton = (RelativeLayout) findViewById(R.id.ok_btn);
    }

    private void bindListeners() {
        // Underlines the intro text so that it looks like a link to the rules page.
        introText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        introText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> list = new ArrayList<>();
                list.add(v);
                MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/CardExchangeActivity$1", "onClick",
                        "onClick(Landroid/view/View;)V");
                // A missing URL never opens an empty web page; the user gets a toast instead.
                if (!StringUtil.isEmpty(introUrl)) {
                    Intent intent = new Intent(CardExchangeActivity.this, WebPageActivity.class);
                    intent.putExtra("EXTRA_TITLE", "会员兑换规则");
                    intent.putExtra("EXTRA_URL", introUrl);
                    startActivity(intent);
                } else {
                    ToastUtil.show(context, "没有规则说明");
                }
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> list = new ArrayList<>();
                list.add(v);
                MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/CardExchangeActivity$2", "onClick",
                        "onClick(Landroid/view/View;)V");
                // An empty code is rejected with a dialog and no request is sent.
                if (StringUtil.isEmpty(cardCodeEdit.getText().toString())) {
                    new UserHintDialog(context, "兑换码为空", "请重新输入").show();
                } else {
                    sendExchange();
                }
            }
        });
    }

    private void sendExchange() {
        // A repeated tap during a running request only shows a toast and leaves that task
        // untouched.
        if (exchanging) {
            ToastUtil.show(context, "正在进行兑换，请稍后");
        } else {
            exchangeTask = new AsyncTask<String, Void, String>() {
                @Override
                protected void onPreExecute() {
                    // This runs on the UI thread before the background work, so the guard is in
                    // place before the request begins.
                    exchanging = true;
                    LoadingDialogHelper.showLoading(context, false);
                }

                @Override
                protected String doInBackground(String... params) {
                    return runExchange(params);
                }

                @Override
                protected void onPostExecute(String result) {
                    finishExchange(result);
                }

                @Override
                protected void onCancelled() {
                    // Replaces onPostExecute once the task is cancelled: it clears the flag,
                    // closes the dialog and asks TaskExecutor to stop the request.
                    exchanging = false;
                    LoadingDialogHelper.dismissLoading();
                    TaskExecutor.cancel();

                    Logger.debug("CardExchangeActivity", "sendToExchange cancelled");
                }

                private String runExchange(String... params) {
                    CardCodeExchangeRequest task = new CardCodeExchangeRequest(context);
                    // The code is read from the field when the background step runs, not when the
                    // button was tapped.
                    task.setParams(cardCodeEdit.getText().toString());

                    // Each run gets a new TaskResult, which TaskExecutor.execute fills and
                    // TaskExecutor.handleResult later reads.
                    taskResult = new TaskResult();

                    // This call blocks the background thread until the request returns its status
                    // string.
                    String taskRet = TaskExecutor.execute(context, task, taskResult);

                    // A cancel that arrived during the request turns the status into ERROR and
                    // drops taskResult; onPostExecute is skipped after a cancel anyway.
                    if (this.isCancelled()) {
                        TaskExecutor.cancel();
                        taskResult = null;
                        taskRet = "ERROR";
                    }

                    return taskRet;
                }

                private void finishExchange(String result) {
                    // The dialog is closed and the flag cleared before the result is handled, so a
                    // retry is possible as soon as feedback appears.
                    LoadingDialogHelper.dismissLoading();
                    exchanging = false;

                    // TaskExecutor.handleResult gets the status and taskResult; its callback
                    // forwards only the message node and ignores the data node.
                    TaskExecutor.handleResult(context, result, taskResult, new TaskExecutor.ResultCallback() {
                        @Override
                        public void dealDataAfterTaskFinished(JsonNode jdata, JsonNode jmessage) {
                            handleResult(jmessage);
                        }
                    });
                }
            };

            exchangeTask.execute();
        }
    }

    private void handleResult(JsonNode jresult) {
        // A null message node means nothing changes, so exchangeSuccess keeps its earlier value.
        if (jresult == null)
            return;

        // findPath also searches nested objects, so the first "code" field anywhere in the
        // message is used; a message without one counts as a failure.
        int retcode = jresult.findPath("code").asInt(-1);

        // Code 0 alone means success. Clearing the field makes a second tap fail the empty-code
        // check instead of sending the same code again.
        if (retcode == 0) {
            cardCodeEdit.setText("");
            exchangeSuccess = true;
            ToastUtil.show(context, "兑换成功");
        }
    }
}
