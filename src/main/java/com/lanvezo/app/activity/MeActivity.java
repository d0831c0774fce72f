/*
 * Runs the account screen: a list whose header holds the avatar, login button and shortcut rows,
 * followed by menu rows built from parallel icon and title arrays. When a session token is
 * present, loadUserInfo starts a UserInfoSyncThread, and its results come back through
 * MessageHandler. The static isRequestingUserInfo flag marks a running load and blocks
 * login-related taps while it is set. onActivityResult reacts to login, detail, settings and VIP
 * results by verifying the account, reloading user info or resetting the header to the logged-out
 * look.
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
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvezo.app.R;
import com.lanvezo.app.adapter.MoreAdapter;
import com.lanvezo.app.bean.TaskResult;
import com.lanvezo.app.bean.UserInfo;
import com.lanvezo.app.dialog.LoadingDialogHelper;
import com.lanvezo.app.dialog.MessageDialog;
import com.lanvezo.app.request.AccountRequest;
import com.lanvezo.app.image.RoundImageView;
import com.lanvezo.app.share.ShareUtil;
import com.lanvezo.app.task.TaskExecutor;
import com.lanvezo.app.account.LogoutThread;
import com.lanvezo.app.user.UserInfoSyncThread;
import com.lanvezo.app.user.UserSession;
import com.lanvezo.app.util.SharedData;
import com.lanvezo.app.util.Logger;
import com.lanvezo.app.util.StringUtil;
import com.lanvezo.app.util.ToastUtil;
import com.lanvezo.player.WeakActivityHandler;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.fasterxml.jackson.databind.JsonNode;
import com.fenvelio.knowall.appstore.ui.activity.AppStoreActivity;

import java.util.ArrayList;
import java.util.List;

public class MeActivity extends BaseActivity {
	private final String logTag = "MeActivity";
	private final String className = "MeActivity";
	
	private View headerView;
	/**
	 * Set to this activity in onCreate; static so the static MessageHandler can reach it for
	 * toasts, and the anonymous listeners and tasks can use it for requests and dialogs.
	 */
	private static Context appContext;
	private RoundImageView headImage;
	private Button loginButton;
	private ImageView settingIcon;
	
	private RelativeLayout meAccountLayout;
	private RelativeLayout historyLayout;
	private RelativeLayout favLayout;
	private RelativeLayout accountCenterLayout;
	private RelativeLayout downloadLayout;
	private RelativeLayout activityLayout;
	
	/**
	 * Parallel arrays filled in onCreate: entry i of each describes menu row i, which the list
	 * shows at position i + 1 because the header view takes position 0.
	 */
	private int [] menuIcons = null;
	private int [] menuTitles = null;
	
	/**
	 * Created on the background thread by verifyAccount's task and read again in its post-execute
	 * step; set to null when the task sees it was cancelled.
	 */
	private TaskResult taskResult = null;
	/**
	 * Holds the most recent user-info load; each loadUserInfo call that passes its checks replaces
	 * it with a new thread.
	 */
	private UserInfoSyncThread loadThread = null;
	
	/**
	 * Static, so every instance of this activity shares it; set by message 10, cleared by 11, 12
	 * and onPause, and checked before a load starts or a login-related screen opens.
	 */
	private static boolean isRequestingUserInfo = false;
	
	/**
	 * Read from SharedData in onCreate; picks which menu arrays are built and how handleMenuClick
	 * maps positions to actions.
	 */
	private boolean showMarket = false;

	/** 使用比较简单的菜单项 */
	private boolean useSimpleMenu = true;
	
	
	/**
	 * Maps a list position to an action; the header is position 0, so menu row i arrives as i + 1.
	 * Example: with the full menu and showMarket set, position 1 is the mygames row and opens the
	 * app store; without the market row every action moves down by one. A position with no match
	 * does nothing.
	 */
	private void handleMenuClick(int position){
		if(!useSimpleMenu){
			if(showMarket){
				if (position == 1) {
					openAppStore();
				} else if (position == 2) {
					openPackets();
				} else if (position == 3) {
					openHelp();
				} else if (position == 4) {
					openFeedback();
				} else if (position == 5) {
					shareApp();
				} else if (position == 6) {
					openAbout();
				}
			} else{
				if (position == 1) {
					openPackets();
				} else if (position == 2) {
					openHelp();
				} else if (position == 3) {
					openFeedback();
				} else if (position == 4) {
					shareApp();
				} else if (position == 5) {
					openAbout();
				}
			}
		} 
		else{
			if(showMarket){
				if (position == 1) {
					openAbout();
				} else if (position == 2) {
					openAbout();
				} else if (position == 3) {
					openAbout();
				}
			} 
			else{
				if (position == 1) {
					openAbout();
				} else if (position == 2) {
					openAbout();
				} else if (position == 3) {
					openAbout();
				}
			}
		}
	}
	
	/**
	 * Held for the activity's lifetime and handed to each UserInfoSyncThread; load results reach
	 * this activity only through it.
	 */
	private final Handler handler = new MessageHandler(this);
	
	/* 使用弱引用的方式，避免Handle导致内存泄漏问题 */
	private static class MessageHandler extends WeakActivityHandler<MeActivity> {
		public MessageHandler(MeActivity context) {
			super(context);
		}

		@Override
		public void handleMessage(Message msg) {
			// getOwner gives back the activity, or null once it is gone, and in that case the
			// message is dropped.
			MeActivity me = getOwner();
			if (me == null) {
				return;
			}
			switch (msg.what) {
			/* 开始加载数据 */
			case 10:
				// While this is set, the login button and the account rows show a wait toast
				// instead of opening a screen.
				me.isRequestingUserInfo = true;
				break;
			/* 加载数据成功 */
			case 11:
				me.isRequestingUserInfo = false;
				// For code 11, msg.obj carries the loaded UserInfo, and the header is filled from
				// it.
				UserInfo userInfo = (UserInfo) msg.obj;
				me.updateUserView(userInfo);
				break;
			/* 加载数据失败 */
			case 12:
				me.isRequestingUserInfo = false;
				
				// String.valueOf turns a null obj into the text "null", so the toast always has
				// text inside the brackets; the header then falls back to the logged-out look.
				String errorInfo = String.valueOf(msg.obj);
				ToastUtil.show(appContext, "刷新用户信息失败[" + errorInfo + "]");
				me.updateUserView((UserInfo) null);
				break;
			}
		}	
	}
	
	/**
	 * These are final with constant initializers, which lets the switch below use them as case
	 * labels.
	 */
	private final int loginRequestCode = 1;
	private final int detailRequestCode = 2;
	private final int settingRequestCode = 3;
	private final int vipRequestCode = 4;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case loginRequestCode:
			if (resultCode == Activity.RESULT_OK) {
				Logger.debug(logTag, "REQUEST_CODE_LoginActivity");
				
				// Extras can only be read from a non-null intent; when the account type is empty,
				// verifyAccount sends nothing.
				if(data != null){
					String checkAccountType = data.getStringExtra("checkAccountType"); 
					String checkType = data.getStringExtra("checkType"); 
					verifyAccount(checkAccountType, checkType);
				}
				
				// Runs even when no extras came back; loadUserInfo returns early if the token
				// is empty or a load is in flight.
				loadUserInfo();
			}
			break;
		case detailRequestCode:
			if (resultCode == Activity.RESULT_OK) {
				Logger.debug(logTag, "onActivityResult from MeDetailActivity and resultCode == RESULT_OK");
				
				// A null data intent makes getBooleanExtra throw, and the catch leaves the flag
				// false; the same holds for the other two extras below.
				boolean isChangedPwd = false;
				try{
					isChangedPwd = data.getBooleanExtra("IS_CHANGED_PWD", false);
				}
				catch(Exception ee){
					//no need to handle
				}
				if(isChangedPwd){//如果修改了密码
					// The token is read before clearLogin so the logout request can still carry
					// it. If the token is already empty, break also skips the edit-info and
					// purchase checks below.
					String token = UserSession.getToken();
					UserSession.clearLogin();
					if(StringUtil.isEmpty(token)){
						break;
					}
					
					// Logout runs on its own thread with the old token; the header is reset
					// straight away without waiting for it.
					new LogoutThread(appContext, token, null).start();
					
					loginButton.setText(R.string.touchtologin); // 显示点击登陆
					headImage.setImageResource(R.drawable.user_icon); // 用户默认头像
					
					// Runs the login button handler, which opens LoginActivity when the token
					// is empty and MeDetailActivity otherwise.
					loginButton.performClick();
				}
				
				boolean isEditUserInfo = false;//如果修改了个人信息
				try{
					isEditUserInfo = data.getBooleanExtra("IS_EDIT_USERINFO", false);
				}
				catch(Exception ee){
					//no need to handle
				}
				if(isEditUserInfo){
					loadUserInfo();
				}
				
				boolean isBasketballSuccess = false;//篮球订购成功
				try{
					isBasketballSuccess = data.getBooleanExtra("IS_BASKETBALL_SUCCESS", false);
				}
				catch(Exception ee){
					//no need to handle
				}
				if(isBasketballSuccess){
					// A purchase result needs a token: with an empty one, only a toast shows and
					// the VIP screen is not opened.
					String token = UserSession.getToken();
					if(StringUtil.isEmpty(token)){
						ToastUtil.show(appContext, "用户token为空");
						break;
					}
					
					if(!isRequestingUserInfo){
						loadUserInfo();//刷新用户信息
					}
					
					// Opens XinJiangActivity under vipRequestCode, whose result is only logged
					// below.
					Intent intent = new Intent(this, XinJiangActivity.class);
					startActivityForResult(intent,vipRequestCode);
				}
			}
			break;
		case settingRequestCode:
			if (resultCode == Activity.RESULT_OK) {
				Logger.debug(logTag, "onActivityResult from SettingActivity and resultCode == RESULT_OK");
				// A RESULT_OK from settings is taken to mean logged out: the header returns to the
				// login prompt and default avatar without checking the token.
				loginButton.setText(R.string.touchtologin); // 显示点击登陆
				headImage.setImageResource(R.drawable.user_icon); // 用户默认头像
			}
			break;
		case vipRequestCode:
			if (resultCode == Activity.RESULT_OK) {
				Logger.debug(logTag, "onActivityResult from VipActivity and resultCode == RESULT_OK");
			}
			break;
		}
	}
	
	/** 更新用户界面信息，参数为null时显示未登录状态 */
	private void updateUserView(UserInfo userInfo){
		if(userInfo != null){
			String nickName = userInfo.getNickname();
			// An empty nickname falls back to the cellphone, so a user with no nickname sees their
			// phone number on the button.
			if(StringUtil.isEmpty(nickName)){
				nickName = userInfo.getCellphone();
			}
			
			loginButton.setText(nickName);//显示昵称
			// The default avatar is set first, so it stays when the avatar URL is empty or setting
			// it throws.
			headImage.setImageResource(R.drawable.user_icon);//用户默认头像
			try{
				String avatarUrl = userInfo.getAvatar();
				if(!StringUtil.isEmpty(avatarUrl)){
					headImage.setImageURI(Uri.parse(avatarUrl));
				}
			}
			catch(Exception ee){
				ee.printStackTrace();
			}
		}
		else{
			loginButton.setText(R.string.touchtologin); // 显示点击登陆
			headImage.setImageResource(R.drawable.user_icon); // 用户默认头像
		}
	}
	
	
	/* 
	 *  如果返回成功，就显示返回的msg信息
	 */
	private void showMessageDialog(JsonNode node){
		if(node == null){
			return;
		}
		
		// findPath returns a missing node when no "msg" field exists at any depth, and that node's
		// asText is empty, so no dialog opens in that case.
		String msg = node.findPath("msg").asText();
        
        if(!TextUtils.isEmpty(msg)){
    		final MessageDialog dialog = new MessageDialog(appContext);
    		
    		// The fixed "提示" string goes to setMessage, while the server text is shown in the
    		// text_dialog body set below.
    		dialog.setMessage("提示");
    		// The transparent window background leaves only the dialog's own layout visible.
    		dialog.getWindow().setBackgroundDrawableResource(
    				R.color.transparent);
    		dialog.setPositiveButton("确定",
    				new OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						List<Object> list = new ArrayList<>();
    						list.add(v);
    						// Passes the click to the monitoring dispatcher before closing the
    						// dialog; every listener in this class starts with the same kind of
    						// call.
    						MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/MeActivity$11", "onClick",
    								"onClick(Landroid/view/View;)V");
    						dialog.dismiss();
    					}
    		});
    		
    		LayoutInflater inflater = getLayoutInflater();
    		View textLayout = inflater.inflate(R.layout.text_dialog,
    				(ViewGroup) null);
    		TextView textView = (TextView) textLayout
    				.findViewById(R.id.text);
    		textView.setText(msg);
    		dialog.setBodyView(textLayout);
    		
    		dialog.show();
        }
	}
	
	/* 入参：accountType--登录类型；checkType--校验类型 */
	private void verifyAccount(final String accountType, final String checkType){
		if (TextUtils.isEmpty(accountType)) {
			return;
		}
		
		// Raw AsyncTask: doInBackground forwards to doRequest and onPostExecute to onPostResult,
		// so the request runs off the UI thread and the result is handled back on it.
		new AsyncTask() {
			@Override
			protected void onPreExecute() {
			}

			protected String doRequest(String... params) {
				AccountRequest request = new AccountRequest(appContext);
				request.setParams(accountType, checkType);

				// Stored on the activity, not in the task, because onPostResult hands the same
				// holder to handleResult.
				MeActivity.this.taskResult = new TaskResult();
				String content = TaskExecutor.execute(appContext, request,
						MeActivity.this.taskResult);

				// 判断是否被任务取消
				if (this.isCancelled()) {
					TaskExecutor.cancel();
					MeActivity.this.taskResult = null;
					content = "ERROR";
				}
				return content;
			}

			protected void onPostResult(String result) {
				LoadingDialogHelper.dismissLoading();

				// handleResult interprets the raw string together with taskResult and calls back
				// only with parsed nodes; the root node's msg is then shown in a dialog.
				TaskExecutor.handleResult(appContext, result,
						MeActivity.this.taskResult,
						new TaskExecutor.ResultCallback() {
							@Override
							public void dealDataAfterTaskFinished(
									JsonNode rootNode, JsonNode dataNode) {
								MeActivity.this.showMessageDialog(rootNode);
							}
						});
			}

			@Override
			protected Object doInBackground(Object... params) {
				// The String[] given to execute arrives here as params itself, so the cast holds.
				return doRequest((String[]) params);
			}

			@Override
			protected void onPostExecute(Object result) {
				onPostResult((String) result);
			}

			@Override
			protected void onCancelled() {
				// Closes the loading dialog and cancels the executor, matching the cancellation
				// check inside doRequest.
				LoadingDialogHelper.dismissLoading();

				// 取消任务
				TaskExecutor.cancel();
				super.onCancelled();
			}
		}.execute(new String[0]);
	}
	

	/** 打开我的应用 */
	private void openAppStore() {
		Intent intent = new Intent(MeActivity.this, AppStoreActivity.class);
		startActivity(intent);
	}

	/** 打开我的礼包 */
	private void openPackets() {
		// Opens the gift page in WebPageActivity, with its title and fixed page address passed as
		// extras.
		Intent intent = new Intent(MeActivity.this, WebPageActivity.class);
		intent.putExtra("EXTRA_TITLE", getResources().getString(R.string.mypackets));
		intent.putExtra("EXTRA_URL", "http://videoapp.example/activity/gd.html");
		startActivity(intent);
	}

	/** 打开帮助页面 */
	private void openHelp() {
		Intent intent = new Intent(MeActivity.this, HelpActivity.class);
		startActivity(intent);
	}

	/** 打开意见反馈 */
	private void openFeedback() {
		Intent intent = new Intent(MeActivity.this, FeedbackActivity.class);
		startActivity(intent);
	}

	/** 分享该应用 */
	private void shareApp() {
		// All share content is fixed here; none of it depends on the logged-in user.
		ShareUtil
				.share("下载爱点点高清客户端", "爱点点高清－你想看的全都有!畅享高清流畅视频",
						"http://videoapp.example/share.png",
						"https://m.example/h", MeActivity.this, null,false);
	}

	/** 打开关于页面 */
	private void openAbout() {
		Intent intent = new Intent(MeActivity.this, AboutActivity.class);
		startActivity(intent);
	}
	
	/** 加载用户信息 */
	private void loadUserInfo(){
		// Only one user-info load at a time. The token must be non-empty, or nothing is sent.
		if (isRequestingUserInfo) {
			return;
		}
		if(StringUtil.isEmpty(UserSession.getToken())){
			return;
		}
	
		// Each call starts a fresh thread bound to handler; its results arrive as the messages
		// MessageHandler handles.
		loadThread = new UserInfoSyncThread(appContext, handler);
		loadThread.start();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_me);
		// Stored statically for the handler, the toasts and the requests, before any listener
		// below can use it.
		appContext = this;
		
		// Inflated without a parent so it can be added as the list header; the shortcut rows below
		// are looked up in it, not in the activity layout.
		headerView = LayoutInflater.from(this).inflate(R.layout.headerview_for_activity_me, null);

		showMarket = SharedData.getInstance().getBoolean("IS_SHOW_MARKET");
		
		/* 普通的模块 */
		if(!useSimpleMenu){
			if(showMarket){
				menuIcons = new int[] { R.drawable.mygames, R.drawable.mypackets, R.drawable.help,
						R.drawable.feedback, R.drawable.me_share, R.drawable.about };
				menuTitles = new int[] { R.string.mygames, R.string.mypackets,
						R.string.help, R.string.feedback, R.string.share,
						R.string.about };
			}
			else{
				menuIcons = new int[] { 
						R.drawable.mypackets, R.drawable.help,
						R.drawable.feedback, R.drawable.me_share, R.drawable.about };
				menuTitles = new int[] { 
						R.string.mypackets,	R.string.help, R.string.feedback, R.string.share,
						R.string.about };
			}
		} 
		else{
			/* 简化的模块 */
			if(showMarket){
				// With the simple menu, both branches build one About row, so showMarket does not
				// change the list.
				menuIcons = new int[] { R.drawable.about };
				menuTitles = new int[] { R.string.about };
			} 
			else{
				menuIcons = new int[] { R.drawable.about };
				menuTitles = new int[] { R.string.about };
			}
		}

		
		ListView listView = (ListView) findViewById(R.id.listview1);
		// On older platform versions the header must be added before setAdapter. It also shifts
		// the menu rows so they start at position 1.
		listView.addHeaderView(headerView);
		
		listView.setAdapter(new MoreAdapter(this, menuIcons, menuTitles));

		settingIcon = (ImageView) findViewById(R.id.iv_setting);
		
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int itemPosition,
					long itemId) {
				List<Object> list = new ArrayList<>();
				list.add(parent);
				list.add(view);
				list.add(Integer.valueOf(itemPosition));
				list.add(Long.valueOf(itemId));
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/MeActivity$1", "onItemClick",
						"onItemClick(Landroid/widget/AdapterView;Landroid/view/View;IJ)V");
				int position = itemPosition;
				
				// The raw position is passed on, header offset included, which is what
				// handleMenuClick expects.
				handleMenuClick(position);
			}
		});
		
		headImage = (RoundImageView) findViewById(R.id.head);
		headImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				List<Object> list = new ArrayList<>();
				list.add(view);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/MeActivity$2", "onClick",
						"onClick(Landroid/view/View;)V");
				// Tapping the avatar does exactly what tapping the login button does.
				loginButton.performClick();
			}
		});

		loginButton = (Button) findViewById(R.id.loginbtn);
		loginButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/MeActivity$3", "onClick",
						"onClick(Landroid/view/View;)V");
				// While a load is running, the tap only shows a wait toast.
				if (isRequestingUserInfo) {
					ToastUtil.show(appContext, "正在请求用户信息，请稍后");
					return;
				}
				// With no token, login opens for a result. Otherwise the detail screen opens, and
				// its result can report a password change, an edit or a purchase.
				if (StringUtil.isEmpty(UserSession.getToken())) {
					Intent intent = new Intent(MeActivity.this, LoginActivity.class);
					startActivityForResult(intent, loginRequestCode);
				} else {
					Intent intent = new Intent(MeActivity.this, MeDetailActivity.class);
					startActivityForResult(intent, detailRequestCode);
				}
			}
		});

		meAccountLayout = (RelativeLayout) headerView
				.findViewById(R.id.me_account_center);
		meAccountLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/MeActivity$4", "onClick",
						"onClick(Landroid/view/View;)V");
				if (isRequestingUserInfo) {
					ToastUtil.show(appContext, "正在请求用户信息，请稍后");
					return;
				}
				
				if (StringUtil.isEmpty(UserSession.getToken())) {
					Intent intent = new Intent(MeActivity.this, LoginActivity.class);
					startActivityForResult(intent, loginRequestCode);
				} else {
					// When logged in, this row opens XinJiangActivity. When logged out, login runs
					// first, and on return only the user info reloads; this screen is not
					// reopened.
					Intent intent = new Intent(MeActivity.this, XinJiangActivity.class);
					startActivityForResult(intent, vipRequestCode);
				}
			}
		});

		historyLayout = (RelativeLayout) headerView.findViewById(R.id.rl_history);
		historyLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/MeActivity$5", "onClick",
						"onClick(Landroid/view/View;)V");
				Intent intent = new Intent(MeActivity.this, HistoryActivity.class);
				startActivity(intent);
			}
		});
		
		favLayout = (RelativeLayout) headerView.findViewById(R.id.rl_fav_video);
		favLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/MeActivity$6", "onClick",
						"onClick(Landroid/view/View;)V");
				Intent intent = new Intent(MeActivity.this, FavActivity.class);
				startActivity(intent);
			}
		});
		
		accountCenterLayout = (RelativeLayout) headerView
				.findViewById(R.id.rl_account_center);
		accountCenterLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/MeActivity$7", "onClick",
						"onClick(Landroid/view/View;)V");
				if (isRequestingUserInfo) {
					ToastUtil.show(appContext, "正在请求用户信息，请稍后");
					return;
				}
				
				if (StringUtil.isEmpty(UserSession.getToken())) {
					Intent intent = new Intent(MeActivity.this, LoginActivity.class);
					startActivityForResult(intent, loginRequestCode);
				} else {
					// Same flow as the account row above: a wait toast during a load, login
					// without a token, XinJiangActivity otherwise.
					Intent intent = new Intent(MeActivity.this, XinJiangActivity.class);
					startActivityForResult(intent, vipRequestCode);
				}
			}
		});
		
		downloadLayout = (RelativeLayout) headerView.findViewById(R.id.rl_download);
		// The download row is hidden but keeps its listener, so making it visible again is enough
		// to use it.
		downloadLayout.setVisibility(View.GONE);//隐藏下载入口
		downloadLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/MeActivity$8", "onClick",
						"onClick(Landroid/view/View;)V");
				Intent intent = new Intent(MeActivity.this, DownloadActivity.class);
				startActivity(intent);
			}
		});
		
		activityLayout = (RelativeLayout) headerView.findViewById(R.id.rl_activity);
		activityLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/MeActivity$9", "onClick",
						"onClick(Landroid/view/View;)V");
				Intent intent = new Intent(MeActivity.this, HuodongActivity.class);
				startActivity(intent);
				
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		/* 返回键不在此处理，其余按键均视为已处理 */
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// super is not called, so the default key handling never runs here; back is reported
			// as unhandled and every other key as consumed.
			return false;
		}

		return true;
	}
	
	@Override
	public void onPause() {
		super.onPause();

		if (handler != null) {
			// Drops every pending message, so no load result reaches the UI after this point. A
			// result that was dropped is not delivered later, so the load no longer counts as
			// running and onResume loads again.
			handler.removeCallbacksAndMessages(null);
			// Cleared together with the dropped messages, so a load whose result never arrives
			// cannot block later loads or taps.
			isRequestingUserInfo = false;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// A missing token counts as logged out.
		if(StringUtil.isEmpty(UserSession.getToken())){
			updateUserView(null);
			return;
		}
		
		// loadUserInfo itself returns early while a load is marked as running.
		loadUserInfo();
	}
	
	@Override
	protected void prepareTopbar(){
		setTopbarLogoWithItem(R.string.str_account_center);
		setTopbarLogo(false);
		setTopbarTitle(R.string.str_account_center);
		
		setTopbarRightLayout(false, false, false, false);
		// The right button opens settings for a result; a RESULT_OK from it resets the header to
		// logged out in onActivityResult.
		setTopbarRightbtn(R.drawable.setting, 0, new OnClickListener(){
			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/MeActivity$12", "onClick",
						"onClick(Landroid/view/View;)V");
				Intent intent = new Intent(MeActivity.this, SettingActivity.class);
				startActivityForResult(intent, settingRequestCode);
			}
		});
	}
	
}
