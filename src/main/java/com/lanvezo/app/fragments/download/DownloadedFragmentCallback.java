/*
 * Operations the activity hosting DownloadedFragment must provide; the fragment casts its activity
 * to this type in onAttach and calls it to set the title, show loading, show or dismiss dialogs
 * and start pages.
 */
package com.lanvezo.app.fragments.download;

import android.content.Intent;
import android.view.View;

public interface DownloadedFragmentCallback {
	// 收起对话框
	public void dismissDialog();

	// 跳转页面
	public void startPage(Intent intent, Class<?> cls);

	// 设置标题
	public void setTitle(String title);

	// 显示确认对话框
	public void showConfirmDialog(String msg, View contentView,
								  String affirmText, View.OnClickListener affirmListener,
								  String cancelText, View.OnClickListener cancelListener,
								  boolean cancelable);

	// 显示加载进度条
	public void showLoading(boolean show);

	public void setDeleting(boolean deleting);
}
