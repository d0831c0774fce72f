/*
 * Shows the subscription product list for the signed-in user and runs subscribe and refund
 * requests from a confirmation dialog. onCreate starts UserInfoSyncThread when the session holds a
 * user id and token; its messages reach UserInfoHandler, whose success case stores userInfo and
 * calls loadProducts, which after a 2 s background wait passes "success" to
 * TaskExecutor.handleResult, whose callback builds the adapter in showProductList. Confirming in
 * showDialog calls subscribe or refund with the user's cellphone; each runs an ApiRequest on an
 * AsyncTask and, on success, sets a new activity flag on the adapter, sets RESULT_OK and
 * re-expands the groups. taskResult is written on the background thread and read by the result
 * handlers on the UI thread.
 */
package com.lanvezo.app.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvezo.app.R;
import com.lanvezo.app.adapter.ProductAdapter;
import com.lanvezo.app.bean.IDianDianModel;
import com.lanvezo.app.bean.IDianDianProduct;
import com.lanvezo.app.bean.TaskResult;
import com.lanvezo.app.bean.UserInfo;
import com.lanvezo.app.dialog.LoadingDialogHelper;
import com.lanvezo.app.net.ApiRequest;
import com.lanvezo.app.task.TaskExecutor;
import com.lanvezo.app.user.UserInfoSyncThread;
import com.lanvezo.app.user.UserSession;
import com.lanvezo.app.util.Logger;
import com.lanvezo.app.util.StringUtil;
import com.lanvezo.app.util.ToastUtil;
import com.lanvezo.player.WeakActivityHandler;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

/**
 * 新疆包月订购界面
 */
public class XinJiangActivity extends BaseActivity {
	
	public static int MODE_SUBSCRIBE = 0;//确认模式
	public static int MODE_REFUND    = 1;//结果提示模式
	
	/**
	 * showDialog's text switch uses the literals -2, -1, 0 and 1 rather than these names, so these
	 * values must stay in step with it.
	 */
	public static int STATE_UNSUBSCRIBED = 0;//退订
	public static int STATE_SUBSCRIBED   = 1;//订阅

	public static int STATE_NOT_UNICOM   = -1;//不是联通用户
	public static int STATE_RETRY   = -2;     //需要重试
	
	private Context context = null;
	private ExpandableListView expandableList = null;
	
	/**
	 * Guards loadProducts against an overlapping load; set in onPreExecute and cleared in
	 * handleResult or onCancelled.
	 */
	private boolean requesting = false;
	private AsyncTask<String, Void, String> dataTask = null;
	/**
	 * Replaced by each subscribe or refund request before it runs; loadProducts passes whatever it
	 * holds at that moment, which is null before any request.
	 */
	private TaskResult taskResult = null;
	
	private ProductAdapter adapter = null;
	
	private boolean loadingUserInfo = false;
	private UserInfo userInfo;
	/**
	 * Created with the activity so UserInfoSyncThread can post to it; onPause clears its queue.
	 */
	private final Handler handler = new UserInfoHandler(this);
	private UserInfoSyncThread userInfoThread = null;
	
	private Dialog dialog;
	
	/**
	 * Set when a subscribe or refund task starts and cleared in its onCancelled.
	 */
	private boolean actionRunning = false;

	
	/** 用户信息Handler */
	private class UserInfoHandler extends WeakActivityHandler<XinJiangActivity> {
		public UserInfoHandler(XinJiangActivity owerActivity) {
			super(owerActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10:// 开始刷新用户信息
				loadingUserInfo = true;
				break;

			case 11:// 用户信息刷新成功
				loadingUserInfo = false;
				userInfo = (UserInfo) msg.obj;
				// The loading dialog opened in fetchUserInfo stays up; loadProducts' handleResult
				// dismisses it.
				loadProducts();
			    break;

			case 12:// 同步用户信息异常
				loadingUserInfo = false;
				String errorMessage = String.valueOf(msg.obj);
				ToastUtil.show(XinJiangActivity.this, "刷新用户信息失败[" + errorMessage + "]");
				// No product load follows a failed sync, so the loading dialog from fetchUserInfo
				// is closed here.
				LoadingDialogHelper.dismissLoading();
				break;
			}
		}
	}
	
