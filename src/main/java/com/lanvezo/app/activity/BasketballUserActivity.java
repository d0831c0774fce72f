/*
 * Collects a user id and password, sends them in one background request through TaskExecutor, and
 * closes with RESULT_OK when the reply's code is 0. The ok button checks that both fields are
 * non-empty and then calls startMigration, which builds an AsyncTask. The migrating flag blocks a
 * second request while one is running, and the taskResult field carries each run's holder from the
 * background step to TaskExecutor.handleResult on the main thread. The back button and a
 * successful reply both leave through finishWithResult, which reports the migrated flag to the
 * caller. Destroying the screen cancels a running task.
 */
package com.lanvezo.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvezo.app.R;
import com.lanvezo.app.bean.TaskResult;
import com.lanvezo.app.dialog.LoadingDialogHelper;
import com.lanvezo.app.dialog.UserHintDialog;
import com.lanvezo.app.request.UserMigrationRequest;
import com.lanvezo.app.task.TaskExecutor;
import com.lanvezo.app.util.Logger;
import com.lanvezo.app.util.StringUtil;
import com.lanvezo.app.util.ToastUtil;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

public class BasketballUserActivity extends BaseActivity {
	private Context context;
	
	private TextView introTxt;
	private EditText userIdEdit;
	private EditText pwdEdit;
	private Button showPwdButton;
	private RelativeLayout okButton;
	
	private boolean pwdVisible = false;
	private boolean migrated = false; // 用于记录是否引起了用户信息的变更，通过onActivityResult返回到前任Activity
	
