/*
 * Drives a two-column category grid. parseCategories turns a JSON array into a filtered Category
 * list, and setCategories installs it. Each list row shows the categories at indices 2 * position
 * and 2 * position + 1. A tap on a cell hands that category's index in the full list to the
 * CellClickListener.
 */
package com.lanvezo.app.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvezo.app.R;
import com.lanvezo.app.bean.Category;
import com.lanvezo.app.util.ImageLoader;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

public class NaviAdapter extends BaseAdapter {

	private List<Category> categories;
	Activity activity;

	public NaviAdapter(Activity activity) {
		this.activity = activity;
	}

	private int getCategoryCount() {

		return this.categories != null ? this.categories.size() : 0;
	}

	/**
	 * Returns null when no list is set or when position is at or past its end; position is
	 * expected to be non-negative.
	 */
	public Category getCategory(int position) {
		if (this.categories != null && position < this.categories.size()) {
			return this.categories.get(position);
		} else {
			return null;
		}
	}

	/**
	 * Returns null for a null, JSON-null, non-array or empty node. Each element is read with
	 * findValue, which also searches nested objects. A missing key makes the chained call throw;
	 * the exception is caught and printed, and the list built before that element is returned.
	 */
	public List<Category> parseCategories(JsonNode jsonObj) {
		if (jsonObj == null || jsonObj.isNull() || !jsonObj.isArray()
				|| jsonObj.size() < 1) {
			return null;
		}

		List<Category> categories = null;
		try {

			categories = new ArrayList<Category>();
			for (int i = 0; i < jsonObj.size(); i++) {
				Category item = new Category();
				item.setName(jsonObj.get(i).findValue("name").asText());
				item.setCid(jsonObj.get(i).findValue("cid").asText());
				item.setIcon(jsonObj.get(i).findValue("icon").asText());
				item.setLevel(jsonObj.get(i).findValue("level").asInt());
				item.setNickname(jsonObj.get(i).findValue("nickname").asText());

				// Categories with any of four fixed names are left out of the parsed list, and so
				// is a null name.
				if (item.getName() != null && !item.getName().equals("看看新闻")
						&& !item.getName().equals("第一财经")
						&& !item.getName().equals("东方购物")
						&& !item.getName().equals("阿基米德")) {
					categories.add(item);
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return categories;
	}

	private CellClickListener cellListener;

	public void setCellListener(CellClickListener listener) {
		this.cellListener = listener;
	}

	/**
	 * Shared by both cells of every row; the tag holds the category's index in the full list, not
	 * the row position. With no listener set, the click is ignored.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			List<Object> views = new ArrayList<Object>();
			views.add(v);
			MobileDispatcher.monitorListener(views,
					"com/lanvezo/app/adapter/NaviAdapter$1", "onClick",
					"onClick(Landroid/view/View;)V");
			if (cellListener != null)
				cellListener.cellClick(Integer.parseInt(v.getTag().toString()));
		}
	};

	/**
	 * A null or empty list is ignored, so the categories already shown stay in place.
	 */
	public void setCategories(List<Category> categories) {
		if (categories == null || categories.size() < 1) {
			return;
		}
		this.categories = categories;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Two categories per row, rounded up: 5 categories give (5 + 1) / 2 = 3 rows.
		return this.categories != null ? (this.categories.size() + 1) / 2 : 0;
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
		if (convertView == null) {
			convertView = this.activity.getLayoutInflater().inflate(
					R.layout.cell_navi, null);
		}

		LinearLayout navCell1 = (LinearLayout) convertView
				.findViewById(R.id.navi_cell1);
		TextView name1 = (TextView) convertView
				.findViewById(R.id.cell_navi_name1);

		ImageView icon1 = (ImageView) convertView
				.findViewById(R.id.cell_navi_icon1);

		// For every row that getCount reports, position * 2 is below the category count, so the
		// left cell always has a category.
		name1.setText(categories.get(position * 2).getName());
		final String left_url = categories.get(position * 2).getIcon();
		final String left_name = categories.get(position * 2).getName();
		// Four categories have bundled drawables, chosen by name.
		if ("看看新闻".equals(left_name)) {
			icon1.setImageResource(R.drawable.navi_kkxw);
		} else if ("东方购物".equals(left_name)) {
			icon1.setImageResource(R.drawable.navi_dfgw);
		} else if ("第一财经".equals(left_name)) {
			icon1.setImageResource(R.drawable.navi_dycj);
		} else if ("阿基米德".equals(left_name)) {
			icon1.setImageResource(R.drawable.navi_ajmd);
		} else if (left_url != null) {
			ImageLoader.displayImage(left_url, icon1);
		}
		navCell1.setTag(position * 2);
		navCell1.setOnClickListener(clickListener);

		LinearLayout navCell2 = (LinearLayout) convertView
				.findViewById(R.id.navi_cell2);
		TextView name2 = (TextView) convertView
				.findViewById(R.id.cell_navi_name2);
		ImageView icon2 = (ImageView) convertView
				.findViewById(R.id.cell_navi_icon2);
		// Made visible first because a recycled row may have hidden it for an odd last category.
		navCell2.setVisibility(View.VISIBLE);
		// Example: with 5 categories, row 2 shows index 4 on the left, and 2 * 2 + 1 equals 5, so
		// the right cell is hidden while INVISIBLE keeps its space.
		if (position * 2 + 1 == getCategoryCount()) {
			// 数组越界了，是奇数的时候，不显示第二个
			navCell2.setVisibility(View.INVISIBLE);
		} else {
			name2.setText(categories.get(position * 2 + 1).getName());
			final String right_url = categories.get(position * 2 + 1).getIcon();
			final String right_name = categories.get(position * 2 + 1).getName();

			// Uses the same name-to-drawable mapping as the left cell, tested in a different
			// order; any other name loads the remote icon when it is not null.
			if ("第一财经".equals(right_name)) {
				icon2.setImageResource(R.drawable.navi_dycj);
			} else if ("阿基米德".equals(right_name)) {
				icon2.setImageResource(R.drawable.navi_ajmd);
			} else if ("看看新闻".equals(right_name)) {
				icon2.setImageResource(R.drawable.navi_kkxw);
			} else if ("东方购物".equals(right_name)) {
				icon2.setImageResource(R.drawable.navi_dfgw);
			} else if (right_url != null) {
				ImageLoader.displayImage(right_url, icon2);
			}
			navCell2.setTag(position * 2 + 1);
			navCell2.setOnClickListener(clickListener);
		}

		return convertView;
	}

	public interface CellClickListener {
		public void cellClick(int positon);
	}

}
