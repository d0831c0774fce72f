/*
 * Feeds an expandable list with up to two groups of products from an IDianDianModel. Group 0 lists
 * the user's own products, or one placeholder row when there are none. Group 1 appears only when
 * the model allows it and lists the products flagged to be shown. Each product row has an action
 * button whose image and enabled state follow the activity flag in the shared UserInfo, so
 * setActivityFlag changes how buttons are drawn on the next bind. All button clicks go through one
 * listener, which reads the row position from a ViewTag on the button and asks the
 * XinJiangActivity to show a dialog.
 */
package com.lanvezo.app.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvezo.app.R;
import com.lanvezo.app.activity.XinJiangActivity;
import com.lanvezo.app.bean.IDianDianModel;
import com.lanvezo.app.bean.IDianDianProduct;
import com.lanvezo.app.bean.UserInfo;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProductAdapter implements ExpandableListAdapter {

	private IDianDianModel model = null;

	private UserInfo userInfo;
	private XinJiangActivity activity;
	/**
	 * One instance serves every action button. It first passes the clicked view to
	 * MobileDispatcher.monitorListener, then relies on the ViewTag set in getChildView to learn
	 * which group and row was clicked.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			List<Object> list = new ArrayList<>();
			list.add(v);
			MobileDispatcher.monitorListener(list, "com/lanvezo/app/adapter/XinJiangAdapter$1", "onClick",
					"onClick(Landroid/view/View;)V");
			try {
				ViewTag tag = (ViewTag) v.getTag();
				int groupPosition = tag.groupPosition;
				int childPosition = tag.childPosition;
				// For group 0 the dialog opens only when the model has a product list; any other
				// group opens it unconditionally. The third argument is always 0.
				if (groupPosition == 0) {// 我的订购
					// 退订
					if (model.getMyProduct() != null)
						activity.showDialog(groupPosition, childPosition, 0);
				} else {// 为你推荐
					// 订购
					activity.showDialog(groupPosition, childPosition, 0);
				}
			} catch (Exception e) {
				// A missing or wrongly typed tag, or any exception from showDialog, is caught and
				// only its message is printed to standard error, so the click has no further
				// effect.
				System.err.println(e.getMessage());
			}
		}
	};

	public ProductAdapter(UserInfo userInfo, IDianDianModel model,
			XinJiangActivity activity) {
		this.userInfo = userInfo;
		this.model = model;
		this.activity = activity;
	}

	public IDianDianModel getModel() {
		return model;
	}

	/**
	 * Writes into the UserInfo passed to the constructor, so the caller's object changes too.
	 * Buttons pick up the new flag when their rows are next bound.
	 */
	public void setActivityFlag(String activityFlag) {
		this.userInfo.setActivityFlag(activityFlag);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		FrameLayout tag1;
		FrameLayout tag2;
		ImageView btn;
		// Rows can be reused across both groups, so every branch below sets the visibility of both
		// tag frames explicitly.
		if (convertView == null)
			convertView = activity.getLayoutInflater().inflate(
					R.layout.cell_xinjiang_block_child, null);

		tag1 = (FrameLayout) convertView.findViewById(R.id.child_tag1);
		tag2 = (FrameLayout) convertView.findViewById(R.id.child_tag2);
		btn = (ImageView) convertView.findViewById(R.id.btn);

		if (groupPosition == 0) {// 我的订购

			// A non-empty list shows the button frame. Otherwise tag1 is shown as the placeholder,
			// which matches the count of 1 returned by getChildrenCount.
			if (model.getMyProduct() != null
					&& model.getMyProduct().size() > 0) {// 有我的订购

				tag1.setVisibility(View.GONE);
				tag2.setVisibility(View.VISIBLE);
				btn.setImageResource(R.drawable.tuiding);

				// While the flag equals SERVICE_REFUNDING, every button in this group shows the
				// in-progress image and is disabled. Any other flag, including null, restores the
				// normal enabled button.
				if (userInfo.getActivityFlag() != null
						&& userInfo.getActivityFlag().equals(
								"SERVICE_REFUNDING")) {// 正在退定
					btn.setImageResource(R.drawable.tuidinging);
					btn.setEnabled(false);
				} else {
					btn.setImageResource(R.drawable.tuiding);
					btn.setEnabled(true);
				}

				// A fresh ViewTag is set on each bind, so a recycled button reports its current
				// position rather than the one it was first drawn for.
				btn.setTag(new ViewTag(groupPosition, childPosition));
				btn.setOnClickListener(clickListener);
			} else {
				tag1.setVisibility(View.VISIBLE);
				tag2.setVisibility(View.GONE);
			}
		} else {// 新疆推荐
			tag1.setVisibility(View.GONE);
			tag2.setVisibility(View.VISIBLE);
			btn.setTag(new ViewTag(groupPosition, childPosition));
			btn.setOnClickListener(clickListener);

			// Group 1 follows the same rule but keys on SERVICE_PAYING.
			if (userInfo.getActivityFlag() != null
					&& userInfo.getActivityFlag().equals("SERVICE_PAYING")) {// 正在订购
				btn.setImageResource(R.drawable.buying);
				btn.setEnabled(false);
			} else {
				btn.setImageResource(R.drawable.dinggou);
				btn.setEnabled(true);
			}
		}

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Group 0 always has at least one row: the product count, or 1 for the placeholder when
		// the list is null or empty. Three owned products give 3 rows; none give 1.
		if (groupPosition == 0) {
			if (model.getMyProduct() != null && model.getMyProduct().size() > 0) {
				return model.getMyProduct().size();
			} else {
				return 1;
			}
		} else {
			// Other groups count only buy products whose needShow() is true, walking the whole
			// list on each call. Five products with two shown give two rows; a null list gives
			// zero.
			int i = 0;
			if (model.getBuyProduct() != null) {
				Iterator<IDianDianProduct> products = model.getBuyProduct()
						.iterator();
				while (products.hasNext()) {
					if (products.next().needShow()) {
						i++;
					}
				}
			}
			return i;
		}
	}

	@Override
	public long getCombinedChildId(long groupId, long childId) {
		return 0;
	}

	@Override
	public long getCombinedGroupId(long groupId) {
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		// Group 0 is always present; the second group exists only when showBuyList() is true.
		return model.showBuyList() ? 2 : 1;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		TextView title;

		if (convertView == null)
			convertView = activity.getLayoutInflater().inflate(
					R.layout.cell_xinjiang_block_group, null);

		title = (TextView) convertView.findViewById(R.id.group_title);
		// Titles come from string resources: group 0 gets my_subscribe, every other group gets
		// recommend_subscribe.
		if (groupPosition == 0) {// 我的订购
			title.setText(R.string.my_subscribe);
		} else {
			title.setText(R.string.recommend_subscribe);
		}

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	/**
	 * Position pair stored on a button's tag so the shared click listener can recover which row
	 * was clicked.
	 */
	class ViewTag {
		int groupPosition;
		int childPosition;

		public ViewTag(int groupPosition, int childPosition) {
			this.groupPosition = groupPosition;
			this.childPosition = childPosition;
		}
	}
}
