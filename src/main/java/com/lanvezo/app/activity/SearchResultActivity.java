/*
 * Runs a keyword search against the server and shows paged results in a pull-to-refresh list. A
 * search starts from the launching intent's "keywords" extra, the search button, or the keyboard's
 * search action. Each of these sets the keyword and page fields and then calls search, which saves
 * the keyword and passes the search URL to getContent. taskWorking builds a SearchRequest from
 * those same fields, and taskComplete feeds the reply through handleResult into the shared
 * programs list. Tapping a row opens FilmDetailActivity, straight away for VIP users and after a
 * confirmation alert for everyone else.
 */
package com.lanvezo.app.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvezo.app.MainApplication;
import com.lanvezo.app.R;
import com.lanvezo.app.adapter.ProgramListAdapter;
import com.lanvezo.app.bean.SearchProgram;
import com.lanvezo.app.bean.TaskResult;
import com.lanvezo.app.data.FavStore;
import com.lanvezo.app.dialog.LoadingDialogHelper;
import com.lanvezo.app.dialog.OkCancelListener;
import com.lanvezo.app.dialog.VideoAlertHelper;
import com.lanvezo.app.request.SearchRequest;
import com.lanvezo.app.task.TaskExecutor;
import com.lanvezo.app.util.KeyboardUtil;
import com.lanvezo.app.util.StringUtil;
import com.lanvezo.app.util.TaskListener;
import com.lanvezo.app.util.ToastUtil;
import com.lanvezo.app.view.CustomListView;
import com.lanvezo.app.view.CustomListViewListener;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索
 * 
 */
public class SearchResultActivity extends BaseActivity implements View.OnClickListener, TaskListener, CustomListViewListener {

	private Context context;
	private CustomListView resultList;
	private ProgramListAdapter adapter;
	private EditText searchEdit;
	private ImageView searchButton, clearButton;

	private Button backButton;

	/**
	 * Current search text, read by search to check it and by taskWorking to build the request, so
	 * it must be set before search is called.
	 */
	private String keyword;
	private ArrayList<SearchProgram> programs;
	/**
	 * 1-based page to request; 1 means a fresh search that replaces the list, while larger values
	 * append to it.
	 */
	private int page = 1;

	/**
	 * Page count from the last parsed reply; it stays 0 until a reply arrives, so canLoadMore is
	 * false before the first search.
	 */
	private int totalPages;
	/**
	 * Set once any search is sent; exit reads it to decide whether to report RESULT_OK to the
	 * caller.
	 */
	private boolean searched = false;

	/**
	 * Created in taskWorking and read in taskComplete, carrying the request's outcome into the
	 * result handling.
	 */
	private TaskResult taskResult = null;

	private String vid, epTotal;

	/**
	 * 初始化视图
	 */
	private void initViews() {
		searchEdit = (EditText) findViewById(R.id.search_edit);
		backButton = (Button) findViewById(R.id.search_back_btn);
		backButton.setVisibility(View.VISIBLE);
		searchButton = (ImageView) findViewById(R.id.search_btn);
		clearButton = (ImageView) findViewById(R.id.search_edit_clear);
		resultList = (CustomListView) findViewById(R.id.search_result_list);
	}

	/**
	 * 处理搜索结果的返回值
	 * 
	 * @param rootNode
	 */
	private void handleResult(JsonNode rootNode) {
		// A first page replaces the old results and ends the pull-to-refresh state; later pages
		// are appended and end the load-more state.
		if (page == 1) {
			programs.clear();
			parseResults(rootNode);
			resultList.doneRefresh();
		} else {
			parseResults(rootNode);
			resultList.doneMore();
		}

		// The adapter is handed the same list object each time, so it also sees items appended to
		// it.
		adapter.setPrograms(programs);
	}

