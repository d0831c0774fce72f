/*
 * Feeds the category grid from a list of Columns, binding each entry's name and icon into a row
 * view that may be recycled. The icon loads through ImageUtils, with a placeholder drawable shown
 * until it arrives.
 */
package com.fenvelio.knowall.appstore.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvelio.knowall.appstore.R;
import com.fenvelio.knowall.appstore.bean.Columns;
import com.fenvelio.knowall.appstore.util.ImageUtils;

import java.util.List;

/** The category grid: an icon and a name per category. */
public class CategoryAdapter extends BaseAdapter {
	private final Context context;
	private final List<Columns> list;

	public CategoryAdapter(Context context, List<Columns> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the grid asks for no rows at all.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A view is inflated only when none is offered for reuse. A recycled view is rebound in
		// full below, because it may still show another category.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.store_category_item, null);
		}
		Columns item = list.get(position);
		((TextView) convertView.findViewById(R.id.category_name_tv)).setText(item.getName());
		ImageUtils.with(context).loadImage(item.getIcon(), (ImageView) convertView.findViewById(R.id.category_icon_iv),
				R.drawable.category_one_icon);
		return convertView;
	}
}
