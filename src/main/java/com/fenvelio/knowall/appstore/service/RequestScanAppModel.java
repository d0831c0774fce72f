/*
 * Keeps one shared model that, once started, records user-installed packages and their version
 * codes in ManageService.installedMap and then asks the server for a session id. start must run
 * before the private steps, because it is what sets context. The session reply updates the stored
 * id that HttpBuilder reads when stamping request heads.
 */
package com.fenvelio.knowall.appstore.service;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.fenvelio.knowall.appstore.bean.Data;
import com.fenvelio.knowall.appstore.request.LoginRespBody;
import com.fenvelio.knowall.appstore.task.SessionRequestTask;
import com.fenvelio.knowall.appstore.util.AsyncUtils;
import com.fenvelio.knowall.appstore.util.PreferenceUtils;

import java.util.List;

public final class RequestScanAppModel {
	private static RequestScanAppModel instance = null;
	private Context context;
	/**
	 * Bound to the Looper of the thread that constructs the instance, so posted work runs on that
	 * thread.
	 */
	private Handler handler = new Handler();
	
	/**
	 * The context argument is not used here; this only creates the instance.
	 */
	public static synchronized void createInstance(Context context) {
		if(instance == null)	{
			instance = new RequestScanAppModel();
		}		
	}
	
	public static RequestScanAppModel getInstance() {
		if(instance == null)	{
			instance = new RequestScanAppModel();
		}
		return instance;
	}
	
	public void start(Context context) {
		this.context = context.getApplicationContext();
		// Both steps run in order, scan first, on the handler's thread after start has returned.
		handler.post(new Runnable() {
			@Override
			public void run() {
				getInstalledApp();
				requestSession();
			}
		});
	}
	
	public RequestScanAppModel() {
		
	}
	
	private void getInstalledApp() {
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(0);
		for (int i = 0; i < packages.size(); i++) {
			PackageInfo packageInfo = packages.get(i);
			// 判断是否为系统预装软件
			if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
				ManageService.installedMap.put(packageInfo.packageName, packageInfo.versionCode);
			}
		}
	}
	
	private void requestSession() {
		SessionRequestTask task = new SessionRequestTask(context, null, false) {
			@Override
			public void onPost(boolean success, Data<LoginRespBody> o,
					String failMessage) {
				super.onPost(success, o, failMessage);
				// Status 200 stores the new session id. Status 901 clears it, so the next
				// setHeadData call fetches a fresh one. Any other status leaves the stored id
				// unchanged.
				if(success) {
					if(200 == o.getHead().getSt()) {
						PreferenceUtils.setStringValue(PreferenceUtils.SESSION_I, o.getHead().getI());
					} else if(901 == o.getHead().getSt()) {
						PreferenceUtils.setStringValue(PreferenceUtils.SESSION_I, "");
					}
				}
			}
		};
		AsyncUtils.execute(task, new Void[0]);
	}
}
