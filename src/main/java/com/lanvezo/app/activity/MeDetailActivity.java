/*
 * Shows and edits the signed-in user's profile. onCreate checks the session, then loadUserInfo
 * starts a UserInfoSyncThread that posts messages 10, 11 or 12 to MeDetailHandler. On 11 the
 * loaded UserInfo is stored and updateViews fills the views and attaches every click listener.
 * Saving goes through a confirm dialog and saveUserInfo's AsyncTask, and handleSaveResult copies
 * the views back into userInfo and sets infoSaved. Back presses go through checkChangesAndExit,
 * which offers to save unsaved edits, and exitWithResult reports through IS_EDIT_USERINFO whether
 * any save succeeded.
 */
package com.lanvezo.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvezo.app.R;
import com.lanvezo.app.bean.TaskResult;
import com.lanvezo.app.bean.UserInfo;
import com.lanvezo.app.dialog.LoadingDialogHelper;
import com.lanvezo.app.dialog.SexDialog;
import com.lanvezo.app.dialog.SexDialog.SexSelectListener;
import com.lanvezo.app.dialog.UserHintDialog;
import com.lanvezo.app.dialog.UserInfoSaveDialog;
import com.lanvezo.app.image.RoundImageView;
import com.lanvezo.app.request.UpdateNicknameRequest;
import com.lanvezo.app.task.TaskExecutor;
import com.lanvezo.app.task.TaskExecutor.ResultCallback;
import com.lanvezo.app.user.UserInfoSyncThread;
import com.lanvezo.app.user.UserSession;
import com.lanvezo.app.util.ActivityRouter;
import com.lanvezo.app.util.Logger;
import com.lanvezo.app.util.StringUtil;
import com.lanvezo.app.util.ToastUtil;
import com.lanvezo.player.WeakActivityHandler;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import net.simonvt.datepicker.DatePickDialog;
import net.simonvt.datepicker.DatePickDialog.IgetDate;

public class MeDetailActivity extends BaseActivity {
	
	private final String TAG = "MeDetailActivity";

	/**
	 * These request codes tell onActivityResult which child screen is answering, so they must stay
	 * distinct.
	 */
	private final int REQUEST_CODE_ChangePwdActivity = 1;
	private final int REQUEST_CODE_VipActivity = 2;
	private final int REQUEST_CODE_BindMobileActivity = 3;
	private final int REQUEST_CODE_BasketballUserActivity = 4;
	
	/**
	 * Static so the static MeDetailHandler can show toasts and the loading dialog. It is assigned
	 * in onCreate before anything uses it.
	 */
	private static Context context;
	private RelativeLayout saveButton, changePwdLayout, vipLayout, basketballLayout;
	private TextView sexView, birthdayView;
	private RoundImageView avatarView;
	private EditText nicknameEdit;
	private TextView mobileView;
	private ImageView mobileStatusView, mobileBindView;
	/**
	 * Static, so it is shared by every instance. Messages 10 to 12 set and clear it, and onDestroy
	 * resets it. While it is true, loadUserInfo starts no second thread.
	 */
	private static boolean loadingUserInfo = false;
	/**
	 * Only a successful save sets this, and exitWithResult reads it.
	 */
	private boolean infoSaved = false;
	/**
	 * Stays null until message 11 arrives. isInfoChanged and onActivityResult both test for null.
	 */
	private UserInfo userInfo = null;
	private UserInfoSyncThread loadThread;

