/*
 * Shows one tab's list of TV entries, fetched through TvListProtocol by a background AsyncTask and
 * drawn by an inner adapter. newInstance stores the tab name and id as arguments. onCreateView
 * reads them, builds the list and starts the first load. Later loads come from the tab becoming
 * visible or from a pull-to-refresh, and these are skipped while the shared static loading flag is
 * set; hiding the tab cancels its task. The host activity, cast to ZbFragmentListener in onAttach,
 * hears loading changes and receives the chosen entry's tid and title.
 */
package com.lanvezo.app.fragments.zhibofragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvezo.app.MainApplication;
import com.lanvezo.app.R;
import com.lanvezo.app.bean.TaskResult;
import com.lanvezo.app.bean.TvContent;
import com.lanvezo.app.dialog.OkCancelListener;
import com.lanvezo.app.dialog.VideoAlertHelper;
import com.lanvezo.app.protocol.TvListProtocol;
import com.lanvezo.app.task.RequestRunner;
import com.lanvezo.app.util.ImageLoader;
import com.lanvezo.app.util.Logger;
import com.lanvezo.app.util.StringUtil;
import com.lanvezo.app.util.ToastUtil;
import com.lanvezo.app.view.CustomListView;
import com.lanvezo.app.view.CustomListViewListener;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class ZbFragment extends Fragment implements CustomListViewListener {

	private int tabId;
	private String tabName;
	private TvContentAdapter adapter;
	private CustomListView listView;
	private AsyncTask<String, Object, String> loadTask;
	private boolean viewCreated = false;
	private Context context;
	private List<TvContent> contents = null;
	private TaskResult lastResult = null;
	/**
	 * Static, so one flag is shared by every ZbFragment: while any tab is loading, refresh
	 * gestures and visibility loads in the other tabs are skipped.
	 */
	private static boolean loading = false;
	private ZbFragmentListener listener;

	/**
	 * onCreateView reads these arguments back under the keys "tab" and "tabId".
	 */
	public static final Fragment newInstance(String tab, int tabId) {
		Fragment fragment = new ZbFragment();
		Bundle data = new Bundle();
		data.putString("tab", tab);
		data.putInt("tabId", tabId);
		fragment.setArguments(data);
		return fragment;
	}

	/**
	 * Always ends the refresh and clears the loading flag, even for null data. Null data leaves
	 * the current list untouched, and so does an empty or non-array "list", which only shows a
	 * toast, and a list with an entry that fails to parse.
	 */
	private void handleResult(JsonNode data) {
		this.listView.doneRefresh();
		this.loading = false;
		if (this.listener != null)
			this.listener.setLoading(false);
		if (data != null) {
			// findValue searches the whole tree, so the first "list" field found anywhere inside
			// data is used, not only a top-level one.
			JsonNode list = data.findValue("list");
			if (list != null && list.isArray() && list.size() >= 1) {
				List<TvContent> parsed = new ArrayList<TvContent>();
				ObjectMapper mapper = new ObjectMapper();
				try {
					for (int i = 0; i < list.size(); i++) {
						TvContent content = mapper.readValue(list.get(i)
								.traverse(), TvContent.class);
						parsed.add(content);
					}
					// The old entries are replaced only after every item has parsed, so a failure
					// partway through keeps the previous list on screen.
					this.contents.clear();
					this.contents.addAll(parsed);
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtil.show(this.context, "解析列表数据失败");
				}
			} else
				ToastUtil.show(this.context, "返回列表数据为空");
		}
	}

	private void createTask() {
		this.loadTask = new AsyncTask<String, Object, String>() {

			protected String doInBackground(String... params) {
				// lastResult is reassigned after each attempt, so onPostExecute sees the result of
				// the final attempt.
				lastResult = null;
				int i = 0;
				// Up to three attempts; a refreshed token or an unknown result counts as one
				while (i < 3) {
					TaskResult result = new TaskResult();
					TvListProtocol protocol = new TvListProtocol(context);
					protocol.setTabId(tabId);
					try {
						// RequestRunner fills result and returns an action string; SUCCESS, ERROR
						// and REFRESH_ERROR end the loop at once.
						String action = RequestRunner.run(context, protocol, result);
						if (action.equals("SUCCESS")) {
							return action;
						} else if (action.equals("REFRESHED")) {
							i++;
							continue;
						} else if (action.equals("ERROR")) {
							return action;
						} else if (action.equals("REFRESH_ERROR"))
							return action;
						i++;
					} catch (Exception e) {
						e.printStackTrace();
						result.setErrorCode(-1);
						result.setErrorMsg(e.getMessage());
						return "ERROR";
					} finally {
						// This runs on every exit from an attempt, including the returns above and
						// the catch, so lastResult holds this attempt's result.
						lastResult = result;
					}
				}
				// This is reached after three non-final attempts, for example REFRESHED,
				// REFRESHED, REFRESHED.
				return "ERROR";
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				// A cancelled task never reaches onPostExecute, so the refresh indicator and
				// loading flag are reset here. Clearing loadTask lets loadData build a fresh task
				// next time.
				listView.doneRefresh();
				loading = false;
				if (listener != null)
					listener.setLoading(false);
				loadTask = null;
			}

			protected void onPostExecute(String action) {
				// Every branch goes through handleResult, so the refresh indicator and loading
				// flag are reset whatever the outcome.
				if (action.equals("ERROR")) {
					handleResult(null);
					if (lastResult != null) {
						String errorMsg = lastResult.getErrorMsg();
						if (errorMsg == null)
							errorMsg = "请求异常";
						ToastUtil.show(context, errorMsg);
					}
				} else if (action.equals("REFRESH_ERROR")) {
					handleResult(null);
					String errorMsg = context.getResources().getString(
							R.string.refresh_token_error);
					ToastUtil.show(context, errorMsg);
				} else if (action.equals("SUCCESS")) {
					// The data is cast to JsonNode. If the cast throws, a toast is shown and the
					// finally block still calls handleResult, with null.
					if (lastResult != null && lastResult.getData() != null) {
						JsonNode node = null;
						try {
							node = (JsonNode) lastResult.getData();
							if (node == null) {
								ToastUtil.show(
										context,
										context.getResources().getString(
												R.string.get_data_error));
								return;
							}
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtil.show(
									context,
									context.getResources().getString(
											R.string.get_data_error));
						} finally {
							handleResult(node);
						}
					} else
						handleResult(null);
				} else
					handleResult(null);
			}

			protected void onPreExecute() {
				loading = true;
				if (listener != null)
					listener.setLoading(true);
			}
		};
	}

	/**
	 * An AsyncTask runs only once, so a missing or finished task is replaced. A running task is
	 * left alone, and a pending one is started.
	 */
	private void loadData() {
		if (this.loadTask == null
				|| this.loadTask.getStatus() == AsyncTask.Status.FINISHED)
			createTask();
		if (this.loadTask.getStatus() == AsyncTask.Status.RUNNING)
			;
		else if ((this.loadTask != null)
				&& (this.loadTask.getStatus() == AsyncTask.Status.PENDING)) {
			this.loadTask.execute();
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_zb, container, false);
		this.listView = ((CustomListView) view.findViewById(R.id.listview_zb));
		this.tabName = getArguments().getString("tab");
		this.tabId = getArguments().getInt("tabId");

		View footer = inflater.inflate(R.layout.common_listview_footer, null);
		this.listView.addFooterView(footer);
		this.contents = new ArrayList<TvContent>();
		this.adapter = new TvContentAdapter();
		this.listView.setListener(this);
		this.listView.setAdapter(this.adapter);
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				List<Object> args = new ArrayList<Object>();
				args.add(parent);
				args.add(view);
				args.add(Integer.valueOf(position));
				args.add(Long.valueOf(id));
				MobileDispatcher.monitorListener(args,
						"com/lanvezo/app/fragments/zhibofragment/ZbFragment$1",
						"onItemClick",
						"onItemClick(Landroid/widget/AdapterView;Landroid/view/View;IJ)V");
				// Positions are offset by one, so position 1 maps to contents[0]. Positions
				// outside 1..size, such as 0, are ignored.
				if ((position >= 1) && (position <= contents.size())) {
					final int tid = contents.get(position - 1).getTid();
					final String title = contents.get(position - 1).getTitle();
					// VIP users open the entry directly. Others first see the video alert: OK
					// forwards tid and title to the listener, and Cancel hands the activity to
					// MainApplication.
					if (MainApplication.isVip) {
						ZbFragment.this.listener.onContentSelected(tid, title);
					} else {
						VideoAlertHelper.showAlert(getActivity(),
								new OkCancelListener() {

									@Override
									public void onOk() {
										if (listener != null) {
											listener.onContentSelected(tid,
													title);
										}
									}

									@Override
									public void onCancel() {
										MainApplication.onVideoAlertCancel(getActivity());
									}
								});
					}
				}
			}

		});
		// setUserVisibleHint loads only once viewCreated is true, so a tab's first load comes from
		// here.
		this.loadData();
		this.viewCreated = true;
		return view;
	}

	class TvContentAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// contents stays null until onCreateView creates it, so the count is zero before then.
			return ZbFragment.this.contents == null ? 0
					: ZbFragment.this.contents.size();
		}

		@Override
		public Object getItem(int position) {
			// The click handler reads contents directly, so item and id lookups are not used.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every field is rewritten. Each image view is cleared when its
			// URL is empty, rather than left with whatever it showed before.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.cell_fragment_zb, null);
			}
			TvContent content = contents.get(position);

			TextView name = (TextView) convertView.findViewById(R.id.name);
			name.setText(content.getName());

			TextView title = (TextView) convertView.findViewById(R.id.title);
			title.setText(content.getTitle());

			TextView title2 = (TextView) convertView.findViewById(R.id.title2);
			title2.setText(content.getTitle2());

			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
			String strIcon = content.getIcon();
			if (!StringUtil.isEmpty(strIcon)) {
				ImageLoader.displayImage(strIcon, icon);
			} else {
				icon.setImageDrawable(null);
			}

			ImageView program_icon = (ImageView) convertView
					.findViewById(R.id.program_icon);
			String strPic = content.getPic();
			if (!StringUtil.isEmpty(strPic)) {
				ImageLoader.displayImage(strPic, program_icon);
			} else {
				program_icon.setImageDrawable(null);
			}

			return convertView;
		}
	}

	/**
	 * Only pull-to-refresh is supported; load-more is off.
	 */
	public boolean canLoadMore() {
		return false;
	}

	public void onAttach(Activity activity) {
		if (activity != null)
			this.context = activity.getApplicationContext();
		try {
			// An activity that is not a ZbFragmentListener makes this cast throw. The exception is
			// logged and listener stays null.
			this.listener = ((ZbFragmentListener) activity);
		} catch (Exception e) {
			Logger.error("ZbFragment", "onAttach catch exception:" + e.getMessage());
		}
		super.onAttach(activity);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Becoming visible loads only if no tab is loading and the view exists. Becoming hidden
		// cancels this tab's task, whose onCancelled resets the shared flag.
		if (isVisibleToUser) {
			Log.e("ZbFragment", "tabId " + this.tabId + " visible");
			if ((!this.loading) && (this.viewCreated))
				loadData();
		} else {
			Log.e("ZbFragment", "tabId " + this.tabId + " not visible");
			if (this.loadTask != null)
				this.loadTask.cancel(true);
		}
	}

	public boolean onRefreshOrMore(AbsListView view, boolean refresh) {
		// Only a refresh gesture starts a load, and not while any tab is loading; the return value
		// is false either way.
		if ((!loading) && (refresh))
			loadData();
		return false;
	}

	public void onDetach() {
		super.onDetach();
		Log.e("ZbFragment", "onDetach " + this.tabName);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
}
