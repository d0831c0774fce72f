/*
 * Lets a newly registered user set a nickname, with the box prefilled by the formatted cellphone
 * from the launching intent. The screen closes at once if UserSession holds no token. Saving runs
 * UpdateNicknameRequest in an AsyncTask guarded by the saving flag, and handleSaveResult then
 * checks the reply's code: 0 shows a toast and finishes, and anything else shows a hint dialog.
 * Every finish reports RESULT_OK, including the one after the token check and the one from the top
 * bar's back button.
 */
package com.lanvezo.app.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.lanvezo.app.R;
import com.lanvezo.app.bean.TaskResult;
import com.lanvezo.app.dialog.LoadingDialogHelper;
import com.lanvezo.app.dialog.UserHintDialog;
import com.lanvezo.app.request.UpdateNicknameRequest;
import com.lanvezo.app.task.TaskExecutor;
import com.lanvezo.app.user.UserSession;
import com.lanvezo.app.util.StringUtil;
import com.lanvezo.app.util.ToastUtil;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

public class SetNickNameAndAvatarActivity extends BaseActivity {
	private Context context;
	private String cellphone = null;
	private EditText nicknameEdit;
	private RelativeLayout saveButton;

	private TaskResult taskResult;
	/**
	 * True from onPreExecute until the reply is handled or the task is cancelled; a save tap while
	 * it is true only shows a toast.
	 */
	private boolean saving = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setnicknameandavatar);
		context = this;
		cellphone = getIntent().getStringExtra("cellphone");
		// The cellphone is formatted only when present; the result prefills the nickname box in
		// bindListeners.
		if (!StringUtil.isEmpty(cellphone))
			cellphone = StringUtil.formatCellphone(cellphone);
		if (StringUtil.isEmpty(UserSession.getToken())) {
			ToastUtil.show(context, "用户token为空");
			finish();
			// Returning stops the rest of setup, since the activity is already closing.
			return;
		}

		findViews();
		bindListeners();
	}

	private void bindListeners() {

		nicknameEdit.setText(cellphone);

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<Object>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/SetNickNameAndAvatarActivity$1",
						"onClick", "onClick(Landroid/view/View;)V");
				if (!StringUtil.isEmpty(nicknameEdit.getText().toString()))
					saveNickname();
				else
					ToastUtil.show(context, "昵称不能为空");
			}
		});
	}

	/**
	 * 处理修改昵称结果
	 * 
	 * @param dataMap
	 */
	private void handleSaveResult(JsonNode dataMap) {
		// code starts at -1 so an unreadable reply counts as failure, while a null dataMap shows
		// nothing at all.
		int code = -1;
		String error = null;
		if (dataMap != null) {
			try {
				JsonNode code_node = dataMap.findValue("code");
				code = code_node.asInt();

				JsonNode error_node = dataMap.findValue("error");
				// asText returns "接口错误" when the error node is a JSON null. A missing code or
				// error key throws instead, which resets code to -1 with no message.
				error = error_node.asText("接口错误");

			} catch (Exception e) {
				e.printStackTrace();
				code = -1;
				error = null;
			}

			// Only code 0 counts as success.
			if (code != 0)
				new UserHintDialog(context, "保存信息失败", error).show();
			else {
				ToastUtil.show(context, "保存成功");
				SetNickNameAndAvatarActivity.this.finish();
			}
		}
	}

	private void findViews() {
		nicknameEdit = (EditText) findViewById(R.id.nickname_edit);
		saveButton = (RelativeLayout) findViewById(R.id.save_btn);
	}

	/**
	 * 设置昵称
	 */
	private void saveNickname() {

		if (saving) {
			ToastUtil.show(context, "正在请求服务器，请稍后");
		} else {
			new AsyncTask<String, Void, String>() {

				@Override
				protected void onPreExecute() {
					saving = true;
					LoadingDialogHelper.showLoading(context, false);
				}

				@Override
				protected String doInBackground(String... params) {
					UpdateNicknameRequest request = new UpdateNicknameRequest(context);
					// The nickname is trimmed before sending; the other two parameters are passed
					// as null.
					request.setParams(nicknameEdit.getText().toString().trim(), null, null);

					taskResult = new TaskResult();
					String result = TaskExecutor.execute(context, request, taskResult);

					// If the task was cancelled while the request ran, the result is replaced by
					// "ERROR" and taskResult is cleared.
					if (isCancelled()) {
						TaskExecutor.cancel();
						result = "ERROR";
						taskResult = null;
					}

					return result;
				}

				@Override
				protected void onCancelled() {
					// Clears the saving flag so another save can start after a cancel.
					saving = false;
					LoadingDialogHelper.dismissLoading();
					TaskExecutor.cancel();
					super.onCancelled();
				}

				@Override
				protected void onPostExecute(String result) {
					onSaveResult(result);
				}

				protected void onSaveResult(String result) {
					// saving is cleared and the dialog closed before the reply is parsed, so a
					// failed save can be retried.
					saving = false;
					LoadingDialogHelper.dismissLoading();
					TaskExecutor.handleResult(context, result, taskResult, new TaskExecutor.ResultCallback() {
						@Override
						public void dealDataAfterTaskFinished(JsonNode rootNode, JsonNode dataMap_node) {
							handleSaveResult(dataMap_node);
						}
					});
				}
			}.execute();
		}
	}

	// 结束页面时返回 (set before finish, which hands the result to the caller)
	@Override
	public void finish() {
		// This runs for every close of the screen, including the token check in onCreate and the
		// top bar button.
		this.setResult(RESULT_OK);
		super.finish();
	}

	@Override
	protected void prepareTopbar() {
		// The top bar's left button closes the screen through finish, so it too returns RESULT_OK.
		setTopbarLeftbtn(getResources().getDrawable(R.drawable.topbar_back), "注册成功", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<Object>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/SetNickNameAndAvatarActivity$3",
						"onClick", "onClick(Landroid/view/View;)V");
				SetNickNameAndAvatarActivity.this.finish();
			}
		});
	}
}