	/**
	 * 搜索（使用当前的关键字字段）
	 * 
	 * @param keyword
	 * @param page
	 */
	private void search(String keyword, int page) {
		// Checks the keyword field, not the parameter; an empty or blank keyword shows a toast and
		// closes any loading dialog without sending a request.
		if (this.keyword == null || this.keyword.trim().length() <= 0) {
			ToastUtil.show(context, "请输入搜索内容");
			LoadingDialogHelper.dismissLoading();
			return;
		}

		LoadingDialogHelper.showLoading(context, false);

		// 搜索记录
		FavStore.getInstance().saveSearchKeyword(this.keyword, "" + System.currentTimeMillis());
		searched = true;
		// This URL string must match the ones compared in taskWorking and taskComplete, since both
		// choose their work by urls[0].
		getContent("https://api.video.example/search/index/search");
	}

	/**
	 * 初始化事件监听
	 */
	private void initListeners() {

		// Registers this activity as the listener whose taskWorking and taskComplete methods
		// handle the request.
		setAsyncListener(this);

		RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
		rootLayout.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				List<Object> list = new ArrayList<Object>();
				list.add(v);
				list.add(event);
				// Each handler here first passes its arguments and a method descriptor to
				// MobileDispatcher before doing its own work; a touch on the root layout then
				// hides the keyboard and returns what KeyboardUtil reports.
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/SearchResultActivity$1", "onTouch",
						"onTouch(Landroid/view/View;Landroid/view/MotionEvent;)Z");
				return KeyboardUtil.hideKeyboard(SearchResultActivity.this);
			}
		});

		// programs and adapter are created here, so initListeners must run before any search
		// result is handled.
		programs = new ArrayList<SearchProgram>();
		adapter = new ProgramListAdapter(SearchResultActivity.this);
		resultList.setAdapter(adapter);
		resultList.setListener(this);

		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				List<Object> list = new ArrayList<Object>();
				list.add(parent);
				list.add(view);
				list.add(Integer.valueOf(position));
				list.add(Long.valueOf(id));
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/SearchResultActivity$2", "onItemClick",
						"onItemClick(Landroid/widget/AdapterView;Landroid/view/View;IJ)V");

				// List positions are one ahead of programs indexes: tapping position 3 reads
				// programs.get(2).
				vid = programs.get(position - 1).getVid();
				epTotal = programs.get(position - 1).getEpTotal();
				final String image = programs.get(position - 1).getSmall_image1();
				final String title = programs.get(position - 1).getTitle();

				// VIP users go straight to the detail page; others first see an alert, where OK
				// opens the detail and cancel is handed to MainApplication.
				if (MainApplication.isVip) {
					openDetail(vid, title, image);
				} else {
					VideoAlertHelper.showAlert(SearchResultActivity.this, new OkCancelListener() {
						@Override
						public void onCancel() {
							MainApplication.onVideoAlertCancel(SearchResultActivity.this);
						}

						@Override
						public void onOk() {
							openDetail(vid, title, image);
						}
					});
				}
			}
		});

		searchButton.setOnClickListener(this);

		backButton.setOnClickListener(this);

		clearButton.setOnClickListener(this);

		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				// The clear button shows only while the trimmed text is non-empty; running the
				// check in both callbacks keeps it updated as the text changes.
				if (searchEdit.getText().toString().trim().length() > 0) {
					clearButton.setVisibility(View.VISIBLE);
				} else {
					clearButton.setVisibility(View.GONE);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (searchEdit.getText().toString().trim().length() > 0) {
					clearButton.setVisibility(View.VISIBLE);
				} else {
					clearButton.setVisibility(View.GONE);
				}
			}
		});

		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// Only the search action is handled. An empty keyword just hides the keyboard and
				// consumes the event, while a non-empty one starts page 1 and returns false, so
				// the default editor handling still runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					keyword = searchEdit.getText().toString();
					page = 1;
					if (StringUtil.isEmpty(keyword)) {
						KeyboardUtil.hideKeyboard(searchEdit, context);
						return true;
					}
					search(keyword, page);
				}
				return false;
			}
		});
	}

	/**
	 * 解析接口返回数据
	 * 
	 * @param root
	 */
	private void parseResults(JsonNode root) {
		try {
			// Jackson's findValue returns null for a missing field, so any absent key throws, and
			// the catch ends parsing. Items added before that stay in the list, and if dataMap or
			// totalPages is missing, totalPages keeps its previous value.
			totalPages = root.findValue("dataMap").get("totalPages").asInt();
			JsonNode result = root.findValue("dataMap").findValue("result");
			// A missing result array adds nothing.
			for (int n = 0; result != null && n < result.size(); n++) {
				String vid = result.get(n).findValue("id").asText();
				String title = result.get(n).findValue("title").asText();
				String actors = result.get(n).findValue("actors").asText();
				String tags = result.get(n).findValue("tags").asText();
				String small_image = result.get(n).findValue("small_image1").asText();
				String epTotal = result.get(n).findValue("epTotal").asText();
				String attr = result.get(n).findValue("attr").asText();
				String length = result.get(n).findValue("length").asText();

				SearchProgram program = new SearchProgram(title, actors, tags, small_image, epTotal, attr, length, vid);
				this.programs.add(program);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void openDetail(String vid, String title, String image) {
		// FilmDetailActivity receives the video id, image and title under the keys "vid", "image"
		// and "name".
		Intent intent = new Intent(SearchResultActivity.this, FilmDetailActivity.class);
		intent.putExtra("vid", vid);
		intent.putExtra("image", image);
		intent.putExtra("name", title);
		startActivity(intent);
	}

	@Override
	protected void prepareTopbar() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_result);
		context = this;
		// Views are looked up before listeners are attached because initListeners uses them.
		initViews();
		initListeners();
		page = 1;

		Intent intent = getIntent();
		keyword = intent.getStringExtra("keywords");
		searchEdit.setText("");
		searchEdit.setText(keyword);
		// A search runs on open only when the intent carries a non-blank keyword; otherwise the
		// screen waits for input.
		if (keyword != null && keyword.trim().length() > 0) {
			search(keyword, page);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns true for every key code, so all key-down events are consumed; only back calls
		// exit.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
		}

		return true;
	}

	private void exit() {
		// RESULT_OK is set only if a search was sent during this visit.
		if (searched) {
			setResult(RESULT_OK);
		}
		finish();
	}

	// 下拉刷新或加载更多
	@Override
	public boolean onRefreshOrMore(AbsListView view, boolean isOnRefresh) {
		// Refresh restarts at page 1, while load-more increments page before requesting: from page
		// 2 the request asks for page 3.
		if (isOnRefresh) {
			page = 1;
			search(keyword, page);
		} else {
			page++;
			search(keyword, page);
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		List<Object> list = new ArrayList<Object>();
		list.add(v);
		MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/SearchResultActivity", "onClick",
				"onClick(Landroid/view/View;)V");
		// Search copies the box into keyword and restarts at page 1; clear empties the box, and
		// the text watcher then hides the clear button.
		switch (v.getId()) {
		case R.id.search_btn:
			keyword = searchEdit.getText().toString();
			page = 1;
			search(keyword, page);
			break;

		case R.id.search_back_btn:
			exit();
			break;

		case R.id.search_edit_clear:
			searchEdit.setText("");
			break;
		default:
			break;
		}
	}

	@Override
	public boolean canLoadMore() {
		// With totalPages 3, page 2 allows another load and page 3 stops it.
		return page < totalPages;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void taskComplete(String result, String[] urls) {
		// The loading dialog is closed before the URL check, so it closes whichever task finished.
		LoadingDialogHelper.dismissLoading();

		if (urls[0].equals("https://api.video.example/search/index/search")) {

			FavStore.getInstance().saveSearchKeyword(this.keyword, String.valueOf(System.currentTimeMillis()));

			// TaskExecutor.handleResult receives the taskResult filled in taskWorking; its
			// callback gets the dataMap node, which handleResult then parses.
			TaskExecutor.handleResult(context, result, taskResult, new TaskExecutor.ResultCallback() {
				@Override
				public void dealDataAfterTaskFinished(JsonNode rootNode, JsonNode dataMap_node) {
					handleResult(dataMap_node);
				}
			});
		}

	}

	@Override
	public String taskWorking(String[] urls) {
		String result = null;
		if (urls[0].equals("https://api.video.example/search/index/search")) {
			SearchRequest request = new SearchRequest(context);
			// The request uses the keyword and page fields as they stand when this runs.
			request.setParams(keyword, page);
			taskResult = new TaskResult();
			result = TaskExecutor.execute(context, request, taskResult);
		}
		return result;
	}
}
