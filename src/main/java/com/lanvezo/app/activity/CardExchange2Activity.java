/*
 * Lets the user redeem a card by entering its number and password, which are sent as a
 * CardPwdExchangeRequest on a background AsyncTask. Tapping the confirm button checks that neither
 * field is empty, then sendExchange starts the task unless one is already running, which the
 * exchanging flag tracks. The background step runs the request through TaskExecutor into the
 * shared taskResult. The UI-thread step passes the outcome to TaskExecutor.handleResult, whose
 * callback hands the message node to handleResult. A zero code sets exchangeSuccess, which
 * finishWithResult later turns into RESULT_OK for the calling screen.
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
import com.lanvezo.app.request.CardPwdExchangeRequest;
import com.lanvezo.app.task.TaskExecutor;
import com.lanvezo.app.util.Logger;
import com.lanvezo.app.util.StringUtil;
import com.lanvezo.app.util.ToastUtil;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

public class CardExchange2Activity extends BaseActivity {
    private Context context;

    private TextView introText;
    private EditText cardCodeEdit;
    private EditText cardPwdEdit;
    private RelativeLayout okButton;

    /**
     * Only handleResult sets this, on a zero code, and nothing clears it, so after one successful
     * redemption the screen reports RESULT_OK even if later attempts fail.
     */
    private boolean exchangeSuccess = false;
    /**
     * Comes from the EXCHANGE_INTRO_URL extra and may be null, in which case tapping the intro
     * text shows a toast instead of opening a page.
     */
    private String introUrl = null;

    /**
     * Holds the most recent task started by sendExchange so that onDestroy can cancel it.
     */
    private AsyncTask<String, Void, String> exchangeTask = null;
    /**
     * True from onPreExecute until finishExchange or onCancelled runs, so a second tap cannot
     * start a parallel request.
     */
    private boolean exchanging = false;
    /**
     * runExchange writes this on the background thread and finishExchange reads it on the UI
     * thread; it becomes null if the task is cancelled during the request.
     */
    private TaskResult taskResult = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cardexchange2);
        context = CardExchange2Activity.this;

        Intent intent = getIntent();
        introUrl = intent.getStringExtra("EXCHANGE_INTRO_URL");

        bindViews();
        bindListeners();
    }

    @Override
    public void onResume() {
        // Keeps the soft keyboard hidden when the screen returns to the front, so it doesn't open
        // just because an edit field takes focus; the mode is set before super.onResume runs.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // cancel(true) may interrupt the background thread, and AsyncTask then calls onCancelled
        // instead of onPostExecute, so the loading dialog is closed there rather than in
        // finishExchange.
        if (exchangeTask != null && !exchangeTask.isCancelled()) {
            exchangeTask.cancel(true);
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key event is reported as consumed, and only Back does anything; it goes through
        // finishWithResult so the caller still learns whether an exchange succeeded.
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
                        // Each click handler here first passes the clicked view and a method
                        // descriptor to MobileDispatcher.monitorListener, then does its own work.
                        MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/CardExchange2Activity$4",
                                "onClick", "onClick(Landroid/view/View;)V");
                        finishWithResult();
                    }
                });
    }

    private void finishWithResult() {
        // Without setResult the caller gets Android's default RESULT_CANCELED, so only a
        // successful exchange produces RESULT_OK.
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
        cardPwdEdit = (EditText) findViewById(R.id.card_pwd_edit);
        okButton = (RelativeLayout) findViewById(R.id.ok_btn);
    }

    private void bindListeners() {
        // Draws the intro text underlined so that it reads as a tappable link to the rules page.
        introText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        introText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> list = new ArrayList<>();
                list.add(v);
                MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/CardExchange2Activity$1", "onClick",
                        "onClick(Landroid/view/View;)V");
                if (!StringUtil.isEmpty(introUrl)) {
                    Intent intent = new Intent(CardExchange2Activity.this, WebPageActivity.class);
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
                MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/CardExchange2Activity$2", "onClick",
                        "onClick(Landroid/view/View;)V");
                // The card number is checked before the password, so with both fields blank only
                // the card-number dialog appears.
                if (StringUtil.isEmpty(cardCodeEdit.getText().toString())) {
                    new UserHintDialog(context, "卡号为空", "请重新输入").show();
                } else if (StringUtil.isEmpty(cardPwdEdit.getText().toString())) {
                    new UserHintDialog(context, "密码为空", "请重新输入").show();
                } else {
                    sendExchange();
                }
            }
        });
    }

    private void sendExchange() {
        // A tap while a request is still running only shows a toast; the running task is neither
        // restarted nor cancelled.
        if (exchanging) {
            ToastUtil.show(context, "正在兑换，请稍后");
        } else {
            exchangeTask = new AsyncTask<String, Void, String>() {
                @Override
                protected void onPreExecute() {
                    // onPreExecute runs on the UI thread before doInBackground, so the flag is
                    // already set when the request starts.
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
                    // Runs on the UI thread in place of onPostExecute after a cancel, so it resets
                    // the flag, closes the dialog and tells TaskExecutor to stop its request.
                    exchanging = false;
                    LoadingDialogHelper.dismissLoading();
                    TaskExecutor.cancel();

                    Logger.debug("CardExchange2Activity", "sendToExchange cancelled");
                }

                private String runExchange(String... params) {
                    CardPwdExchangeRequest task = new CardPwdExchangeRequest(context);
                    // setParams gets the password first and the card number second, the reverse of
                    // the order of the fields on screen.
                    task.setParams(cardPwdEdit.getText().toString(), cardCodeEdit.getText().toString());

                    // A new TaskResult is made for each run; TaskExecutor.execute fills it and
                    // TaskExecutor.handleResult reads it later.
                    taskResult = new TaskResult();

                    // Blocks this background thread until the request finishes and returns its
                    // status string.
                    String taskRet = TaskExecutor.execute(context, task, taskResult);

                    // If onDestroy cancelled the task while the request was running, the status is
                    // forced to ERROR and taskResult is dropped; AsyncTask then skips
                    // onPostExecute in any case.
                    if (this.isCancelled()) {
                        TaskExecutor.cancel();
                        taskResult = null;
                        taskRet = "ERROR";
                    }

                    return taskRet;
                }

                private void finishExchange(String result) {
                    // The flag is cleared before the result is handled, so the user can retry as
                    // soon as the outcome is shown.
                    exchanging = false;

                    LoadingDialogHelper.dismissLoading();
                    // The status string and taskResult go to TaskExecutor.handleResult; its
                    // callback passes on only the message node and ignores the data node.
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
        // With no message node there is nothing to act on, so exchangeSuccess keeps its previous
        // value.
        if (jresult == null)
            return;

        // findPath also searches nested objects, so the first "code" field anywhere in the
        // message is used; a message without one counts as a failure.
        int retcode = jresult.findPath("code").asInt(-1);

        // Only code 0 counts as success. Emptying both fields means a second tap fails the
        // empty-field check instead of resending the same card; other codes change nothing here.
        if (retcode == 0) {
            exchangeSuccess = true;

            ToastUtil.show(context, "兑换成功");

            cardCodeEdit.setText("");
            cardPwdEdit.setText("");
        }
    }
}
