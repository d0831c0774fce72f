/*
 * Lists the user's play history from FavStore in a SwipeListView, opens a film's detail page when
 * a row is clicked, and deletes one entry or the whole history. Each request goes through
 * getContent with a path string, and taskWorking and taskComplete both branch on that same path. A
 * load swaps items for loadedItems, a single delete triggers a fresh load, and a clear-all empties
 * items in place. The adapter reads items directly, so each change to it is followed by
 * notifyDataSetChanged.
 */
package com.lanvezo.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.lanvezo.app.MainApplication;
import com.lanvezo.app.R;
import com.lanvezo.app.data.FavItem;
import com.lanvezo.app.data.FavStore;
import com.lanvezo.app.dialog.CustomDialogHelper;
import com.lanvezo.app.dialog.OkCancelListener;
import com.lanvezo.app.dialog.VideoAlertHelper;
import com.lanvezo.app.image.DelayedImageView;
import com.lanvezo.app.util.ImageLoader;
import com.lanvezo.app.util.StringUtil;
import com.lanvezo.app.util.TaskListener;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the play history from FavStore in a swipe list. The store is read and changed in
 * taskWorking, and the list is replaced and redrawn in taskComplete.
 */
public class HistoryActivity extends BaseActivity implements TaskListener {

	private final String tag = "HistoryActivity";
	private Context context;
	private SwipeListView listView;
	private HistoryAdapter adapter;
	/**
	 * Backs the adapter. It is replaced by the loaded list after each history load and emptied in
	 * place after clear-all. It starts empty, so the list shows no rows until the first load
	 * finishes.
	 */
	private List<FavItem> items = new ArrayList<FavItem>();
	// Filled by the worker thread; taskComplete hands it to the adapter on the main thread.
	private List<FavItem> loadedItems = items;
	/**
	 * Goes up and down in the two swipe overrides below and is reset to 0 after the whole history
	 * is cleared.
	 */
	private int openCount = 0;// 打开的个数

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		context = this;
		listView = (SwipeListView) findViewById(R.id.swipelistview1);
		adapter = new HistoryAdapter();
		listView.setAdapter(adapter);
		listView.setSwipeListViewListener(new BaseSwipeListViewListener() {
			@Override
			public void a(int position, boolean toRight) {
				openCount++;
				super.a(position, toRight);
			}

			@Override
			public void b(int position, boolean fromRight) {
				openCount--;
				super.b(position, fromRight);
			}

			@Override
			public void a(int position) {
				// Takes the row's id from items at the clicked position and turns it into the
				// string that openDetail sends on. It is final so the alert callbacks can use it.
				final String vid = String.valueOf(items.get(position).id);
				// VIP users go straight to the detail page. Others first see the video alert: OK
				// opens the same page, and cancel hands off to MainApplication.onVideoAlertCancel.
				if (MainApplication.isVip)
					openDetail(vid);
				else {
					VideoAlertHelper.showAlert(HistoryActivity.this,
							new OkCancelListener() {
								@Override
								public void onOk() {
									openDetail(vid);
								}

								@Override
								public void onCancel() {
									MainApplication
											.onVideoAlertCancel(HistoryActivity.this);
								}
							});

				}

				// Runs straight after the branch above and does not wait for the alert to be
				// answered.
				super.a(position);
			}
		});
		setAsyncListener(this);
		getContent("/history.php");
	}

	/**
	 * Draws rows straight from the outer items field, so the activity must call
	 * notifyDataSetChanged whenever it swaps or clears that list.
	 */
	class HistoryAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int pos) {
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Inflates the row and caches its views only when no recycled view is given. A
			// recycled row reuses the holder stored in its tag.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.cell_history2, null);
				holder = new ViewHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.name);
				holder.timeView = (TextView) convertView.findViewById(R.id.time);
				holder.iconView = (DelayedImageView) convertView
						.findViewById(R.id.icon);
				holder.removeButton= (Button)convertView.findViewById(R.id.remove);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();
			final FavItem item = items.get(position);
			holder.titleView.setText(item.title);
			holder.timeView.setText(item.datetime);
			// Loads the icon only when the item has an image URL.
			if (!StringUtil.isEmpty(item.imgurl))
				ImageLoader.displayImage(item.imgurl, holder.iconView);
			// The position is stored on the button and read back in onClick to pick the item to
			// delete. The listener is set again on every bind, so it follows the row's current
			// position.
			holder.removeButton.setTag(position);
			holder.removeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reports the clicked view to MobileDispatcher before handling the click.
					List<Object> list = new ArrayList<Object>();
					list.add(v);
					MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/HistoryActivity$HistoryAdapter$1",
							"onClick", "onClick(Landroid/view/View;)V");
					int pos = (Integer) v.getTag();
					final FavItem selectItem = items.get(pos);
					listView.g();
					listView.b(position);
					listView.a(position);
					// Deletes by id, not by position. The id travels as a string in values[1]: for
					// example, id 42 becomes "42", and taskWorking parses it back to 42.
					getContent("/delhistory.php", "" + selectItem.id);
					// The row is still listed at this point because items is unchanged. It
					// disappears once the delete finishes and taskComplete reloads the history.
					adapter.notifyDataSetChanged();
				}

			});
			return convertView;
		}
	}

	class ViewHolder {
		TextView titleView;
		TextView timeView;
		Button removeButton;
		DelayedImageView iconView;
	}

	/**
	 * Opens FilmDetailActivity with the film id under the "vid" extra.
	 */
	private void openDetail(final String vid) {
		Intent intent = new Intent(HistoryActivity.this, FilmDetailActivity.class);
		intent.putExtra("vid", vid);
		startActivity(intent);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void prepareTopbar() {
		setTopbarLeftbtn(R.drawable.topbar_back, R.string.playhistory,
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						List<Object> list = new ArrayList<Object>();
						list.add(view);
						MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/HistoryActivity$4", "onClick",
								"onClick(Landroid/view/View;)V");
						finish();
					}
				});
		setTopbarRightbtn(null, "编辑", new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				List<Object> list = new ArrayList<Object>();
				list.add(view);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/HistoryActivity$5", "onClick",
						"onClick(Landroid/view/View;)V");
				// The confirm dialog appears only when there is at least one entry.
				if (items.size() > 0)
					confirmClearAll();
			}
		});
	}


	private void confirmClearAll() {
		// OK closes the dialog and requests the clear-all path. Cancel only closes the dialog.
		CustomDialogHelper.showDialog(context, "您确定要删除全部观看记录吗？", null, R.string.ok, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<Object>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/HistoryActivity$2", "onClick",
						"onClick(Landroid/view/View;)V");
				CustomDialogHelper.dismissDialog();
				getContent("/delallhistory.php");
			}
		}, R.string.cancel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<Object>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/HistoryActivity$3", "onClick",
						"onClick(Landroid/view/View;)V");
				CustomDialogHelper.dismissDialog();
			}
		}, true);
	}

	@Override
	public void taskComplete(String key, String[] values) {
		// Branches on values[0], matching it against the same paths this activity passes to
		// getContent.
		if (values[0].equals("/history.php")) {
			// Swaps in the list built in taskWorking and redraws, so from here items refers to
			// that new list.
			items = loadedItems;
			adapter.notifyDataSetChanged();
		} else if (values[0].equals("/delhistory.php")) {
			// A single delete refreshes by reloading the whole history rather than removing the
			// row locally.
			getContent("/history.php");
		} else if (values[0].equals("/delallhistory.php")) {
			// Clears the current list in place, then resets openCount because no rows remain.
			items.clear();
			adapter.notifyDataSetChanged();
			openCount = 0;
		}
	}

	@Override
	public String taskWorking(String[] values) {
		if (values[0].equals("/history.php")) {
			// Builds a new list from the store's history items, so the adapter never holds the
			// collection that getHistoryItems returns. The new list takes effect only when
			// taskComplete assigns it.
			List<FavItem> list = new ArrayList<FavItem>();
			for (FavItem favItem : FavStore.getInstance().getHistoryItems()) {
				list.add(favItem);
			}
			loadedItems = list;
		} else if (values[0].equals("/delhistory.php")) {
			// If values[1] is missing or not a number, id stays at -1 and deleteHistory is still
			// called with it.
			int id = -1;
			try {
				id = Integer.parseInt(values[1]);
			} catch (Exception e) {
			}
			FavStore.getInstance().deleteHistory(id);
		} else if (values[0].equals("/delallhistory.php")) {
			FavStore.getInstance().clearHistory();
		}
		// Returns "ok" for every path, including unknown paths, for which nothing is done.
		return "ok";
	}
}
