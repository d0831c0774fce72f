/*
 * Binds recommended items to grid cells holding an image and a title, and forwards image taps to
 * an OnItemClickListener as the cell position. The caller sets items and listener separately. Each
 * bind reattaches the click handler so that a recycled cell reports its current position.
 */
package com.lanvezo.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvezo.app.R;
import com.lanvezo.app.bean.RecommendBean;
import com.lanvezo.app.util.ImageLoader;
import com.lanvezo.app.util.StringUtil;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.util.ArrayList;
import java.util.List;

public class RecommendAdapter extends BaseAdapter {

	private Activity activity;
	private Context context;
	private ArrayList<RecommendBean> items;
	private OnItemClickListener listener;

	public RecommendAdapter(Activity activity) {
		this.activity = activity;
		// Inflation uses the application context taken from the activity; the activity reference
		// itself is only stored.
		this.context = activity.getApplicationContext();
	}

	public void setListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Stores the list reference without notifying observers, so the grid shows the new items only
	 * when it next asks the adapter for data.
	 */
	public void setItems(ArrayList<RecommendBean> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.cell_xgtj_gridview, null);
			holder.image = (ImageView) convertView.findViewById(R.id.xgtj_image);
			holder.title = (TextView) convertView.findViewById(R.id.xgtj_txt);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A new listener is attached on every bind and captures the final position. The listener
		// field is read at click time, so setting it after binding still takes effect. With no
		// listener set, a tap does nothing beyond the monitor call.
		holder.image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/adapter/RecommendGridAdapter$1", "onClick",
						"onClick(Landroid/view/View;)V");
				if (listener != null) {
					listener.onItemClick(position);
				}
			}
		});
		// The image is loaded only for a non-null item with a non-empty URL; otherwise the
		// ImageView is not touched on this bind.
		if (items.get(position) != null && !StringUtil.isEmpty(items.get(position).getImgUrl())) {
			ImageLoader.displayImage(items.get(position).getImgUrl(), holder.image);
		}
		// A null item shows an empty title.
		holder.title.setText(items.get(position) != null ? items.get(position).getTitle() : "");
		return convertView;
	}

	static class ViewHolder {
		ImageView image;
		TextView title;
	}

	/**
	 * Callback that receives the adapter position of the tapped image.
	 */
	public static interface OnItemClickListener {
		void onItemClick(int position);
	}

}
