/*
 * Runs the app's startup chain as two background steps: Vitamio initialization first, then
 * device-id generation, each started only after the one before it succeeds. The last step sends
 * the activity to its main screen when offline, or to its initial data load when a network is
 * available. A failure at either step shows a dialog whose OK button exits the application.
 * initVitamio is the entry point; the other steps are private and reached only through it.
 */
package com.lanvezo.app.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.lanvezo.app.MainApplication;
import com.lanvezo.app.R;
import com.lanvezo.app.dialog.CustomDialogHelper;
import com.lanvezo.app.user.DeviceIdHelper;
import com.lanvezo.app.util.NetworkUtil;
import com.lanvezo.app.util.StringUtil;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import io.vov.vitamio.Vitamio;

import java.util.ArrayList;
import java.util.List;

public class MainActivityHelper{
	private MainActivity activity=null;
	private Context context =null;

	/**
	 * The parameter is already typed MainActivity, so the instanceof check throws only when null
	 * is passed; context holds the same object as activity.
	 */
	public MainActivityHelper(MainActivity activity) {
		this.activity=activity;
		this.context=activity;
		if (!(activity instanceof MainActivity)) {
			throw new RuntimeException("activiti is not MainActivity");
		}
	}
	
	/**
	 * Shows a dialog with only an OK button; pressing it closes the dialog and exits the whole
	 * application.
	 */
	private void showInitError(String msg) {
		CustomDialogHelper.showDialog(context, msg, null, R.string.ok, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// report the event to the monitoring agent
				List<Object> list = new ArrayList<>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/MainActivityHelper$3", "onClick",
						"onClick(Landroid/view/View;)V");
				CustomDialogHelper.dismissDialog();
				MainApplication.getInstance().exit();
			}
		}, 0, null, true);
	}

	/**
	 * Generates the device id off the main thread; it succeeds when DeviceIdHelper.getDeviceId()
	 * is non-empty afterwards, and onPostExecute then runs on the main thread to either continue
	 * or report the error.
	 */
	private void initDeviceId() {
		AsyncTask<Object, Integer, Boolean> loadInitTask = new AsyncTask<Object, Integer, Boolean>() {
			@Override
			protected Boolean doInBackground(Object... params) {
				new DeviceIdHelper(context).generate();
				return StringUtil.isEmpty(DeviceIdHelper.getDeviceId()) ? false : true;
			}
			@Override
			protected void onPostExecute(Boolean result) {
				if(result) {
					checkLaunchTarget();
				} else {
					String msg = activity.getResources().getString(R.string.init_deviceid_error);
					showInitError(msg);
				}
			}
		};
		loadInitTask.execute();
	}

	private void checkLaunchTarget(){
		// With no network the activity skips the initial data load and goes straight to its main
		// screen.
		if(!NetworkUtil.isNetworkAvailable(context)) {
			activity.goToMainScreen();
		} else {
			activity.loadInitData();
		}
	}

	public void initVitamio() {
		AsyncTask<Object, Integer, Boolean> loadInitTask = new AsyncTask<Object, Integer, Boolean>() {
			@Override
			protected Boolean doInBackground(Object... params) {
				// getIdentifier returns 0 when no raw resource named libarm exists; that id is
				// still passed to Vitamio.initialize, and a false result leads to the error dialog
				// below.
				int id = activity.getResources().getIdentifier("libarm", "raw", activity.getPackageName());
				return Vitamio.initialize(context, id);
			}
			@Override
			protected void onPostExecute(Boolean result) {
				if(result) {
					// Device-id setup starts only after Vitamio reports success, which fixes the
					// order of the chain.
					initDeviceId();
				} else {
					String msg = activity.getResources().getString(R.string.init_vitamio_error);
					// Same exit-only dialog as showInitError, built inline.
					CustomDialogHelper.showDialog(context, msg, null, R.string.ok, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							List<Object> list = new ArrayList<>();
							list.add(v);
							MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/MainActivityHelper$1$1",
									"onClick", "onClick(Landroid/view/View;)V");
							CustomDialogHelper.dismissDialog();
							MainApplication.getInstance().exit();
						}
					}, 0, null, true);
				}
			}
		};
		loadInitTask.execute();
	}
}
