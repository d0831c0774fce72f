/*
 * Shows a fixed menu from two parallel resource arrays, one icon and one text per row, with the
 * row count taken from iconIds.
 */
package com.lanvezo.app.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvezo.app.R;

public class MoreAdapter extends BaseAdapter {

	private Activity activity;
	private int[] iconIds;
	private int[] textIds;

	public MoreAdapter(Activity activity, int[] iconIds, int[] textIds) {
		this.activity = activity;
		this.iconIds = iconIds;
		this.textIds = textIds;
	}

	@Override
	public int getCount() {
		return this.iconIds == null ? 0 : iconIds.length;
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
	public View getView(int position, View convertView, ViewGroup container) {
		// Every field of a recycled cell is overwritten below, so no reset is needed.
		if (convertView == null) {
			convertView = this.activity.getLayoutInflater().inflate(
					R.layout.cell_more, null);
		}
		
		TextView textview = (TextView) convertView.findViewById(R.id.text);
		// textIds must be at least as long as iconIds, since getCount follows iconIds and both
		// arrays are indexed by position.
		textview.setText(this.textIds[position]);
		
		ImageView imageView = (ImageView) convertView.findViewById(R.id.icon);
		imageView.setImageResource(this.iconIds[position]);

		return convertView;
	}

}
