/*
 * Shows a list of categories and opens the tapped one in WebViewActivity. onCreate binds
 * NaviAdapter to a CustomListView with a footer, registers this activity as the async listener,
 * shows the loading dialog and calls getContent with the list URL. That URL is the task key:
 * taskWorking builds a CategoryListRequest only for it, and taskComplete parses the response into
 * the adapter only for it. Pull-to-refresh repeats the same load. There is no paging.
 */
package com.lanvezo.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.AbsListView;

import com.lanvezo.app.R;
import com.lanvezo.app.adapter.NaviAdapter;
import com.lanvezo.app.adapter.NaviAdapter.CellClickListener;
import com.lanvezo.app.bean.Category;
import com.lanvezo.app.bean.TaskResult;
import com.lanvezo.app.dialog.LoadingDialogHelper;
import com.lanvezo.app.request.CategoryListRequest;
import com.lanvezo.app.task.TaskExecutor;
import com.lanvezo.app.task.TaskExecutor.ResultCallback;
import com.lanvezo.app.user.UserSession;
import com.lanvezo.app.util.TaskListener;
import com.lanvezo.app.view.CustomListView;
import com.lanvezo.app.view.CustomListViewListener;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.List;

public class NaviActivity extends BaseActivity implements CustomListViewListener, 
	CellClickListener, TaskListener{

	private final String TAG = "NaviActivity";

	private Context context;
	private NaviAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_navi);

		context = this;
		CustomListView listview = (CustomListView) findViewById(R.id.listview1);
		listview.addFooterView(getLayoutInflater().inflate(
				R.layout.navi_footer, null));
		adapter = new NaviAdapter(this);
		adapter.setCellListener(this);
		listview.setAdapter(adapter);
		listview.setListener(this);

		// Registers taskWorking and taskComplete as the handlers for getContent, before the first
		// getContent call.
		setAsyncListener(this); // NOT FORGET!!!

		LoadingDialogHelper.showLoading(context, false);
		getContent("https://videoapi.example/video/category_list");
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns false so the system handles it. Every other key is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return true;
	}

	@Override
	protected void prepareTopbar() {
		setTopbarLogoWithItem(R.string.navi);
		setTopbarLogo(false);
		setTopbarTitle(R.string.navi);
		setTopbarRightLayout(true, false, false, false);
	}

	/**
	 * The category's nickname is parsed as the id. Text that is not a number leaves -1, and the
	 * tap is ignored. For id 999999 the category's icon value is opened directly as the page URL.
	 * Any other id builds a category_go URL from getCid() and the session token.
	 */
	@Override
	public void cellClick(int index) {
		Category category = adapter.getCategory(index);
		int cid = -1;
		try {
			cid = Integer.parseInt(category.getNickname());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (cid != -1) {
			if (cid == 999999) {
				// handle h5 page
				Intent intent = new Intent(this,
						WebViewActivity.class);
				intent.putExtra("naviurl", category.getIcon());
				intent.putExtra("naviname", category.getName());
				startActivity(intent);

			} else {
				String url = "https://videoapi.example/video/category_go?cid=" + category.getCid() + "&token="
						+ UserSession.getToken();
				Intent intent = new Intent(this,
						WebViewActivity.class);
				intent.putExtra("naviurl", url);
				intent.putExtra("naviname", category.getName());
				startActivity(intent);
			}

			HashMap<String, String> umengEvent = new HashMap<String, String>();
			umengEvent.put("item_name", category.getName());
		}
	}

	@Override
	public boolean onRefreshOrMore(AbsListView view, boolean isRefresh) {
		if (isRefresh) {
			LoadingDialogHelper.showLoading(context, false);
			getContent("https://videoapi.example/video/category_list");
		}
		return false;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public boolean canLoadMore() {
		return false;
	}

	@Override
	public String taskWorking(String[] params) {
		String json = null;
		// Any other key leaves json null.
		if (params[0].equals("https://videoapi.example/video/category_list")) {
			CategoryListRequest request = new CategoryListRequest(context);
			taskResult = new TaskResult();
			json = TaskExecutor.execute(context, request, taskResult);
		}
		return json;
	}

	/**
	 * Shared by taskWorking, which fills it, and taskComplete, which passes it to handleResult.
	 */
	private TaskResult taskResult = null;
	@Override
	public void taskComplete(String json, String[] complete) {
		// The loading dialog is dismissed on every completion, whatever its key.
		LoadingDialogHelper.dismissLoading();
		if (complete[0]
				.equals("https://videoapi.example/video/category_list")) {
			TaskExecutor.handleResult(
					context, json, taskResult, new ResultCallback() {
						@Override
						public void dealDataAfterTaskFinished(
								JsonNode contentNode, JsonNode statusNode) {
							// Null content or a null parse result leaves the current categories
							// shown.
							if (contentNode != null) {
								List<Category> categories = adapter
										.parseCategories(contentNode);
								if (categories != null) {
									adapter.setCategories(categories);
								}
							}
						}
					});
		}
	}
}
