/*
 * Lets a signed-in user bind a phone number to the account. One control starts an SMS code request
 * on a separate thread and a 180-second countdown. Another checks the phone, password and code,
 * then sends them in a background bind request. A reply with code 0 finishes the screen with
 * RESULT_OK and the trimmed phone number in the BINDED_MOBILE extra. The handler field serves both
 * the code thread and the countdown runnable, and onDestroy clears it, cancels the bind task and
 * stops the thread. If the session has no token, the screen closes at once.
 */
package com.lanvezo.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.lanvezo.app.request.BindMobileRequest;
import com.lanvezo.app.task.TaskExecutor;
import com.lanvezo.app.user.UserSession;
import com.lanvezo.app.account.SmsCodeThread;
import com.lanvezo.app.util.StringUtil;
import com.lanvezo.app.util.ToastUtil;
import com.lanvezo.player.WeakActivityHandler;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Binding a phone to an account.
 */
public class BindMobileActivity extends BaseActivity {
	/**
	 * Also read through its owner by the static MessageHandler below when it shows toasts and
	 * dialogs.
	 */
	private Context context;
	
	private TextView serverTxt;
	private TextView sendCodeTxt;
	private EditText phoneEdit;
	private EditText pwdEdit;
	private EditText verifyCodeEdit;
	private Button showPwdButton;
	private TextView feeTxt;
	private RelativeLayout bindButton;
	private TextView showTimeTxt;	// for showing time of counting down
	
	private boolean pwdVisible = false;
	/**
	 * Thread that requests the SMS code; kept so onDestroy can cancel and interrupt it if it is
	 * still alive.
	 */
	private SmsCodeThread verifyCodeSender = null;
	private int countdown = 0; // 计数（秒）
	/**
	 * Set only after a successful bind; this is the value returned to the caller.
	 */
	private String phone = null;
	
	/**
	 * One handler serves the code thread, which is given it in sendVerifyCode, and the countdown
	 * ticks; MessageHandler reaches the activity through getOwner, which can return null.
	 */
	private final Handler handler = new MessageHandler(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bindmobile);

		context = this;
		
		// Without a token the screen closes before any view is bound; onDestroy still runs, but it
		// only touches the handler and fields that are null-checked.
		if (StringUtil.isEmpty(UserSession.getToken())) {
			ToastUtil.show(context, "用户token为空");
			finish();
			return;
		}
		
