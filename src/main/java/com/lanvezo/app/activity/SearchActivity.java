/*
 * Shows a search page whose expandable list has two groups that stay expanded: stored search
 * history and hot words fetched from the server. A footer below the list carries a clear-history
 * button and an optional image ad. Each resume calls loadHotWords, which reads history from
 * FavStore and requests hot words on a background AsyncTask; the callback passes the parsed data
 * to applyResult, which refills the adapter and hands the ad node to showAd. Typing, tapping an
 * entry or pressing the search key sets keyword and calls startSearch, which opens
 * SearchResultActivity for a result, and a RESULT_OK reply reloads history.
 */
package com.lanvezo.app.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvezo.app.R;
import com.lanvezo.app.adapter.SearchHistoryAdapter;
import com.lanvezo.app.ad.AdMplus;
import com.lanvezo.app.ad.AdMplusParser;
import com.lanvezo.app.ad.AdUrlReportThread;
import com.lanvezo.app.ad.AdMaterial;
import com.lanvezo.app.bean.TaskResult;
import com.lanvezo.app.data.FavStore;
import com.lanvezo.app.dialog.LoadingDialogHelper;
import com.lanvezo.app.request.HotWordsRequest;
import com.lanvezo.app.task.TaskExecutor;
import com.lanvezo.app.util.ActivityRouter;
import com.lanvezo.app.util.ImageLoader;
import com.lanvezo.app.util.KeyboardUtil;
import com.lanvezo.app.util.Logger;
import com.lanvezo.app.util.ScreenUtil;
import com.lanvezo.app.util.StringUtil;
import com.lanvezo.app.util.ToastUtil;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity {

	private final String tag = "SearchActivity";

	/**
	 * Group order matters: index 0 holds history, the only group whose rows start a search from
	 * the child-click listener, and index 1 holds hot words, matching the order of adapter.setData
	 * arguments.
	 */
	private static String[] groupTitles = { "历史搜索", "热门搜索榜" };
	
	private EditText searchEdit;
	private Button clearHistoryButton;	
	private ImageView searchButton;
	private Button backButton;
	private ExpandableListView listView;
	private SearchHistoryAdapter adapter;
	private ImageView clearInputButton;
	
	private Context context;
	
	private String keyword;
	
	private ArrayList<String> historyList;
	private ArrayList<String> hotList;
	
	private FrameLayout adLayout;
	private ImageView adImage;
	private ImageLoader imageLoader = null;
	
	/**
	 * Start time of the last hot-word request; together with loading it limits loadHotWords to one
	 * request per 10 seconds.
	 */
	private long lastLoadTime = 0;
	/**
	 * Set from onPreExecute until the task finishes or is cancelled; onActivityResult skips its
	 * history reload while it is true.
	 */
	private boolean loading = false;
	private AsyncTask<String, Void, String> loadTask = null;
	/**
	 * Written on the worker thread for each request and read in onResult on the UI thread; set to
	 * null when the task sees cancellation.
	 */
	private TaskResult taskResult = null;
	/**
	 * Matched against the literal 1 in onActivityResult, so both must change together.
	 */
	private final int requestCode = 1;
	
	//判断SearchActivity是用于导航还是搜索
	private boolean isRoot = true;
	
	/**
	 * Runs only when no load is active and at least 10000 ms have passed since the last start:
	 * after a start at t=20000, a resume at t=25000 is ignored and one at t=30000 starts a task.
	 * The timestamp is set before the task runs, so a failed request also blocks retries for 10
	 * seconds.
	 */
	private void loadHotWords(){
		if(!this.loading && (System.currentTimeMillis() - this.lastLoadTime >= 10000L)){
			this.lastLoadTime = System.currentTimeMillis();
			this.loadTask = new AsyncTask<String, Void, String>() {
				protected void onPreExecute() {				
					loading = true;
					LoadingDialogHelper.showLoading(context, false);
				}
				protected String loadData(String... params) {
					// History is read on the worker thread, so historyList stays null until the
					// first load reaches this line.
					historyList = FavStore.getInstance().getList("4");
					
					HotWordsRequest rp = new HotWordsRequest(context);
					taskResult = new TaskResult();
					String result = TaskExecutor.execute(context, rp, taskResult);
					
					// A cancel during the blocking request replaces the response with "ERROR" and
					// drops taskResult; a cancelled AsyncTask delivers its result to onCancelled,
					// not onPostExecute.
					if (isCancelled()) {
						TaskExecutor.cancel();
						taskResult = null;
						result = "ERROR";
					}
					return result;
				}
				@Override
				protected String doInBackground(String... params) {
					return loadData(params);
				}
				// Must clear loading and the dialog itself, because onResult never runs after a
				// cancel and a stuck loading flag would block every later load.
				protected void onCancelled() {
					Logger.debug(tag,"onCancelled...");
					TaskExecutor.cancel();
					loading = false;
					LoadingDialogHelper.dismissLoading();
					super.onCancelled();
				}
				protected void onPostExecute(String result) {
					onResult(result);
				}
				// Clears the flag and dialog first, then lets TaskExecutor.handleResult process
				// the raw result; the callback passes the data node to applyResult.
				protected void onResult(String result) {
					loading = false;
					LoadingDialogHelper.dismissLoading();
					TaskExecutor.handleResult(context, result, taskResult, new TaskExecutor.ResultCallback(){
	                    public void dealDataAfterTaskFinished(JsonNode param, JsonNode data) {
	                        applyResult(data);
	                    }
	                });
				}
			};
			this.loadTask.execute();
		}
	}
	
	/**
	 * Hides the ad first and shows it again only if the first material has a URL, a type, and is
	 * GIF, JPG or PNG; any other type returns with the ad hidden and no impression reported.
	 */
	private void showAd(AdMplus ad) {
		this.adLayout.setVisibility(View.GONE);
		if (null != ad) {
			List<AdMaterial> mtrs = ad.getMaterials();
			if (null != mtrs && mtrs.size() >= 1) {
				AdMaterial mtr = mtrs.get(0);
				if (null != mtr && !StringUtil.isEmpty(mtr.getUrl()) && null != mtr.getType()) {
					int iw = mtr.getW();
					int ih = mtr.getH();
					// Scales the image to full screen width, keeping aspect ratio with integer
					// division: a 640x100 material on a 1080-pixel screen gets height 100*1080/640
					// = 168. Without positive sizes the existing layout params stay.
					if (iw > 0 && ih > 0) {
						FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
						int sw = ScreenUtil.getScreenWidth(this.context);
						int sh = ih * sw / iw;
						lp.width = sw;
						lp.height = sh;
						this.adImage.setLayoutParams(lp);
					}
					switch (mtr.getType()) {
					case GIF:
						this.imageLoader.displayImage(mtr.getUrl(), this.adImage, true);
						break;
					case JPG:
					case PNG:
						this.imageLoader.displayImage(mtr.getUrl(), this.adImage, false);
						break;
					default:
						return;
					}
					this.adLayout.setVisibility(View.VISIBLE);
					
					// 报展示路点
					List<String> impressionUrls = AdMplusParser.getImpressionUrls(ad);
					if (null != impressionUrls && impressionUrls.size() > 0) {
						new AdUrlReportThread(impressionUrls, null).start();
					}
					
					// Without a click-through URL the listener is cleared, so an earlier ad's
					// handler does not stay on the reused layout.
					if (!StringUtil.isEmpty(ad.getClickThroughUrl())) {
						this.adLayout.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								List<Object> args = new ArrayList<Object>();
								args.add(v);
								MobileDispatcher.monitorListener(args, "com/lanvezo/app/activity/SearchActivity$2", "onClick", "onClick(Landroid/view/View;)V");
								// Opens the ad URL first, then reports the click URLs on a
								// separate thread.
								ActivityRouter.openUrl(SearchActivity.this, ad.getClickThroughUrl());
								// 报点击路点
								List<String> clickUrls = AdMplusParser.getClickUrls(ad);
								if (null != clickUrls && clickUrls.size() > 0) {
									new AdUrlReportThread(clickUrls, null).start();
								}
							}
						});
					} else this.adLayout.setOnClickListener(null);
				}
			}
		}
	}
	
	/**
	 * Inflates the footer holding the ad frame and clear-history button, keeps the ad views in
	 * fields for showAd, and returns the button for setupListeners to store; the ad stays hidden
	 * until showAd finds valid material.
	 */
	private Button addFootLayout() {
		View view = getLayoutInflater().inflate(R.layout.search_foot, null);
		this.adLayout = (FrameLayout) view.findViewById(R.id.layout_ad);
		this.adImage = (ImageView) this.adLayout.findViewById(R.id.image_ad);
		Button clearHistoryButton = (Button) view.findViewById(R.id.search_clear_history);
		this.adLayout.setVisibility(View.GONE);
		this.listView.addFooterView(view);
		return clearHistoryButton;
	}

	/**
	 * Hot words are replaced only when "data" is a non-empty array, so a missing or empty list
	 * leaves the previous words on screen; the ad is parsed from "ad_mplus" either way. findValue
	 * searches the whole tree, so these keys may sit at any depth.
	 */
	private void applyResult(JsonNode data) {
		if (data != null) {
			JsonNode dataNode = data.findValue("data");
			if (dataNode != null && dataNode.isArray() && dataNode.size() > 0) {
				hotList.clear();
				for(int i=0;i<dataNode.size();i++){
					hotList.add(dataNode.get(i).asText());
				}
				adapter.setData(this.historyList, this.hotList);
			}
			this.showAd(AdMplusParser.parse(data.findValue("ad_mplus")));
			
		}
	}
	
	/**
	 * Must run after findViews, since every listener attaches to a view found there; it also
	 * creates the adapter that later setData calls use.
	 */
	private void setupListeners() {
		RelativeLayout layoutRoot = (RelativeLayout)findViewById(R.id.root_layout);
		layoutRoot.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				List<Object> args = new ArrayList<Object>();
				args.add(v);
				args.add(event);
				MobileDispatcher.monitorListener(args, "com/lanvezo/app/activity/SearchActivity$3", "onTouch", "onTouch(Landroid/view/View;Landroid/view/MotionEvent;)Z");
				// The keyboard helper's return value decides whether the touch is consumed.
				return KeyboardUtil.hideKeyboard(SearchActivity.this);
			}
		});
		
		// The footer is added before setAdapter, the order ListView required for footers before
		// API 19.
		this.clearHistoryButton = this.addFootLayout();
		
		adapter = new SearchHistoryAdapter(groupTitles,this);
		this.listView.setAdapter(adapter);
		
		this.listView.setGroupIndicator(null);
		for (int i = 0; i < groupTitles.length; i++) {
	         this.listView.expandGroup(i); // 使expandableListview所有group全部展开
	     }
		
		
		this.listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				List<Object> args = new ArrayList<Object>();
				args.add(parent);
				args.add(v);
				args.add(Integer.valueOf(groupPosition));
				args.add(Integer.valueOf(childPosition));
				args.add(Long.valueOf(id));
				MobileDispatcher.monitorListener(args, "com/lanvezo/app/activity/SearchActivity$4", "onChildClick", "onChildClick(Landroid/widget/ExpandableListView;Landroid/view/View;IIJ)Z");
				// Only rows in group 0, the history, search from here, using the row's text as the
				// keyword.
				if(groupPosition == 0){
					TextView textView = (TextView)v.findViewById(R.id.search_list_item_txt);
					keyword = textView.getText().toString();
					startSearch();
				}
				return false;
			}
		});
		
		this.listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
	        @Override
	        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
	            List<Object> args = new ArrayList<Object>();
	            args.add(parent);
	            args.add(v);
	            args.add(Integer.valueOf(groupPosition));
	            args.add(Long.valueOf(id));
	            MobileDispatcher.monitorListener(args, "com/lanvezo/app/activity/SearchActivity$5", "onGroupClick", "onGroupClick(Landroid/widget/ExpandableListView;Landroid/view/View;IJ)Z");
	            // Returning true consumes group clicks, so the groups expanded above can never be
	            // collapsed.
	            return true;
	        }
	    });
		
		adapter.setListener(new SearchHistoryAdapter.OnSearchActionListener(){
			@Override
			public void onEmptyStateChanged(boolean isVisible) {
				if(isVisible){
					clearHistoryButton.setVisibility(View.VISIBLE);
				}
				else{
					clearHistoryButton.setVisibility(View.GONE);
				}
			}
			@Override
			public void onHistoryDeleted(int position) {
				// Position -1 is ignored; otherwise the entry is removed from FavStore by its text
				// and from the list at that index, then the adapter is refreshed.
				if(position != -1){
					String keyStr = historyList.get(position);
					FavStore.getInstance().remove(keyStr);
					historyList.remove(position);
					
					adapter.setData(historyList, hotList);
				}
			}
			@Override
			public void onKeywordClicked(String keywordStr) {
				keyword = keywordStr;
				startSearch();
			}
			
		});
		
		clearInputButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> args = new ArrayList<Object>();
				args.add(v);
				MobileDispatcher.monitorListener(args, "com/lanvezo/app/activity/SearchActivity$7", "onClick", "onClick(Landroid/view/View;)V");
				searchEdit.setText("");
			}
		});
		
		clearHistoryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> args = new ArrayList<Object>();
				args.add(v);
				MobileDispatcher.monitorListener(args, "com/lanvezo/app/activity/SearchActivity$8", "onClick", "onClick(Landroid/view/View;)V");
				// Store and in-memory list are cleared together, so a later reload from FavStore
				// matches the screen.
				FavStore.getInstance().clear();
				historyList.clear();
				adapter.setData(historyList, hotList);
			}
		});
		
		this.searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				List<Object> args = new ArrayList<Object>();
				args.add(v);
				MobileDispatcher.monitorListener(args, "com/lanvezo/app/activity/SearchActivity$9", "onClick", "onClick(Landroid/view/View;)V");
				keyword = searchEdit.getText().toString();
				startSearch();
			}
		});
		
		this.searchEdit.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			// Runs before the edit and so sees the old text; afterTextChanged below corrects the
			// clear button from the new text.
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				if(searchEdit.getText().toString().trim().length() > 0){
					clearInputButton.setVisibility(View.VISIBLE);
					searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
				}
				else{
					clearInputButton.setVisibility(View.GONE);
					searchEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
				}
			}
			public void afterTextChanged(Editable s) {
				if(searchEdit.getText().toString().trim().length() > 0){
					clearInputButton.setVisibility(View.VISIBLE);
				}
				else{
					clearInputButton.setVisibility(View.GONE);
				}
			}
		});
		
		this.searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Blank input on the search action only hides the keyboard and consumes the event;
				// other input starts a search and returns false, leaving default IME handling to
				// run.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					keyword = searchEdit.getText().toString();
					if(keyword == null || keyword.trim().equals("")){
						KeyboardUtil.hideKeyboard(searchEdit, context);
						return true;
					}
					else{
						startSearch();
					}
				}
				return false;
			}
		});
		
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				List<Object> args = new ArrayList<Object>();
				args.add(v);
				MobileDispatcher.monitorListener(args, "com/lanvezo/app/activity/SearchActivity$12", "onClick", "onClick(Landroid/view/View;)V");
				finish();
			}
		});
	}
	
	private void findViews() {
		searchEdit = (EditText) findViewById(R.id.search_edit);
		searchButton = (ImageView) findViewById(R.id.search_btn);
		backButton = (Button) findViewById(R.id.search_back_btn);
		
		// isRoot starts true and nothing in this class changes it, so the back button stays hidden
		// here.
		if(isRoot){
			backButton.setVisibility(View.GONE);
		}else{
			backButton.setVisibility(View.VISIBLE);
		}
		
		clearInputButton = (ImageView) findViewById(R.id.search_edit_clear);
		
		listView = (ExpandableListView)findViewById(R.id.search_list);
		
	}
	
	@Override
	protected void prepareTopbar() {}	
	
	/**
	 * Blank or whitespace-only keywords only show a toast; otherwise the untrimmed keyword goes
	 * out as the "keywords" extra.
	 */
	private void startSearch(){
		if (keyword != null && keyword.trim().length() > 0) {
			Intent intent = new Intent(this, SearchResultActivity.class);
			intent.putExtra("keywords", keyword);
			
			// 返回时通过resultCode判断是否更新历史
			startActivityForResult(intent,requestCode);
			
		} else {
			ToastUtil.show(this.context, "请输入搜索内容");
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {        
		// Only a RESULT_OK reply to request 1 reloads history, and not while a hot-word load runs,
		// since that load reads history itself.
		switch (requestCode) {
		case 1:
			if(resultCode == RESULT_OK){
				if(!this.loading){
					historyList = FavStore.getInstance().getList("4");
					adapter.setData(historyList, hotList);
				}
			}
		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		context = this;
		findViews();
		
		setupListeners();
		
		// Created after setupListeners, which is fine because listeners touch hotList only on
		// later events and applyResult fills it.
		hotList = new ArrayList<String>();
		this.imageLoader = new ImageLoader(this.context);
	}

	@Override
	public void onPause() {
		// Cancels the running load with interruption and drops the reference, so the next resume
		// builds a new task; onCancelled then clears loading.
		if (null != this.loadTask) {
			while (!this.loadTask.isCancelled()) {
				this.loadTask.cancel(true);
			}
			this.loadTask = null;
		}
		
		super.onPause();
	}

	@Override
	public void onResume() {
		// Each resume asks for hot words, subject to the 10-second throttle in loadHotWords.
		this.loadHotWords();
		super.onResume();
	}
	
	/**
	 * While isRoot holds, the back key is consumed so it cannot close this page; other keys get
	 * the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		//作为导航页时禁止返回键
		if(isRoot){
			if(keyCode == KeyEvent.KEYCODE_BACK){
				return true;
			}else{
				return super.onKeyDown(keyCode, event);
			}
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
	
}
