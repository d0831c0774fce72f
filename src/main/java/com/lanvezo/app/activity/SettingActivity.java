/*
 * Settings screen that shows three stored on/off preferences as icons, a cache-size label and a
 * logout row. Each toggle flips its SharedData flag and swaps the icon between set_icon_f for on
 * and set_icon for off; the push toggle also stops or starts JPush. Measuring and clearing the
 * cache run as Runnables posted to the shared static handler, which also receives the LogoutThread
 * result messages. The static context field is set in onCreate and read by that handler and by the
 * listeners, so it refers to the most recently created instance. onDestroy drops every pending
 * post and cancels a running logout thread.
 */
package com.lanvezo.app.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvezo.app.MainApplication;
import com.lanvezo.app.R;
import com.lanvezo.app.account.LogoutThread;
import com.lanvezo.app.user.UserSession;
import com.lanvezo.app.dialog.LoadingDialogHelper;
import com.lanvezo.app.dialog.MessageDialog;
import com.lanvezo.app.jpush.JPushTool;
import com.lanvezo.app.util.ActivityRouter;
import com.lanvezo.app.util.Logger;
import com.lanvezo.app.util.SharedData;
import com.lanvezo.app.util.StringUtil;
import com.lanvezo.app.util.ToastUtil;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends BaseActivity {

    private final String tag ="SettingActivity";
    private final String label ="SettingActivity";
	/**
	 * Set in onCreate and read by the static handler and the dialogs; a newer instance of the
	 * screen overwrites it.
	 */
	private static Context context;
	
	private ImageView wifiIcon;
	private ImageView notifyIcon;
	private ImageView pushIcon;
	
	private TextView cleanText;
	private RelativeLayout logoutButton;

	/**
	 * Stays null unless the user confirms logout while a non-empty user id is stored; onDestroy
	 * checks it before cancelling.
	 */
	private LogoutThread logoutThread = null;
	
	/**
	 * Receives LogoutThread results after logout. what 1 is success and what 2 is failure. Both
	 * close the loading dialog opened before the thread starts.
	 */
	private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// Any what value other than 1 or 2 is ignored and leaves the loading dialog open.
        	switch(msg.what) {
        		case 1:
        			ToastUtil.show(SettingActivity.context, "注销成功");
        			// isVip is cleared only when the sync reports success.
        			MainApplication.isVip = false;
        			LoadingDialogHelper.dismissLoading();
        			break;
    			case 2:
    				// The sender must put the failure text in obj as a String, since the cast here
    				// throws ClassCastException for any other type.
    				String emsg = (String)msg.obj;
    				ToastUtil.show(SettingActivity.context, "注销失败["+emsg+"]");
    				LoadingDialogHelper.dismissLoading();
    				break;
        	}
        }
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // Assigned before any listener or posted task can read it.
        SettingActivity.context = this;

        wifiIcon = (ImageView)findViewById(R.id.wifi_icon);
        notifyIcon = (ImageView)findViewById(R.id.notify_icon);
        pushIcon = (ImageView)findViewById(R.id.push_icon);

        cleanText = (TextView)findViewById(R.id.clean_t);
        logoutButton = (RelativeLayout)findViewById(R.id.logout_btn);
        
    	// Each icon starts from the stored flag; the click handlers below keep the same mapping of
    	// set_icon_f to enabled and set_icon to disabled.
    	if( SharedData.getInstance().isWifiOnly() ) {
    		wifiIcon.setImageResource(R.drawable.set_icon_f);
    	}else {
    		wifiIcon.setImageResource(R.drawable.set_icon);
    	}
    	
    	if( SharedData.getInstance().isNotifyEnabled() ) {
    		notifyIcon.setImageResource(R.drawable.set_icon_f);
    	}else {
    		notifyIcon.setImageResource(R.drawable.set_icon);
    	}
    	
    	if( SharedData.getInstance().isPushEnabled() ) {
    		pushIcon.setImageResource(R.drawable.set_icon_f);
    	}else {
    		pushIcon.setImageResource(R.drawable.set_icon);
    		// While push is stored as disabled, JPush is stopped every time this screen opens, not
    		// only when the toggle is pressed.
    		JPushTool.stopJPush();
    	}
    	
    	findViewById(R.id.wifi_v).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<>();
				list.add(v);
				// Reports the click to MobileDispatcher with this listener's class name and method
				// signature before the toggle runs; every click handler in these activities opens
				// with the same call.
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/SettingActivity$4", "onClick",
						"onClick(Landroid/view/View;)V");
		        // Reads the current flag, stores its inverse and sets the icon for the new value,
		        // so the icon follows storage as long as nothing else changes the flag while the
		        // screen is open.
		        if( SharedData.getInstance().isWifiOnly() ) {
		        	SharedData.getInstance().setWifiOnly(false);
		        	wifiIcon.setImageResource(R.drawable.set_icon);
		        }else {
		        	SharedData.getInstance().setWifiOnly(true);
		        	wifiIcon.setImageResource(R.drawable.set_icon_f);
		        }
			}
		});
    	
    	findViewById(R.id.notify_v).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/SettingActivity$5", "onClick",
						"onClick(Landroid/view/View;)V");
		        if( SharedData.getInstance().isNotifyEnabled() ) {
		        	SharedData.getInstance().setNotifyEnabled(false);
		        	notifyIcon.setImageResource(R.drawable.set_icon);
		        }else {
		        	SharedData.getInstance().setNotifyEnabled(true);
		        	notifyIcon.setImageResource(R.drawable.set_icon_f);
		        }
			}
		});
    	
    	findViewById(R.id.push_v).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/SettingActivity$6", "onClick",
						"onClick(Landroid/view/View;)V");
		        if( SharedData.getInstance().isPushEnabled() ) {
		        	SharedData.getInstance().setPushEnabled(false);
		        	pushIcon.setImageResource(R.drawable.set_icon);
		        	// Turning push off stops JPush; turning it on below calls initJPush before
		        	// resumeJPush.
		        	JPushTool.stopJPush();
		        }else {
		        	SharedData.getInstance().setPushEnabled(true);
		        	pushIcon.setImageResource(R.drawable.set_icon_f);
		        	JPushTool.initJPush();
		        	JPushTool.resumeJPush();
		        }
			}
		});
        
    	findViewById(R.id.clean_v).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/SettingActivity$7", "onClick",
						"onClick(Landroid/view/View;)V");
				// The loading dialog stays up through the 2000 ms delay and is dismissed at the
				// end of clearCacheTask.
				LoadingDialogHelper.showLoading(SettingActivity.context, false);
				// The deletions run on the handler's thread once the delay has passed, not inside
				// this click.
				handler.postDelayed(clearCacheTask, 2000);
			}
		});
    	
    	//是否登陆判断
    	if( StringUtil.isEmpty(UserSession.getToken()) ) {
    		// The logout row is shown only while UserSession holds a non-empty token.
    		logoutButton.setVisibility(View.GONE);
    	}else {
    		logoutButton.setVisibility(View.VISIBLE);
    	}
    	
    	logoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/SettingActivity$8", "onClick",
						"onClick(Landroid/view/View;)V");
				final MessageDialog dialog = new MessageDialog(SettingActivity.context);
				dialog.setMessage("退出登录");
				dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
				
				dialog.setPositiveButton("确定",new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						List<Object> list = new ArrayList<>();
						list.add(v);
						MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/SettingActivity$8$1", "onClick",
								"onClick(Landroid/view/View;)V");
						dialog.dismiss();
						
						//获得用户的唯一标识符
						String loginCode = UserSession.getUserId();
						// The local session is cleared and the row hidden before the server call,
						// so the screen shows the user as logged out even when LogoutThread later
						// reports failure through what 2.
						UserSession.clearLogin();
						logoutButton.setVisibility(View.GONE);
						// Tells the calling activity that the login state changed.
						SettingActivity.this.setResult(Activity.RESULT_OK);
						
						// With an empty user id no thread is started and no loading dialog is
						// shown.
						if( !com.lanvezo.app.util.StringUtil.isEmpty(loginCode) ) {
							LoadingDialogHelper.showLoading(SettingActivity.context);						
							// LogoutThread receives the static handler and answers through it with
							// what 1 or what 2.
							logoutThread = new LogoutThread(SettingActivity.context, loginCode, handler);
							logoutThread.start();
						}
					}
				});
				
				dialog.setNegativeButton("取消",new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						List<Object> list = new ArrayList<>();
						list.add(v);
						MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/SettingActivity$8$2", "onClick",
								"onClick(Landroid/view/View;)V");
						dialog.dismiss();
					}
				});
				
				View fuckview = SettingActivity.this.getLayoutInflater().inflate(R.layout.text_dialog,  null);
		        TextView text = (TextView)fuckview.findViewById(R.id.text);
		        
		        text.setText("退出登录后，i点点高清不能为您提供更优质的服务\n\n确定要退出么？");

				dialog.setBodyView(fuckview);
				dialog.show();
			}
		});

		// The size label is filled by a task posted 100 ms after onCreate, not during it.
		handler.postDelayed(cacheSizeTask, 100);
    }


	@Override
	public void onDestroy() {
		// The null token removes every pending Runnable and message on the handler, including a
		// queued cache task or logout reply.
		handler.removeCallbacksAndMessages(null);
		if( logoutThread != null && logoutThread.isAlive() ) {
			// Both cancel and interrupt are called so the thread is told to stop by its own flag
			// and also woken from any blocking wait.
			logoutThread.cancel();
			logoutThread.interrupt();
		}
		
		super.onDestroy();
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
		setTopbarLeftbtn(R.drawable.topbar_back, R.string.setting, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/SettingActivity$9", "onClick",
						"onClick(Landroid/view/View;)V");
				SettingActivity.this.finish();
			}
		});

	}
	
	/**
	 * Adds up the sizes of the image, WebView and app cache directories. A null directory or an
	 * exception from getDirSize adds nothing for that directory while the others still count; for
	 * example, 0 bytes of images, 2 MB of WebView data and a throwing app directory give 2 MB. A
	 * total of 0 leaves the label empty instead of showing a formatted zero.
	 */
	Runnable cacheSizeTask = new Runnable() {
		@Override
		public void run() {
			long cacheSize = 0;
			
			File imgCache = ActivityRouter.getImageCacheDir();
			if( imgCache != null ) {
				try {
					cacheSize += ActivityRouter.getDirSize(imgCache);
				}catch(java.lang.Exception ex) {
					Logger.debug(tag, "获得ImageCacheDir大小捕获异常:"+ex.getMessage());
					ex.printStackTrace();
				}
			}
			
			File webviewCache = ActivityRouter.getWebViewCacheDir();
			if( webviewCache != null ) {
				try {
					cacheSize += ActivityRouter.getDirSize(webviewCache);
				}catch(java.lang.Exception ex) {
					Logger.debug(tag, "获得WebViewCacheDir大小捕获异常:"+ex.getMessage());
					ex.printStackTrace();
				}				
			}

			File appCache = ActivityRouter.getAppCacheDir();
			if( appCache != null ) {
				try {
					cacheSize += ActivityRouter.getDirSize(appCache);
				}catch(java.lang.Exception ex) {
					Logger.debug(tag, "获得WebViewCacheDir大小捕获异常:"+ex.getMessage());
					ex.printStackTrace();
				}
			}

			if( cacheSize > 0 ) 
				cleanText.setText(ActivityRouter.formatSize(cacheSize));
			else
				cleanText.setText(""); 			
		}
	};
	
	/**
	 * Deletes the direct children of the three cache directories with File.delete, which returns
	 * false and removes nothing for a non-empty subdirectory, then blanks the size label and
	 * closes the loading dialog.
	 */
	Runnable clearCacheTask = new Runnable() {
		@Override
		public void run() {
			System.gc();
			
			File file = ActivityRouter.getImageCacheDir();
			if (file != null && file.isDirectory()) {
				File[] listFiles = file.listFiles();
				if( listFiles == null )
					return;
				
				for (File f : listFiles) {
					if( f == null )
						continue;
					f.delete();
				}
			}
			
			file = ActivityRouter.getWebViewCacheDir();
			if (file != null && file.isDirectory()) {
				File[] listFiles = file.listFiles();
				if( listFiles == null )
					return;
				
				for (File f : listFiles) {
					if( f == null )
						continue;
					f.delete();
				}
			}
			
			file = ActivityRouter.getAppCacheDir();
			if (file != null && file.isDirectory()) {
				File[] listFiles = file.listFiles();
				if( listFiles == null )
					return;
				
				for (File f : listFiles) {
					if( f == null )
						continue;
					f.delete();
				}
			}

			cleanText.setText("");
			
			// Records under the key "cache_cleard" that a clear has run.
			SharedData.getInstance().put("cache_cleard", true);
			
			LoadingDialogHelper.dismissLoading();
		}
	};
	
}