		bindViews();
		setupListeners();
	}
	
	@Override
	public void onDestroy() {
		// Drops pending countdown ticks and undelivered messages, so none of them touch views
		// after the screen is destroyed.
		handler.removeCallbacksAndMessages(null);
		
		if (bindTask != null && bindTask.isCancelled() == false)
			bindTask.cancel(true);
		
		if (verifyCodeSender != null && verifyCodeSender.isAlive()) {
			verifyCodeSender.cancel();
			// cancel is SmsCodeThread's own stop call; interrupt is the standard Thread way to
			// wake it from a blocking wait or sleep.
			verifyCodeSender.interrupt();
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		super.onResume();
	}
	
	@Override
	protected void prepareTopbar() {
		setTopbarLeftbtn(getResources().getDrawable(R.drawable.topbar_back), "绑定手机", new OnClickListener() {
            @Override
            public void onClick(View v) {
            	List<Object> list = new ArrayList<>();
            	list.add(v);
            	MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/BindMobileActivity$8", "onClick",
            			"onClick(Landroid/view/View;)V");
            	finish();
            }
        });
	}
	
	/**
	 * bind views
	 */
	private void bindViews() {
		serverTxt = (TextView) findViewById(R.id.serverTxt);
		sendCodeTxt = (TextView) findViewById(R.id.sendVerifyCodeTxt);
		phoneEdit = (EditText) findViewById(R.id.phone_edit);
		pwdEdit = (EditText) findViewById(R.id.pwd_edit);
		verifyCodeEdit = (EditText) findViewById(R.id.verifycode_edit);
		showPwdButton = (Button) findViewById(R.id.showpwd_btn);
		feeTxt = (TextView) findViewById(R.id.feeTxt);
		bindButton = (RelativeLayout) findViewById(R.id.bind_btn);
		
		showTimeTxt = (TextView) findViewById(R.id.showTimeTxt);
	}
	
	/**
	 * setup view listeners
	 */
	private void setupListeners() {
		// onResume also sets this; setting it here covers the time before the first resume.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// The countdown label stays hidden until a code has been sent.
		showTimeTxt.setVisibility(View.GONE);
		
		sendCodeTxt.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		sendCodeTxt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/BindMobileActivity$3", "onClick",
						"onClick(Landroid/view/View;)V");
				String phone = phoneEdit.getText().toString();
				// Only a number that passes isValidPhone starts a send; otherwise the link stays
				// enabled and only the hint dialog appears.
				if (StringUtil.isValidPhone(phone)) {
					sendVerifyCode();
				}
				else {
					new UserHintDialog(context, "手机号不合法", "请重新输入").show();
				}
			}
		});
		
		serverTxt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/BindMobileActivity$4", "onClick",
						"onClick(Landroid/view/View;)V");
				Intent intent = new Intent(BindMobileActivity.this, WebPageActivity.class);
				intent.putExtra("EXTRA_TITLE", "用户协议");
				intent.putExtra("EXTRA_URL", "https://api.example/template/ServicesAgreement.html");
				startActivity(intent);
			}
		});
		
		feeTxt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/BindMobileActivity$5", "onClick",
						"onClick(Landroid/view/View;)V");
				Intent intent = new Intent(BindMobileActivity.this, WebPageActivity.class);
				intent.putExtra("EXTRA_TITLE", "收费协议");
				intent.putExtra("EXTRA_URL", "https://api.example/template/PaidService.html");
				startActivity(intent);
			}
		});
		
		setPasswordVisible(pwdVisible);
		
		showPwdButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/BindMobileActivity$6", "onClick",
						"onClick(Landroid/view/View;)V");
				if (pwdVisible)
					setPasswordVisible(false);
				else
					setPasswordVisible(true);
			}
		});
		
		bindButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/BindMobileActivity$7", "onClick",
						"onClick(Landroid/view/View;)V");
				// 手机号码
				if (StringUtil.isValidPhone(phoneEdit.getText().toString()) == false) {
					// Checks run in order and stop at the first failure, so a tap shows at most
					// one dialog; the password must pass isValidPassword, not just be non-empty.
					new UserHintDialog(context, "手机号不合法", "请重新输入").show();
				}
				// 登录密码
				else if (StringUtil.isValidPassword(pwdEdit.getText().toString()) == false) {
					new UserHintDialog(context, "密码不符合规则", "请重新设置").show();
				}
				// 验证码
				else if (StringUtil.isEmpty(verifyCodeEdit.getText().toString())) {
					new UserHintDialog(context, "验证码不能为空", "请填写验证码").show();
				}
				else {
					bindMobile();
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
	 * 发送手机验证码
	 */
	private void sendVerifyCode() {
		// A new thread is made for each send; the link stays disabled until the countdown ends, so
		// this screen cannot start two sends in overlapping windows.
		verifyCodeSender = new SmsCodeThread(context, handler);
		String mobileNum = phoneEdit.getText().toString();
		verifyCodeSender.setParams(mobileNum, "1");
		verifyCodeSender.start();
		
		// Trace: the label shows (180s) at once, then ticks show 179 down to 1 once a second, and
		// the tick after 1 restores the link, about 180 seconds after the send.
		countdown = 180; // 3分钟
		sendCodeTxt.setEnabled(false);
		sendCodeTxt.setText("重新发送");
		showTimeTxt.setVisibility(View.VISIBLE);
		showTimeTxt.setText("(" + countdown + "s)");
		// The first tick comes one second later; countdownRunnable then reposts itself each second
		// until it stops.
		handler.postDelayed(countdownRunnable, 1000);
	}
	
	/**
	 * Bind task state: the task is held so onDestroy can cancel it, the flag blocks repeated taps,
	 * and the holder carries each run's result to handleResult.
	 */
	private AsyncTask<String, Void, String> bindTask = null;
	private boolean binding = false;
	private TaskResult taskResult = null;
	
	/**
	 * 将手机号绑定到当前账户下
	 */
	private void bindMobile() {
		// binding is set in onPreExecute, which execute runs before it returns, so taps during a
		// request only get this toast.
		if (binding) {
			String hintMsg = "正在请求绑定，请稍后";
			ToastUtil.show(context, hintMsg);
			
			return;
		}
		
		bindTask = new AsyncTask<String, Void, String>() {
			@Override
			protected void onCancelled() {
				// Runs instead of onPostExecute after cancel(true), so the flag and the loading
				// dialog must be reset here.
				binding = false;
				LoadingDialogHelper.dismissLoading();
				TaskExecutor.cancel();
				
				super.onCancelled();
			}

			@Override
			protected void onPreExecute() {
				binding = true;
				LoadingDialogHelper.showLoading(context, false);
			}

			@Override
			protected String doInBackground(String... paras) {
				return doBind(paras);
			}
			protected String doBind(String... params) {
				BindMobileRequest bindMobileReq = new BindMobileRequest(context);
				
				String phoneStr = phoneEdit.getText().toString();
				String pwdStr = pwdEdit.getText().toString();
				String verifyCode = verifyCodeEdit.getText().toString();
				bindMobileReq.setParams(phoneStr, pwdStr, verifyCode);
				
				// A fresh result holder for each run. It is passed to handleResult afterwards, or
				// nulled when the task was cancelled.
				taskResult = new TaskResult();
				
				// Runs the request on this background thread and fills taskResult for the later
				// handleResult call.
				String result = TaskExecutor.execute(context, bindMobileReq, taskResult);
				
				if (isCancelled()) {
					TaskExecutor.cancel();
					
					taskResult = null;
					result = "ERROR";
				}
				
				return result;
			}

			@Override
			protected void onPostExecute(String bind_result) {
				onBindDone(bind_result);
			}
			protected void onBindDone(String bind_result) {
				// The flag is cleared before the reply is handled, so the user can retry after a
				// failed bind.
				binding = false;
				LoadingDialogHelper.dismissLoading();
				TaskExecutor.handleResult(context, bind_result, taskResult, new TaskExecutor.ResultCallback() {
					@Override
					public void dealDataAfterTaskFinished(final JsonNode allDataTree, final JsonNode dataTree) {
						handleBindResult(dataTree);
					}
				});
			}
		};
		bindTask.execute();
	}
	
	/**
	 * 处理绑定返回结果
	 */
	private void handleBindResult(JsonNode dataTree) {
		if (dataTree != null) {
			// Success is only a code of 0. Any other code, or none, keeps the screen open with the
			// entered values.
			int code = dataTree.findPath("code").asInt(-1);
			if (code == 0) {
				// Leading and trailing spaces are removed before the number is handed back to the
				// caller.
				phone = phoneEdit.getText().toString().trim();
				ToastUtil.show(context, "绑定成功");
				finishWithPhone();
			}
		}
	}
	
	private void finishWithPhone() {
		// The caller reads the bound number from the BINDED_MOBILE extra together with RESULT_OK.
		Intent intent = new Intent();
		intent.putExtra("BINDED_MOBILE", phone);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	private static class MessageHandler extends WeakActivityHandler<BindMobileActivity> {
		public MessageHandler(BindMobileActivity activity) {
			super(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			BindMobileActivity bindMobileInstance = getOwner();
			// If the activity is gone, getOwner returns null and the message is dropped without
			// touching any view.
			if (bindMobileInstance != null) {
				// what 1 shows a success toast and 2 shows a dialog with msg.obj as its text,
				// where String.valueOf turns a null obj into "null"; any other value is ignored.
				switch (msg.what) {
				case 1:
					ToastUtil.show(bindMobileInstance.context, "发送验证码成功");
					break;
					
				case 2:
					new UserHintDialog(bindMobileInstance.context, String.valueOf(msg.obj)).show();
					break;
				}
			}
		}
	}
	
	Runnable countdownRunnable = new Runnable() {
		@Override
		public void run() {
			// Each tick lowers the count by one and reposts; when it finds the count already at 1,
			// it takes the else branch instead.
			if (countdown > 1) {
				countdown--;
				showTimeTxt.setText("(" + countdown + "s)");

				handler.postDelayed(this, 1000);
			}
			else {
				// Re-enables sending and hides the timer; there is no repost here, so the
				// countdown loop ends.
				sendCodeTxt.setText("发送验证码");
				sendCodeTxt.setEnabled(true);
				showTimeTxt.setVisibility(View.GONE);
			}
		}
	};
}