	/**
	 * The handler refers to this activity only through WeakActivityHandler, so a pending message
	 * does not keep the screen alive.
	 */
	private final Handler handler = new MeDetailHandler(this);
	/**
	 * Holds the month of the last picked birthday, already shifted to the 1-based value written
	 * into the date text.
	 */
	private int month;
	private static class MeDetailHandler extends WeakActivityHandler<MeDetailActivity> {
		public MeDetailHandler(MeDetailActivity activity) {
			super(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// If the owner is gone, the message is dropped.
			MeDetailActivity activity = getOwner();
			if (activity != null) {
				switch (msg.what) {
				case 10: // request started
					loadingUserInfo = true;
					ToastUtil.show(context,
							"开始获取用户信息");
					LoadingDialogHelper.showLoading(
							context, false);
					break;
				case 11: // user info loaded
					loadingUserInfo = false;
					ToastUtil.show(
							context, "获取用户信息成功");
					// msg.obj must be the loaded UserInfo, because updateViews dereferences it
					// straight away.
					activity.userInfo = (UserInfo) msg.obj;
					activity.updateViews();
					LoadingDialogHelper.dismissLoading();
					break;
				case 12: // loading failed
					loadingUserInfo = false;
					Logger.debug(String.valueOf(msg.obj));
					ToastUtil.show(
							context, "获取用户信息失败");
					LoadingDialogHelper.dismissLoading();
					// Without user info there is nothing to edit, so the screen closes.
					activity.finish();
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * If "code" is missing, resultCode stays -1 and the save counts as a failure. On
	 * success userInfo is copied from the views, so isInfoChanged() reports no change afterwards.
	 * infoSaved makes exitWithResult() report the edit.
	 */
	private void handleSaveResult(JsonNode result) {
		if (result != null) {
			int resultCode = -1;
			try {
				// findValue returns the first "code" field anywhere in the tree. If there is none
				// it returns null, asInt then throws, and the catch leaves -1.
				resultCode = result.findValue("code").asInt();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (resultCode == 0) {
				ToastUtil.show(context, "保存成功");
				userInfo.setBirthday(birthdayView.getText().toString().trim());
				userInfo.setNickname(nicknameEdit.getText().toString().trim());
				userInfo.setSex(
						ActivityRouter.toInt(sexView.getTag()));
				userInfo.setSexDesc(sexView.getText().toString());
				if (!infoSaved) {
					infoSaved = true;
				}
			}
		}
	}
	
	/**
	 * Needs a non-empty user id and token. The thread is kept so that onDestroy can cancel it.
	 */
	private void loadUserInfo() {
		if (!loadingUserInfo && !StringUtil.isEmpty(UserSession.getUserId())
				&& !StringUtil.isEmpty(UserSession.getToken())) {
			loadThread = new UserInfoSyncThread(context, handler);
			loadThread.start();
		}
	}
	
	/**
	 * Fills the views from userInfo and attaches every click listener. No listeners are set
	 * anywhere else, so taps do nothing until message 11 has arrived.
	 */
	private void updateViews() {
		// update avatar
		String avatar = userInfo.getAvatar();
		// An empty avatar leaves the image unchanged.
		if (!StringUtil.isEmpty(avatar)) {
			avatarView.setImageURI(Uri.parse(avatar));
		}

		// update others
		nicknameEdit.setText(userInfo.getNickname());
		sexView.setText(userInfo.getSexDesc());
		// The tag holds the numeric sex. saveUserInfo sends it as tag.toString(), and
		// handleSaveResult reads it back with ActivityRouter.toInt.
		sexView.setTag(userInfo.getSex());
		String birthday = userInfo.getBirthday();
		birthdayView.setText(birthday);
		String mobile = userInfo.getCellphone();
		// With no phone bound, only the bind icon is shown. onActivityResult toggles the same
		// three views the same way.
		if (StringUtil.isEmpty(mobile)) {
			mobileStatusView.setVisibility(View.GONE);
			mobileView.setVisibility(View.GONE);
			mobileBindView.setVisibility(View.VISIBLE);
		} else {
			mobileView.setText(mobile);
			mobileView.setVisibility(View.VISIBLE);
			mobileStatusView.setVisibility(View.VISIBLE);
			mobileBindView.setVisibility(View.GONE);
		}

		changePwdLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<>();
				list.add(v);
				// Each click handler first passes the clicked view to
				// MobileDispatcher.monitorListener with its class and method identifiers, then
				// does its own work.
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/MeDetailActivity$1", "onClick",
						"onClick(Landroid/view/View;)V");
				// Reads the current cellphone on every tap, so a number bound afterwards through
				// onActivityResult enables password change.
				if (!StringUtil.isEmpty(userInfo.getCellphone())) {
					Intent passwordIntent = new Intent(
							MeDetailActivity.this,
							ChangePwdActivity.class);
					MeDetailActivity.this.startActivityForResult(
							passwordIntent,
							REQUEST_CODE_ChangePwdActivity);
				} else {
					new UserHintDialog(context, "不能修改密码", "请先绑定手机")
							.show();
				}
			}
		});

		vipLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/MeDetailActivity$2", "onClick",
						"onClick(Landroid/view/View;)V");
				// The result of this screen is only logged in onActivityResult.
				Intent vipIntent = new Intent(MeDetailActivity.this,
						XinJiangActivity.class);
				MeDetailActivity.this.startActivityForResult(
						vipIntent, REQUEST_CODE_VipActivity);
			}
		});

		basketballLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/MeDetailActivity$3", "onClick",
						"onClick(Landroid/view/View;)V");
				Intent basketbalIntent = new Intent(
						MeDetailActivity.this,
						BasketballUserActivity.class);
				MeDetailActivity.this.startActivityForResult(
						basketbalIntent,
						REQUEST_CODE_BasketballUserActivity);
			}
		});

		mobileBindView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/MeDetailActivity$4", "onClick",
						"onClick(Landroid/view/View;)V");
				Intent intent = new Intent(MeDetailActivity.this,
						BindMobileActivity.class);
				MeDetailActivity.this.startActivityForResult(
						intent, REQUEST_CODE_BindMobileActivity);

			}
		});

		birthdayView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/MeDetailActivity$5", "onClick",
						"onClick(Landroid/view/View;)V");
				new DatePickDialog(MeDetailActivity.this, new IgetDate() {
					@Override
					public void getDate(int year, int month,
							int day) {
						// month + 1 turns the picker's month into the value written out. Nothing
						// is zero-padded, so month 4 and day 9 end in "-5-9".
						MeDetailActivity.this.month = month + 1;
						String datestr = year + "-"
								+ MeDetailActivity.this.month + "-"
								+ day;
						// A future date is rejected with a toast, and the birthday text stays as
						// it was.
						if (StringUtil.isNotAfterToday(datestr)) {
							birthdayView.setText(datestr);
						} else {
							ToastUtil.show(context, "生日不能晚于当天");
						}
					}
				}, "日期选择", "确定", "取消", birthdayView.getText().toString())
						.show();
			}
		});

		sexView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/MeDetailActivity$6", "onClick",
						"onClick(Landroid/view/View;)V");
				new SexDialog(context, new SexSelectListener() {
					@Override
					public void onSexSelected(int sex) {
						// Values 1 and 2 keep their own tag. Any other value shows the third label
						// with tag 0, so after a pick the tag is always 0, 1 or 2.
						switch (sex) {
						case 1:
							sexView.setText("男");
							sexView.setTag(sex);
							break;
						case 2:
							sexView.setText("女");
							sexView.setTag(sex);
							break;
						default:
							sexView.setText("保密");
							sexView.setTag(0);
							break;
						}
					}
				}).show();
			}
		});

		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/MeDetailActivity$7", "onClick",
						"onClick(Landroid/view/View;)V");
				// The emptiness check uses the untrimmed text, while saveUserInfo sends the
				// trimmed text.
				String nickname = nicknameEdit.getText().toString();
				if (StringUtil.isEmpty(nickname)) {
					ToastUtil.show(context, "昵称不能为空");
					return;
				}
				// Save dismisses the dialog and calls saveUserInfo. Cancel only dismisses it.
				final UserInfoSaveDialog dialog = new UserInfoSaveDialog(
						context);
				dialog.show();
				dialog.setSaveListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						List<Object> list = new ArrayList<>();
						list.add(v);
						MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/MeDetailActivity$7$1",
								"onClick", "onClick(Landroid/view/View;)V");
						dialog.dismiss();
						saveUserInfo();
					}
				});
				dialog.setCancelListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						List<Object> list = new ArrayList<>();
						list.add(v);
						MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/MeDetailActivity$7$2",
								"onClick", "onClick(Landroid/view/View;)V");
						dialog.dismiss();
					}
				});
			}
		});
	}
	
	/**
	 * Filled by TaskExecutor.execute on the background thread and read by handleResult in
	 * onPostExecute. Set to null on cancellation.
	 */
	private TaskResult taskResult = null;
	/**
	 * True from onPreExecute until onPostExecute or onCancelled, so a second save cannot start
	 * while one is running.
	 */
	private boolean saving = false;

	private void saveUserInfo() {
		if (saving) {
			ToastUtil.show(context, "正在请求服务器，请稍后");
			return;
		}
		new AsyncTask<String, String, String>() {
			protected void onPreExecute() {
				saving = true;
				LoadingDialogHelper.showLoading(context, false);
			};

			@Override
			protected String doInBackground(String... params) {
				// Sends the trimmed nickname, the trimmed birthday text and the sex tag as a
				// string.
				UpdateNicknameRequest request = new UpdateNicknameRequest(
						context);
				request.setParams(
						nicknameEdit.getText().toString().trim(), birthdayView
								.getText().toString().trim(), sexView.getTag()
								.toString());
				taskResult = new TaskResult();
				String json = TaskExecutor
						.execute(context, request, taskResult);
				// AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so
				// the "ERROR" value is only returned, never handled.
				if (this.isCancelled()) {
					TaskExecutor.cancel();
					taskResult = null;
					json = "ERROR";
				}
				return json;
			};

			@Override
			protected void onCancelled() {
				saving = false;
				LoadingDialogHelper.dismissLoading();
				TaskExecutor.cancel();
				super.onCancelled();
			}

			// handleResult parses the response and hands only the status node to handleSaveResult.
			protected void onPostExecute(String result) {
				saving = false;
				LoadingDialogHelper.dismissLoading();
				TaskExecutor.handleResult(context,
						result, taskResult, new ResultCallback() {
							@Override
							public void dealDataAfterTaskFinished(
									JsonNode contentNode,
									JsonNode statusNode) {
								handleSaveResult(statusNode);
							}
						});
			}
		}.execute();
	}
	
	/**
	 * Must run after setContentView and before updateViews, which uses every field bound here.
	 */
	private void initViews() {
		avatarView = (RoundImageView) findViewById(R.id.avatar);
		changePwdLayout = (RelativeLayout) findViewById(R.id.changepwd_layout);
		vipLayout = (RelativeLayout) findViewById(R.id.vip_layout);
		basketballLayout = (RelativeLayout) findViewById(R.id.basketball_layout);
		saveButton = (RelativeLayout) findViewById(R.id.save_btn);
		birthdayView = (TextView) findViewById(R.id.birthday);
		sexView = (TextView) findViewById(R.id.sex);
		nicknameEdit = (EditText) findViewById(R.id.nickname);
		mobileView = (TextView) findViewById(R.id.mobile);
		mobileStatusView = (ImageView) findViewById(R.id.mobile_status);
		mobileBindView = (ImageView) findViewById(R.id.mobile_bind);
	}
	
	/**
	 * Before user info has loaded nothing can have been edited, so there is no change. Relies on
	 * its nickname, sex text and birthday being non-null. Nickname is compared trimmed. Sex is
	 * compared by text, not by tag.
	 */
	private boolean isInfoChanged() {
		if (userInfo != null && (!userInfo.getNickname()
				.equals(nicknameEdit.getText().toString().trim())
				|| !userInfo.getSexDesc().equals(sexView.getText().toString())
				|| !userInfo.getBirthday().equals(birthdayView.getText().toString()))) {
			return true;
		}
		return false;
	}
	
	/**
	 * Choosing save starts saveUserInfo and stays on the screen, so another back press is needed
	 * to leave. Choosing cancel discards the edits and exits.
	 */
	private void checkChangesAndExit() {
		if (isInfoChanged()) {
			final UserInfoSaveDialog dialog = new UserInfoSaveDialog(
					context);
			dialog.show();
			dialog.setSaveListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					List<Object> list = new ArrayList<>();
					list.add(v);
					MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/MeDetailActivity$9", "onClick",
							"onClick(Landroid/view/View;)V");
					dialog.dismiss();
					saveUserInfo();
				}
			});
			dialog.setCancelListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					List<Object> list = new ArrayList<>();
					list.add(v);
					MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/MeDetailActivity$10", "onClick",
							"onClick(Landroid/view/View;)V");
					dialog.dismiss();
					exitWithResult();
				}
			});
		} else {
			exitWithResult();
		}
	}
	
	/**
	 * Both branches set RESULT_OK. Only the IS_EDIT_USERINFO extra differs.
	 */
	private void exitWithResult() {
		if (infoSaved) {
			// inform parent activity that user info has been changed
			Intent intent = new Intent();
			intent.putExtra("IS_EDIT_USERINFO", true);
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else {
			// user exit info page directly, never save anything
			Intent intent = new Intent();
			intent.putExtra("IS_EDIT_USERINFO", false);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful password change or basketball step closes this screen and passes its own
		// flag to the caller. VIP is only logged. Binding a phone updates the phone views in
		// place.
		switch (requestCode) {
		case REQUEST_CODE_ChangePwdActivity:
			if (resultCode == Activity.RESULT_OK) {
				Intent intent = new Intent();
				intent.putExtra("IS_CHANGED_PWD", true);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
			break;
		case REQUEST_CODE_VipActivity:
			if (resultCode == Activity.RESULT_OK) {
				Logger.debug(TAG,"REQUEST_CODE_VipActivity....");
			}
			break;
		case REQUEST_CODE_BindMobileActivity:
			if (resultCode == Activity.RESULT_OK) {
				Logger.debug(TAG,"REQUEST_CODE_BindMobileActivity....");
				String mobile = null;
				try {
					// If data is null this throws, the empty catch leaves mobile null, and the
					// bind icon is shown again.
					mobile = data.getStringExtra(
							"BINDED_MOBILE");
				} catch (Exception e) {
				}
				// 已绑定手机
				if (mobile != null) {
					mobileView.setText(mobile);
					mobileView.setVisibility(View.VISIBLE);
					mobileStatusView.setVisibility(View.VISIBLE);
					mobileBindView.setVisibility(View.GONE);

					// Keeps userInfo in step with the view, so the change-password check sees the
					// new number.
					if (userInfo != null) {
						userInfo.setCellphone(mobile);
					}
				} else { // 未绑定手机
					mobileStatusView.setVisibility(View.GONE);
					mobileView.setVisibility(View.GONE);
					mobileBindView.setVisibility(View.VISIBLE);
				}
			}
			break;
		case REQUEST_CODE_BasketballUserActivity:
			if (resultCode == Activity.RESULT_OK) {
				Logger.debug(TAG,"REQUEST_CODE_BasketballUserActivity....");
				Intent intent = new Intent();
				intent.putExtra(
						"IS_BASKETBALL_SUCCESS", true);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medetail);
		// Set before the session check, because the toast below uses it.
		context = this;

		// With no session, the screen finishes before any view is bound or any load starts.
		if (StringUtil.isEmpty(UserSession.getToken()) || StringUtil.isEmpty(UserSession.getUserId())) {
			ToastUtil.show(context, "您的用户token失效或者未登录");
			finish();
			return;
		}
		initViews();
		loadUserInfo();
	}

	@Override
	public void onDestroy() {
		// Pending messages are removed so that no UI update runs after destroy. A live sync thread
		// is cancelled, and the static flag is cleared so the next instance can load.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		if (loadThread != null && loadThread.isAlive()) {
			loadThread.cancel();
			loadThread.interrupt();
		}
		loadingUserInfo = false;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key is consumed by returning true, so back never takes the default finish and
		// leaves only through checkChangesAndExit.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			checkChangesAndExit();
		}
		return true;
	}
	
	@Override
	protected void prepareTopbar() {
		// The top-bar back button takes the same unsaved-changes path as the back key.
		setTopbarLeftbtn(getResources().getDrawable(R.drawable.topbar_back),
				"个人资料", new OnClickListener() {
					@Override
					public void onClick(View v) {
						List<Object> list = new ArrayList<>();
						list.add(v);
						MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/MeDetailActivity$11",
								"onClick", "onClick(Landroid/view/View;)V");
						checkChangesAndExit();
					}				
				});
	}
}
