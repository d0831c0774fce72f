/*
 * Base for the app's API calls, run as an AsyncTask. Before the call it shows the progress view or
 * a cancellable loading dialog. In the background, when online, it POSTs builder's envelope, or
 * GETs getServerUrl when builder returns null. A usable reply is saved in LocalCacheDao under
 * getCacheId and the URL, then parsed. Offline, the cached reply is parsed instead. Afterwards it
 * hides progress and reports to onPost, with success true only for a non-null result.
 */
package com.fenvelio.knowall.appstore.task;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import com.fenvelio.knowall.appstore.R;
import com.fenvelio.knowall.appstore.bean.Data;
import com.fenvelio.knowall.appstore.custom.LoadingDialog;
import com.fenvelio.knowall.appstore.dao.LocalCacheDao;
import com.fenvelio.knowall.appstore.http.HttpUtils;
import com.fenvelio.knowall.appstore.util.CommonUtility;
import com.fenvelio.knowall.appstore.util.PreferenceUtils;

public abstract class BaseTask<T> extends AsyncTask<Void, Void, T> {
	private View viewProgress;

	private LoadingDialog progressDialog;
	private Context mContext;
	private boolean dialogProgress;
	
	public BaseTask(Context context, View viewProgress, boolean dialogProgress) {
		mContext = context;
		PreferenceUtils.getInstance(context);
		this.viewProgress = viewProgress;
		this.dialogProgress = dialogProgress;
	}

	private void onPre() {}
		
	public abstract T builder();
	
	public abstract T parser(String json);
	
	@Override
	protected T doInBackground(Void... params) {
		try {
			String json = "";
			T data = null;
			if(CommonUtility.isNetworkAvailable(mContext)){
				data = builder();
				// without a request body the url is fetched by GET
				if (data == null) {
					json = HttpUtils.sendHttpRequestByGet(mContext, getServerUrl());
				} else {
					System.out.println(data.toString());
				}
				// Makes up to HttpUtils.RETRY_TIME POST attempts, stopping at the first non-empty
				// reply; "FAIL" is non-empty, so it also ends the loop. For GET the loop sends
				// nothing and only checks the single reply.
				for (int i = 0; i < HttpUtils.RETRY_TIME; i++) {
					if (data != null) {
						json = HttpUtils.sendHttpRequestByPost(mContext, getServerUrl(), (Data<?>) data);
					}
					if (!TextUtils.isEmpty(json)) {
						break;
					}
				}

				if (!TextUtils.isEmpty(json) && !"FAIL".equals(json)) {
					// An empty cache id disables caching. Otherwise an existing row is updated or
					// a missing one inserted, so each id and URL pair holds the latest reply.
					if(!TextUtils.isEmpty(getCacheId())){
						String cache = LocalCacheDao.getInstance().queryCache(getCacheId(), getServerUrl());
						if (TextUtils.isEmpty(cache)) {
							LocalCacheDao.getInstance().insertCacheList(
									getCacheId(), getServerUrl(), json);
						} else {
							LocalCacheDao.getInstance().updateCacheList(
									getCacheId(), getServerUrl(), json);
						}
					}
					data = parser(json);
				} else {
					data = null;
				}
			} else {
				// Offline, the last cached reply is parsed; if parsing throws, the catch returns
				// null and onPost reports failure.
				data = parser(LocalCacheDao.getInstance().queryCache(getCacheId(), getServerUrl()));
			}
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public abstract String getServerUrl();

	public abstract void onPost(boolean success, T o, String failMessage);

	@Override
	protected void onPostExecute(T o) {
		if (viewProgress != null) {
			viewProgress.setVisibility(View.GONE);
		}
		
		if(dialogProgress){
			// progressDialog was created in onPreExecute whenever dialogProgress is true.
			progressDialog.dismiss();
		}
		if (isCancelled()) {
			return;
		}
		// Success depends only on whether the result is non-null; failMessage is passed empty in
		// both cases.
		if (o != null) {
			onPost(true, o, "");
		} else{
			onPost(false, null, "");
		}
	}

	@Override
	protected void onPreExecute() {
		if (viewProgress != null) {
			viewProgress.setVisibility(View.VISIBLE);
		}
		
		if(dialogProgress){
			progressDialog = CommonUtility.showLoadingDialog(mContext, mContext.getString(R.string.loading), true, new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					 // Cancelling the dialog cancels the task and interrupts its background
					 // thread.
					 BaseTask.this.cancel( true); 
				}
			});
		}
		onPre();
	}

	public abstract String getCacheId();
	
}
