/*
 * Shows the app version and description and lets the user run an update check on a background
 * AsyncTask. A click calls checkUpdate. If a check is already running, it only reports that.
 * Otherwise it starts a task that runs an UpgradeRequest through TaskExecutor and, on success,
 * passes the returned detail JSON to UpgradeManager. The checking flag is set in onPreExecute and
 * cleared when the task finishes or is cancelled; it blocks a second task and lets onResume bring
 * back the loading dialog that onPause dismissed. onDestroy cancels a running task.
 */
package com.lanvezo.app.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanvezo.app.R;
import com.lanvezo.app.bean.TaskResult;
import com.lanvezo.app.dialog.LoadingDialogHelper;
import com.lanvezo.app.request.UpgradeRequest;
import com.lanvezo.app.task.TaskExecutor;
import com.lanvezo.app.upgrade.UpgradeManager;
import com.lanvezo.app.util.ToastUtil;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

public class AboutActivity extends BaseActivity{
    private final String TAG = "AboutActivity";
    
    /**
     * Written by the background thread in runCheck and read on the UI thread in onTaskFinished, so
     * it belongs to the one running task; it is set to null when that task was cancelled.
     */
    private TaskResult taskResult;
    private Button checkUpdateButton;
    private Context context;
    
    /**
     * Changed only in onPreExecute, onTaskCancelled and onTaskFinished, which AsyncTask runs on
     * the UI thread.
     */
    private boolean checking = false;
    private AsyncTask<String, Void, String> updateTask = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        context = this;
        TextView version = (TextView)findViewById(R.id.version);
        TextView rightsTxt = (TextView)findViewById(R.id.rightsTxt);
        checkUpdateButton = (Button)findViewById(R.id.btnCheckUpdate);
        rightsTxt.setText(getResources().getString(R.string.str_about_describe));
        version.setText("版本: " + UpgradeManager.getVersion());
        checkUpdateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                List<Object> list = new ArrayList<>();
                list.add(v);
                // Reports the click and its view to MobileDispatcher before the check starts.
                MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/AboutActivity$1", "onClick",
                        "onClick(Landroid/view/View;)V");
                checkUpdate();
            }
        });
    }

    @Override
    protected void prepareTopbar(){
        setTopbarLeftbtn( R.drawable.topbar_back, R.string.about, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<Object> list = new ArrayList<>();
                list.add(view);
                MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/AboutActivity$3", "onClick",
                        "onClick(Landroid/view/View;)V");
                finish();
            }
        });
    }

    /**
     * While a check is running, a new click starts nothing and only shows the loading dialog again
     * with a toast, so at most one update task runs at a time from this activity.
     */
    private void checkUpdate(){
        if(checking){
            LoadingDialogHelper.showLoading(context);
            ToastUtil.show(context, "正在检查更新");
        }else{
            updateTask = new AsyncTask<String, Void, String>(){
                private String runCheck(String...results) {
                    UpgradeRequest request = new UpgradeRequest(context);
                    taskResult = new TaskResult();
                    // Blocks the background thread until the request returns; the result string
                    // and the filled taskResult are later handed to TaskExecutor.handleResult.
                    String res = TaskExecutor.execute(context, request, taskResult);
                    // After cancel(true) from onDestroy the request may still return; the result
                    // is then forced to "ERROR" and taskResult is dropped, and AsyncTask calls
                    // onCancelled instead of onPostExecute.
                    if (isCancelled()) {
                        TaskExecutor.cancel();
                        taskResult = null;
                        res = "ERROR";
                    }
                    return res;
                }
                
                protected void onTaskCancelled(String res) {
                    checking = false;
                    LoadingDialogHelper.dismissLoading();
                    TaskExecutor.cancel();
                    super.onCancelled(res);
                }
                
                protected void onTaskFinished(String res) {
                    checking = false;
                    LoadingDialogHelper.dismissLoading();
                    // The callback receives JSON from TaskExecutor.handleResult; only its detail
                    // part is passed on to UpgradeManager.handleUpgrade.
                    TaskExecutor.handleResult(context, res, taskResult,
                            new TaskExecutor.ResultCallback() {
                                @Override
                                public void dealDataAfterTaskFinished(JsonNode jsonData, 
                                        JsonNode detailJson) {
                                    UpgradeManager.handleUpgrade(context, detailJson);
                                }
                            });
                    super.onPostExecute(res);
                }
                protected void onPreExecute() {
                    // Set on the UI thread before the work starts, so any click from now until
                    // completion takes the checking branch.
                    checking = true;
                    LoadingDialogHelper.showLoading(context);
                    super.onPreExecute();
                }
                @Override
                protected String doInBackground(String... params) {
                    return runCheck(params);
                }
                @Override
                protected void onCancelled(String result) {
                    onTaskCancelled(result);
                }
                @Override
                protected void onPostExecute(String result) {
                    onTaskFinished(result);
                }
                
            };
            String upgradeURL = "https://api.example/upgrade/check";
            updateTask.execute(upgradeURL);
        }
    }
    
    @Override
    public void onDestroy() {
        // cancel(true) may interrupt the background thread; the cancelled task then clears
        // checking and dismisses the dialog in onTaskCancelled.
        if(updateTask != null && !updateTask.isCancelled()){
            updateTask.cancel(true);
        }
        super.onDestroy();
    }
    
    @Override
    public void onPause(){
        super.onPause();
        // The dialog is not kept across a pause; onResume shows it again if the check is still
        // running.
        LoadingDialogHelper.dismissLoading();
    }
    
    @Override
    public void onResume(){
        super.onResume();
        if(checking){
            LoadingDialogHelper.showLoading(context, true);
        }
    }
}