	/**
	 * Held so onDestroy can cancel the running request; it is replaced each time startMigration
	 * builds a new task.
	 */
	private AsyncTask<String, Void, String> migrationTask = null;
	private boolean migrating = false;
	private TaskResult taskResult = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_basketballuser);
		
		context = this;
		
		bindViews();
		setupListeners();
	}
	
	@Override
	public void onDestroy() {
		// After cancel(true), onPostExecute does not run, so a closed screen never reaches
		// handleMigrationResult or its toast; onCancelled runs instead and dismisses the loading
		// dialog.
		if (migrationTask != null && migrationTask.isCancelled() == false)
			migrationTask.cancel(true);
		
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		// Set on every resume so the soft keyboard stays hidden when the user comes back to the
		// screen, not only on first entry.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		super.onResume();
	}
	
	@Override
	protected void prepareTopbar() {
		setTopbarLeftbtn(getResources().getDrawable(R.drawable.topbar_back), "用户权益转移", new OnClickListener() {
            @Override
            public void onClick(View v) {
            	List<Object> list = new ArrayList<>();
            	list.add(v);
            	// Reports the click to MobileDispatcher with the view and a class/method
            	// descriptor before doing the listener's own work; every listener in this class
            	// does the same with its own descriptor.
            	MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/BasketballUserActivity$5", "onClick",
            			"onClick(Landroid/view/View;)V");
            	// Back goes through finishWithResult, so a completed migration is still reported
            	// to the caller as RESULT_OK.
            	finishWithResult();
            }
        });
	}

	/**
	 * bind views
	 */
	private void bindViews() {
		introTxt = (TextView) findViewById(R.id.intro_txt);
		userIdEdit = (EditText) findViewById(R.id.basketball_userid_edit);
		pwdEdit = (EditText) findViewById(R.id.basketball_pwd_edit);
		showPwdButton = (Button) findViewById(R.id.showpwd_btn);
		okButton = (RelativeLayout) findViewById(R.id.ok_btn);
	}
	
	/**
	 * setup view listeners
	 */
	private void setupListeners() {
		// setFlags replaces the paint's flags with the underline flag alone, so the intro text is
		// drawn like a link.
		introTxt.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		introTxt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/BasketballUserActivity$1", "onClick",
						"onClick(Landroid/view/View;)V");
				Intent intent = new Intent(BasketballUserActivity.this, WebPageActivity.class);
				intent.putExtra("EXTRA_TITLE", "用户迁移规则");
				intent.putExtra("EXTRA_URL", "https://docs.example/user-migration-rules");
				startActivity(intent);
			}
		});
		
		// Applies the starting state, hidden, so the field's input type matches pwdVisible before
		// any toggle.
		setPasswordVisible(pwdVisible);
		
		showPwdButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/BasketballUserActivity$2", "onClick",
						"onClick(Landroid/view/View;)V");
				if (pwdVisible)
					setPasswordVisible(false);
				else
					setPasswordVisible(true);
			}
		});
		
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/BasketballUserActivity$3", "onClick",
						"onClick(Landroid/view/View;)V");
				// The user id is checked first, so if both fields are empty only the user-name
				// hint appears.
				if (StringUtil.isEmpty(userIdEdit.getText().toString())) {
					new UserHintDialog(context, "用户名为空", "请重新输入").show();;
				}
				else if (StringUtil.isEmpty(pwdEdit.getText().toString())) {
					new UserHintDialog(context, "密码为空", "请重新输入").show();;
				}
				else {
					startMigration();
				}
			}
		});
	}
	
	/**
	 * 设置登录密码是否可见
	 */
	private void setPasswordVisible(boolean visible) {
		if (visible) {
			pwdVisible = true;
			showPwdButton.setSelected(true);
			pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT);
			// Changing the input type can move the cursor, so it is put back at the end of the
			// text; with 6 characters it lands at position 6.
			pwdEdit.setSelection(pwdEdit.getText().length());
		}
		else {
			pwdVisible = false;
			showPwdButton.setSelected(false);
			pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			pwdEdit.setSelection(pwdEdit.getText().length());
		}
	}
	
	/**
	 * 启动用户信息转移，根据用户名和密码进行转移
	 */
	private void startMigration() {
		// The flag is set in onPreExecute, which execute runs on the calling thread before it
		// returns, so a second tap during a request sees it and only gets a toast.
		if (migrating) {
			String hintMsg = "正在进行用户转移，请稍后";
			ToastUtil.show(context, hintMsg);
			
			return;
		}
		
		migrationTask = new AsyncTask<String, Void, String>() {
			@Override
			protected void onCancelled() {
				// Runs instead of onPostExecute when the task is cancelled, so it must clear the
				// flag and the loading dialog itself, and it also calls TaskExecutor.cancel.
				migrating = false;
				LoadingDialogHelper.dismissLoading();
				
				TaskExecutor.cancel();
				
				Logger.debug(BasketballUserActivity.class.getSimpleName(), "sendToMigration cancelled");
			}

			@Override
			protected void onPreExecute() {
				migrating = true;
				LoadingDialogHelper.showLoading(context, false);
			}

			@Override
			protected String doInBackground(String... paras) {
				return doMigration(paras);
			}
			protected String doMigration(String... params) {
				UserMigrationRequest gPPTReq = new UserMigrationRequest(context);
				
				String userid = userIdEdit.getText().toString();
				String pwd = pwdEdit.getText().toString();
				gPPTReq.setParams(userid, pwd);
				
				// A fresh result holder for each run. It is passed to handleResult afterwards, or
				// nulled when the task was cancelled.
				taskResult = new TaskResult();
				
				// Blocks this background thread until the request returns; the returned string and
				// the filled taskResult are later passed together to handleResult.
				String result = TaskExecutor.execute(context, gPPTReq, taskResult);
				
				if (isCancelled()) {
					TaskExecutor.cancel();
					
					taskResult = null;
					result = "ERROR";
				}
				
				return result;
			}

			@Override
			protected void onPostExecute(String gppt_result) {
				onMigrationDone(gppt_result);
			}
			protected void onMigrationDone(String gppt_result) {
				// The busy flag is cleared before the reply is handled, so a failed attempt can be
				// retried at once.
				migrating = false;
				LoadingDialogHelper.dismissLoading();
				
				// handleResult calls back with the parsed trees, and only the data part is passed
				// on to handleMigrationResult.
				TaskExecutor.handleResult(context, gppt_result, taskResult, new TaskExecutor.ResultCallback() {
					@Override
					public void dealDataAfterTaskFinished(final JsonNode allDataTree, final JsonNode dataTree) {
						handleMigrationResult(dataTree);
					}
				});
			}
		};
		migrationTask.execute();
	}
	
	/**
	 * 处理用户信息转移返回结果
	 */
	private void handleMigrationResult(JsonNode dataTree) {
		if (dataTree != null) {
			// findValue searches the whole tree for the first field named code, at any depth; any
			// code other than 0 leaves the screen open with no message from this method.
			int code = dataTree.findValue("code").asInt();
			if (code == 0) {
				migrated = true;
				ToastUtil.show(context, "用户转移成功");
				finishWithResult();
			}
		}
	}
	
	private void finishWithResult() {
		// Without a migration the caller gets the default result, RESULT_CANCELED, so it can tell
		// that nothing changed.
		if (!migrated)
			finish();
		else {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
}
