/*
 * Holds the current loading dialog and its context in static fields so any caller can show or hide
 * it. showLoading always tears down the previous dialog first, then builds and shows a new one
 * only if the given context passes ContextChecker.
 */
package com.lanvezo.app.dialog;

import android.content.Context;

public class LoadingDialogHelper {
	private static LoadingDialog2 loadingDialog;
	private static Context context;

	public static void dismissLoading() {
		if (ContextChecker.isValid(context) && loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		// This is cleared even when the dismiss is skipped, so the next showLoading starts from
		// null.
		loadingDialog = null;
	}

	private static void createLoadingDialog(Context context, boolean cancelable) {
		// The context is stored before the check. If the check fails, loadingDialog stays null
		// from dismissLoading and showLoading shows nothing.
		LoadingDialogHelper.context = context;
		if (ContextChecker.isValid(LoadingDialogHelper.context)) {
			loadingDialog = LoadingDialog2.createTransDialog(context);
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.setCancelable(cancelable);
		}
	}

	public static void showLoading(Context context, boolean... cancelable) {
		dismissLoading();
		// With no value, or true, the dialog is cancelable. Only an explicit false, as in
		// showLoading(ctx, false), blocks the back key.
		if (cancelable == null || cancelable.length <= 0 || cancelable[0]) {
			createLoadingDialog(context, true);
		} else {
			createLoadingDialog(context, false);
		}
		if (loadingDialog != null) {
			loadingDialog.show();
		}
	}

}
