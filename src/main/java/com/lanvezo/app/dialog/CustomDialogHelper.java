package com.lanvezo.app.dialog;

import android.content.Context;
import android.view.View;

import com.lanvezo.app.R;

/**
 * Holds one MessageDialog in static fields. Each showDialog call closes the previous dialog before
 * it builds a new one.
 */
public class CustomDialogHelper {
	private static MessageDialog dialog;
	private static Context context;

	public static void dismissDialog() {
		if (ContextChecker.isValid(context) && dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 *
	 * @param context
	 * @param msg
	 *            dialog显示信息
	 * @param msgView
	 *            dialog显示View
	 * @param leftCtl
	 *            左侧按钮显示信息
	 * @param leftListener
	 *            左侧按钮监听
	 * @param rightCtl
	 *            右侧按钮显示信息
	 * @param rightListener
	 *            右侧按钮监听
	 * @param cancelable
	 *            是否可取消
	 */
	public static void showDialog(Context context, String msg, View msgView, int leftCtl,
			View.OnClickListener leftListener, int rightCtl, View.OnClickListener rightListener,
			boolean cancelable) {
		// This is overwritten after dismissDialog, which checks the context the old dialog was
		// built with, not the new one.
		if (ContextChecker.isValid(context)) {
			dismissDialog();
			CustomDialogHelper.context = context;
			dialog = new MessageDialog(CustomDialogHelper.context);
			dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
			dialog.setMessage(msg);
			dialog.setCancelable(cancelable);
			dialog.setPositiveButton(leftCtl, leftListener);
			dialog.setNegativeButton(rightCtl, rightListener);
			dialog.setBodyView(msgView);
			dialog.show();
		}
	}
}
