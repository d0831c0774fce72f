/*
 * Loads the video list a page at a time with VideoListRequestTask: initData(false) reloads page 1
 * and replaces the adapter, initData(true) appends the next page, and onPost moves currentPage
 * forward or back to 1. canLoad blocks a second request until onPost has run, and both reaching
 * the bottom and pulling down start a request only while it is set. A receiver registered while
 * resumed redraws the rows on each download event.
 */
package com.fenvelio.knowall.appstore.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvelio.knowall.appstore.R;
import com.fenvelio.knowall.appstore.adapter.VideoGameAdapter;
import com.fenvelio.knowall.appstore.bean.Data;
import com.fenvelio.knowall.appstore.bean.VideoInfo;
import com.fenvelio.knowall.appstore.config.GlobalConfig;
import com.fenvelio.knowall.appstore.custom.DropDownListView;
import com.fenvelio.knowall.appstore.down.DownloadManager;
import com.fenvelio.knowall.appstore.request.VideosRespBody;
import com.fenvelio.knowall.appstore.task.VideoListRequestTask;
import com.fenvelio.knowall.appstore.util.AsyncUtils;
import com.fenvelio.knowall.appstore.util.CommonUtility;
import com.fenvelio.knowall.appstore.util.PreferenceUtils;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.util.Arrays;
import java.util.List;

/** The paged list of video apps of a column type (extra "type"), with pull to refresh. */
public class VideoAppActivity extends Activity implements View.OnClickListener, AbsListView.OnScrollListener,
		DropDownListView.IXListViewListener {
	private DropDownListView common_list_view;
	private View footerView;
	private VideoGameAdapter adapter;
	protected List<VideoInfo> videoList;
	/**
	 * false until the first reply, so no pull or scroll load starts before it.
	 */
	protected boolean canLoad;
	/**
	 * true after a full page, which is when onScroll may add the footer and load more.
	 */
	protected boolean hasMoreData;
	/**
	 * The next page to ask for; back to 1 after a short page or a reload.
	 */
	private int currentPage = 1;
	private String type;

	/** Rows read the managed download states on every bind, so each state change redraws them. */
	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MobileDispatcher.enterActivityLifeCycleMethod(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drop_down_only_list_view);
		type = getIntent().getStringExtra("type");
		findViewById(R.id.home_title_bar).setVisibility(View.VISIBLE);
		TextView title = (TextView) findViewById(R.id.title_left_tv);
		title.setText(R.string.video_title);
		title.setOnClickListener(this);
		ImageView sub = (ImageView) findViewById(R.id.sub_option_iv);
		sub.setVisibility(View.VISIBLE);
		sub.setImageResource(R.drawable.pic_save_narmal);
		sub.setOnClickListener(this);
		common_list_view = (DropDownListView) findViewById(R.id.common_list_view);
		common_list_view.setXListViewListener(this);
		common_list_view.setEmptyView(findViewById(R.id.net_null_rl));
		footerView = LayoutInflater.from(this).inflate(R.layout.drop_down_list_footer, null);
		initData(false);
		MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onCreate");
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(stateReceiver, new IntentFilter(DownloadManager.ACTION));
		// adapter stays null until the first successful reply.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onPause() {
		unregisterReceiver(stateReceiver);
		super.onPause();
	}

	public void initData(final boolean isLoadMore) {
		if (!isLoadMore) {
			// A load-more keeps the page that the previous onPost advanced to.
			currentPage = 1;
		}
		AsyncUtils.execute(new VideoListRequestTask(this, null, true, currentPage, type) {
			@Override
			public void onPost(boolean success, Data<VideosRespBody> data, String failMessage) {
				if (success) {
					// 200 in the head status means success; any other status shows the head's
					// message.
					if (200 == data.getHead().getSt()) {
						videoList = data.getBody().getVideoList();
						setViewData(isLoadMore);
						// The footer is only added by a load-more, which needs hasMoreData;
						// checking it before it is updated removes this load's footer.
						if (hasMoreData) {
							common_list_view.removeFooterView(footerView);
						}
						// Fewer rows than GlobalConfig.PAGE_SIZE ends paging; e.g. with a page
						// size of 10, 10 rows move on to the next page while 7 stop.
						if (videoList != null && videoList.size() < GlobalConfig.PAGE_SIZE) {
							hasMoreData = false;
							currentPage = 1;
						} else {
							hasMoreData = true;
							currentPage++;
						}
					} else {
						if (901 == data.getHead().getSt()) {
							PreferenceUtils.setStringValue(PreferenceUtils.SESSION_I, "");
						}
						CommonUtility.showToast(VideoAppActivity.this, data.getHead().getMsg());
					}
				}
				// Runs on failure too, so the bottom state always ends and loading is enabled
				// again.
				common_list_view.onBottomComplete();
				canLoad = true;
				super.onPost(success, data, failMessage);
			}
		});
	}

	protected void setViewData(boolean isLoadMore) {
		if (isLoadMore) {
			adapter.addList(videoList);
		} else {
			// A reload builds a new adapter from this page alone, dropping earlier pages.
			adapter = new VideoGameAdapter(this, videoList);
			common_list_view.setAdapter(adapter);
		}
		// The scroll listener is set only once data exists.
		common_list_view.setOnScrollListener(this);
	}

	@Override
	public void onClick(View v) {
		MobileDispatcher.monitorListener(Arrays.<Object>asList(v), "com/fenvelio/knowall/appstore/ui/activity/VideoAppActivity", "onClick", "onClick(Landroid/view/View;)V");
		if (v.getId() == R.id.title_left_tv) {
			finish();
		} else if (v.getId() == R.id.sub_option_iv) {
			startActivity(new Intent(this, DownloadManagerActivity.class));
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Acts only when the last row shows and the list is off the top; e.g. first 5, visible 10,
		// total 15 qualifies.
		if (firstVisibleItem == 0 || firstVisibleItem + visibleItemCount != totalItemCount) {
			return;
		}
		if (CommonUtility.isNetworkAvailable(this) && hasMoreData && videoList != null && videoList.size() > 0 && canLoad) {
			canLoad = false;
			// Removed first: a failed load leaves its footer, which must not be added twice.
			common_list_view.removeFooterView(footerView);
			common_list_view.addFooterView(footerView);
			initData(true);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onRefresh() {
		if (canLoad) {
			canLoad = false;
			// A pull reloads page 1 only when no request is running.
			initData(false);
		}
	}

	@Override
	public void onLoadMore() {
	}
}