	private void showProductList(JsonNode dataNode) {
		IDianDianModel model = new IDianDianModel();
		// The null check comes first; a SERVICE_PAY or SERVICE_REFUNDING flag puts a blank product
		// in the owned slot, and any other flag or none puts it in the buy slot, which are the
		// slots showDialog checks before refund or subscribe.
		if(userInfo.getActivityFlag() != null 
				&& (userInfo.getActivityFlag().equals("SERVICE_PAY") 
						|| userInfo.getActivityFlag().equals("SERVICE_REFUNDING"))) {
			model.addMyProduct(new IDianDianProduct());
		}else {
			model.addBuyProduct(new IDianDianProduct());
		}
		adapter = new ProductAdapter(userInfo,model, XinJiangActivity.this);
		expandableList.setAdapter(adapter);
		expandableList.setGroupIndicator(null);
		// Every group starts expanded.
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			expandableList.expandGroup(i);
		}
		expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				List<Object> args = new ArrayList<>();
				args.add(parent);
				args.add(v);
				args.add(Integer.valueOf(groupPosition));
				args.add(Long.valueOf(id));
				MobileDispatcher.monitorListener(args, "com/lanvezo/app/activity/XinJiangActivity$3", "onGroupClick",
						"onGroupClick(Landroid/widget/ExpandableListView;Landroid/view/View;IJ)Z");

				// Returning true consumes the click, so tapping a group header never collapses it.
				return true;
			}
		});
	}
	
	/**
	 * typeId is whatever the caller passes; showDialog passes the user's cellphone.
	 */
	private void subscribe(final String typeId){
		Logger.debug("XinJiangActivity", " typeId is " + typeId);
		new AsyncTask<String, Void, String>() {
			@Override
			protected void onPreExecute() {
				actionRunning = true;
				LoadingDialogHelper.showLoading(context, false);
			}

			@Override
			protected String doInBackground(String... params) {
				return requestInBackground(params);
			}

			@Override
			protected void onPostExecute(String result) {
				handleResult(result);
			}

			@Override
			protected void onCancelled() {
				actionRunning = false;
				LoadingDialogHelper.dismissLoading();
				TaskExecutor.cancel();
			};

			protected String requestInBackground(String... params) {
				ApiRequest request = new ApiRequest(context, "https://media.example/mobile/order");
				request.setTypeId(typeId);
				taskResult = new TaskResult();
				// A blocking call on the background thread that fills taskResult with the error
				// code and message.
				String result = TaskExecutor.execute(context, request, taskResult);
				if (isCancelled()) {
					TaskExecutor.cancel();
					taskResult = null;
					return "ERROR";
				}else{
					// For codes 20064 and 20065 the error message replaces the result, so
					// handleResult can match it against the retry and not_liantong_user strings.
					if(taskResult.getErrorCode() == 20064 ||taskResult.getErrorCode() == 20065){
						result= taskResult.getErrorMsg();
					}
					return result;
				}
			}	
			
			protected void handleResult(String result) {
				LoadingDialogHelper.dismissLoading();
				// Checks run in order: the exact retry text, then the not_liantong_user text, then
				// null, "ERROR" or a nonzero error code as a failure toast; only what is left
				// counts as success.
				if(result != null && result.equals(getString(R.string.retry))){
					showDialog(STATE_RETRY, -1, MODE_SUBSCRIBE);
				}else if(result != null && result.equals(getString(R.string.not_liantong_user))){
					showDialog(STATE_NOT_UNICOM, -1, MODE_SUBSCRIBE);
				}else if(result == null || result.equals("ERROR") || taskResult.getErrorCode() != 0){
					ToastUtil.show(context, taskResult.getErrorMsg());
				}else{
					//改变状态为订购中
					adapter.setActivityFlag("SERVICE_PAYING");
					// Marks a change for any caller that started this activity for a result.
					setResult(RESULT_OK);
					refreshGroups();
				}
			}		
		}.execute();
	}
	
	/**
	 * Same flow as subscribe against the refund endpoint, but without the not_liantong_user
	 * branch.
	 */
	private void refund(final String typeId, final int productType){
		Logger.debug("XinJiangActivity", " typeId is " + typeId);
		new AsyncTask<String, Void, String>() {
			@Override
			protected void onPreExecute() {
				actionRunning = true;
				LoadingDialogHelper.showLoading(context, false);
			}

			@Override
			protected String doInBackground(String... params) {
				return requestInBackground(params);
			}

			@Override
			protected void onPostExecute(String result) {
				handleResult(result);
			}

			@Override
			protected void onCancelled() {
				actionRunning = false;
				LoadingDialogHelper.dismissLoading();
				TaskExecutor.cancel();
			};

			protected String requestInBackground(String... params) {
				ApiRequest request = new ApiRequest(context, "https://media.example/mobile/refund");
				request.setTypeId(typeId);
				taskResult = new TaskResult();
				String result = TaskExecutor.execute(context, request, taskResult);
				if (isCancelled()) {
					TaskExecutor.cancel();
					taskResult = null;
					return "ERROR";
				}else{
					if(taskResult.getErrorCode() == 20064 ||taskResult.getErrorCode() == 20065){
						result= taskResult.getErrorMsg();
					}
					return result;
				}
			}	
			
			protected void handleResult(String result) {
				LoadingDialogHelper.dismissLoading();
				if(result != null && result.equals(getString(R.string.retry))){
					// The retry notice uses MODE_SUBSCRIBE because only that mode's switch has
					// text for STATE_RETRY.
					showDialog(STATE_RETRY, -1, MODE_SUBSCRIBE);
				}else if(result == null || result.equals("ERROR") || taskResult.getErrorCode() != 0){
					ToastUtil.show(context, taskResult.getErrorMsg());
				}else{
					//改变状态为退订中
					adapter.setActivityFlag("SERVICE_REFUNDING");
					setResult(RESULT_OK);
					refreshGroups();
				}
			}		
		}.execute();
	}
	
	private void initViews(){
		expandableList = (ExpandableListView) findViewById(R.id.list);
	}
	
	private void initData(){
		
		fetchUserInfo();
		
	}

	/** 获取用户信息 */
	private void fetchUserInfo() {
		// If either the id or the token is empty, nothing starts: no loading dialog, no sync and
		// no product list.
		if (!StringUtil.isEmpty(UserSession.getUserId())
				&& !StringUtil.isEmpty(UserSession.getToken())) {
			LoadingDialogHelper.showLoading(context, false);
			userInfoThread = new UserInfoSyncThread(context, handler);
			userInfoThread.start();
		}
	}
	
	/**
	 * 加载产品组信息
	 */
	private void loadProducts() {
		// A second call while a load is pending only shows a toast.
		if(requesting){
			ToastUtil.show(context, "正在请求产品包，请稍后");
			return;
		}
		
		dataTask = new AsyncTask<String, Void, String>() {
			@Override
			protected void onPreExecute() {
				requesting = true;
			}

			@Override
			protected String doInBackground(String... params) {
				return waitBeforeResult(params);
			}

			@Override
			protected void onPostExecute(String result) {
				handleResult(result);
			}

			@Override
			protected void onCancelled() {
				requesting = false;
				LoadingDialogHelper.dismissLoading();
				TaskExecutor.cancel();
			};

			protected String waitBeforeResult(String... params) {
				try {
					// No request is made. After 2000 ms the fixed string "success" is passed on to
					// TaskExecutor.handleResult.
					Thread.sleep(2000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return "success";
			}
			
			protected void handleResult(String result) {
				// Cleared before anything else so a new load may start right away.
				requesting = false;
				LoadingDialogHelper.dismissLoading();
				// Hands the fixed result and the current taskResult to TaskExecutor.handleResult;
				// showProductList is reached only through this callback.
				TaskExecutor.handleResult(context, result, taskResult, 
						new TaskExecutor.ResultCallback() {
					
					@Override
					public void dealDataAfterTaskFinished(JsonNode codeNode,
							JsonNode dataNode) {
						showProductList(dataNode);
					}
				});
			}
		};
		
		// 启动后台线程
		dataTask.execute();
	}
	
	/**
	 * 关闭Dialog
	 */
	private void dismissDialog(){
		// dialog is null until showDialog first runs.
		if(dialog != null){
			dialog.dismiss();
		}
	}
	
	public void refreshGroups() {
	    //更新展开列表
	    handler.post(new Runnable() {
			@Override
			public void run() {
				// Collapsing and re-expanding groups 0 and 1 makes the list rebuild their children
				// with the adapter's new flag.
				for (int i = 0; i < 2; i++) {
					expandableList.collapseGroup(i);
					expandableList.expandGroup(i);
				}
			}
		});
	}
	
	/**
	 * 弹出产品订阅、退订、失败提示对话框
	 * @param subscribe 订阅的类型
	 * @param productType 产品类型
	 * @param mode 对话框类型, 确认或结果提示
	 */
	public void showDialog(final int subscribe, final int productType, final int mode) {
		// Only one dialog exists at a time: an open one is dismissed and replaced.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		String myText = "";
		dialog = new Dialog(this, R.style.CustomDialog);
		
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.xinjiang_dailog, null);
		TextView text = (TextView) view.findViewById(R.id.mytext);
		LinearLayout linearLayout = (LinearLayout) view
				.findViewById(R.id.confirmline);
		
		Button confirm = (Button) view.findViewById(R.id.confirmName);
		confirm.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						List<Object> args = new ArrayList<>();
						args.add(v);
						MobileDispatcher.monitorListener(args, "com/lanvezo/app/activity/XinJiangActivity$5", "onClick",
								"onClick(Landroid/view/View;)V");

						// Confirm starts a request only in MODE_SUBSCRIBE with state 0 or 1; for
						// the retry and not-Unicom states, and in result mode, it only dismisses.
						if (mode == MODE_SUBSCRIBE) {
							dismissDialog();
							if (subscribe == STATE_UNSUBSCRIBED) {
								// refund needs an owned product and subscribe needs a buyable one,
								// as placed by showProductList.
								if (adapter.getModel().getMyProduct() != null) {
									refund(userInfo.getCellphone(), productType);
								}
							} else if (subscribe == STATE_SUBSCRIBED) {
								if (adapter.getModel().getBuyProduct() != null) {
									subscribe(userInfo.getCellphone());
								}
							}
						}else{
							dismissDialog();
						}
					}
				});

		Button cancel = (Button) view.findViewById(R.id.cancelName);
		cancel.setOnClickListener(new View.OnClickListener() {
			
					@Override
					public void onClick(View v) {
						List<Object> args = new ArrayList<>();
						args.add(v);
						MobileDispatcher.monitorListener(args, "com/lanvezo/app/activity/XinJiangActivity$6", "onClick",
								"onClick(Landroid/view/View;)V");
						dismissDialog();
					}
				});
		
		// In MODE_SUBSCRIBE, -2 and -1 are notices, so confirmline and cancel are hidden, while 0
		// and 1 keep both for a yes or no choice; any other state leaves the text empty.
		if (mode == MODE_SUBSCRIBE) {
			switch (subscribe) {
			case -2:  //访问出现异常,重试
				myText = getString(R.string.retry);
				linearLayout.setVisibility(View.GONE);
				cancel.setVisibility(View.GONE);
				break;

			case -1:  //非联通用户
				myText = getString(R.string.not_liantong_mobile);
				linearLayout.setVisibility(View.GONE);
				cancel.setVisibility(View.GONE);
				break;

			case 0:
				myText = getString(R.string.unsubscribe);
				
				break;

			case 1:
				myText = getString(R.string.subscribe);
				break;
			}
		}else{
			// Result mode shows only a success text with confirmline and cancel hidden.
			switch (subscribe) {
			case 0:
				myText = getString(R.string.unsubscribe_success);
				linearLayout.setVisibility(View.GONE);
				cancel.setVisibility(View.GONE);
				break;

			case 1:
				myText = getString(R.string.subscribe_success);
				linearLayout.setVisibility(View.GONE);
				cancel.setVisibility(View.GONE);
				break;
			}
		}
		text.setText(myText);
		
		int widthPixels = getWindow().getWindowManager().getDefaultDisplay().getWidth();
		int heightPixels = getWindow().getWindowManager().getDefaultDisplay().getHeight();
		
		// Example: a 1080 x 1920 display gives 1080, minus 100, so the dialog is 980 px wide in
		// either orientation.
		int width = (widthPixels <= heightPixels) ? widthPixels : heightPixels;
		width -= 100;
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		dialog.setContentView(view, params);
		// Touches outside the dialog are ignored, so it closes only through its buttons or the
		// back key.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				
			}
		});
		dialog.show();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xinjiang);
		// context must be set before initData because fetchUserInfo shows the loading dialog with
		// it, and initViews runs first so expandableList exists when the list is built.
		context = this;
		this.initViews();
		this.initData();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(handler != null) {
			// Drops user-info messages and refreshGroups runnables still queued when the activity
			// pauses.
			handler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	protected void prepareTopbar() {
		// The top bar's back button finishes the activity.
		setTopbarLeftbtn(getResources().getDrawable(R.drawable.topbar_back), "我的订购", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> args = new ArrayList<>();
				args.add(v);
				MobileDispatcher.monitorListener(args, "com/lanvezo/app/activity/XinJiangActivity$1", "onClick",
						"onClick(Landroid/view/View;)V");
				finish();
			}
		});
	}
	
	
	
	

}
