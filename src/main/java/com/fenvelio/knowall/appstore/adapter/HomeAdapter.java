/*
 * Builds the home list: the flat app list is cut into rows of up to six apps, and each row shows
 * its slice in a nested grid plus an optional banner image, while row 0 shows a category header
 * instead of a banner. setData fills appAllList with these rows, once in the constructor and again
 * on each addList. getView and setItemData then bind a recycled row view from that list. The
 * selectNum field carries the banner rotation from one setData call to the next. Clicks on banners
 * and header tiles start other activities through the held Context, and each click is first
 * reported to MobileDispatcher.
 */
package com.fenvelio.knowall.appstore.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.fenvelio.knowall.appstore.R;
import com.fenvelio.knowall.appstore.bean.BannerInfo;
import com.fenvelio.knowall.appstore.bean.Columns;
import com.fenvelio.knowall.appstore.bean.HomeItem;
import com.fenvelio.knowall.appstore.bean.SimpleAppInfo;
import com.fenvelio.knowall.appstore.custom.DisScrollGridView;
import com.fenvelio.knowall.appstore.ui.activity.CategoryActivity;
import com.fenvelio.knowall.appstore.ui.activity.CategoryAppActivity;
import com.fenvelio.knowall.appstore.ui.activity.CommonWebActivity;
import com.fenvelio.knowall.appstore.ui.activity.GameDetailActivity;
import com.fenvelio.knowall.appstore.ui.activity.VideoAppActivity;
import com.fenvelio.knowall.appstore.util.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class HomeAdapter extends BaseAdapter {

	/**
	 * Each row keeps a subList view of this list for its apps rather than a copy.
	 */
	private List<SimpleAppInfo> appList;
	private Context context;

	/**
	 * Banners handed out in rotating order, one per row after the first.
	 */
	private List<BannerInfo> advBanners;

	/**
	 * Rows built by setData. The list is only appended to and never cleared, so addList puts its
	 * rows after the existing ones.
	 */
	public List<HomeItem> appAllList = new ArrayList<HomeItem>();

	private String type;
	/**
	 * Category columns for the row-0 header; only lists of size 1 or 2 fill its text and icons.
	 */
	private List<Columns> list;

	/**
	 * Index of the next banner to hand out. It survives between setData calls, so rotation resumes
	 * where it stopped.
	 */
	private int selectNum = 0;

	public HomeAdapter(Context context, List<SimpleAppInfo> appList,
			List<BannerInfo> advBanners, List<Columns> list, String type) {
		this.context = context;
		this.appList = appList;
		this.advBanners = advBanners;
		this.type = type;
		this.list = list;
		// Rows are built eagerly here, so the app and banner lists must already hold their data
		// when the adapter is created.
		setData();
	}

	// Splits the app list into rows of six; every row but the very first gets the next banner in turn.
	private void setData() {
		if (appList != null) {
			int itemCount = 0;
			int size = appList.size();
			// Rounds up so a partial last row still gets a row, e.g. 14 apps give ceil(2.33) = 3
			// rows.
			itemCount = (int) Math.ceil(size / 6.0);

			for (int i = 0; i < itemCount; i++) {
				HomeItem item = new HomeItem();

				// appAllList is empty only while building the very first row, so only row 0 gets
				// no banner; rows appended later by addList all get one.
				if (appAllList.size() == 0) {
					item.setBannerInfo(null);
				} else {
					// With no banners at all, no banner is set on the item, and setItemData hides
					// the image for it.
					if (advBanners != null && advBanners.size() > 0) {
						// Wraps the index once it runs past the end. With two banners, rows 1, 2
						// and 3 get banners 0, 1 and 0.
						if (advBanners.size() == 1) {
							selectNum = 0;
						} else {
							if (selectNum >= advBanners.size()) {
								selectNum = 0;
							}
						}
						item.setBannerInfo(advBanners.get(selectNum));
						selectNum++;
					}
				}
				// Row i covers apps 6i up to 6i+6; min trims the last row. With 14 apps that is
				// 0–5, 6–11 and 12–13.
				item.setAppPartList(appList.subList(i * 6,
						Math.min((i + 1) * 6, size)));
				
				appAllList.add(item);
			}
		}
	}

	/**
	 * Swaps in the new list and builds rows for it only, appending them to the current rows. A
	 * null list is ignored and no refresh happens.
	 */
	public void addList(List<SimpleAppInfo> list) {
		if (list != null) {
			appList = list;

			setData();
			notifyDataSetChanged();
		}
	}

	public int getCount() {
		// Reports zero rows when none have been built.
		return (appAllList != null && appAllList.size() > 0) ? appAllList.size()
				: 0;
	}

	public Object getItem(int position) {
		return appAllList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		ViewHolder holder = null;

		// Inflates and looks up the child views only for a fresh row. A recycled row reuses the
		// holder stored in its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context,
					R.layout.home_list_view_item, null);
			holder.home_game_grid = (DisScrollGridView) convertView
					.findViewById(R.id.home_game_grid);
			holder.logo_iv = (ImageView) convertView.findViewById(R.id.logo_iv);
			holder.category_rl = (RelativeLayout) convertView
					.findViewById(R.id.category_rl);
			holder.category_one_rl = (RelativeLayout) convertView
					.findViewById(R.id.category_one_rl);
			holder.category_two_rl = (RelativeLayout) convertView
					.findViewById(R.id.category_two_rl);
			holder.category_three_rl = (RelativeLayout) convertView
					.findViewById(R.id.category_three_rl);
			holder.category_four_rl = (RelativeLayout) convertView
					.findViewById(R.id.category_four_rl);
			holder.category_two_tv = (TextView) convertView
					.findViewById(R.id.category_two_tv);
			holder.category_four_tv = (TextView) convertView
					.findViewById(R.id.category_four_tv);
			holder.category_two_iv = (ImageView) convertView
					.findViewById(R.id.category_two_iv);
			holder.category_four_iv = (ImageView) convertView
					.findViewById(R.id.category_four_iv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		setItemData(holder, appAllList.get(position), position, parent);
		return convertView;
	}

	private void setItemData(ViewHolder holder, final HomeItem homeItem,
			int position, ViewGroup parent) {

		// Row 0 replaces the banner with the category header; every other row hides the header.
		if (position == 0) {
			holder.logo_iv.setVisibility(View.GONE);
			holder.category_rl.setVisibility(View.VISIBLE);
			if (list != null) {

				// Two columns fill both header slots. One column fills slot two, blanks slot
				// four's text and hides its icon.
				if (list.size() == 2) {
					holder.category_two_tv.setText(list.get(0).getName());
					holder.category_four_tv.setText(list.get(1).getName());

					ImageUtils.with(context).loadListImage(list.get(0).getIcon(),
							holder.category_two_iv, parent, R.drawable.category_one_icon,
							0, true, false, 5);
					ImageUtils.with(context).loadListImage(list.get(1).getIcon(),
							holder.category_four_iv, parent, R.drawable.category_one_icon,
							0, true, false, 5);

					holder.category_two_iv.setVisibility(View.VISIBLE);
					holder.category_four_iv.setVisibility(View.VISIBLE);
				} else if (list.size() == 1) {
					holder.category_two_tv.setText(list.get(0).getName());
					holder.category_four_tv.setText("");

					ImageUtils.with(context).loadListImage(list.get(0).getIcon(),
							holder.category_two_iv, parent, R.drawable.category_one_icon,
							0, true, false, 5);

					holder.category_two_iv.setVisibility(View.VISIBLE);
					holder.category_four_iv.setVisibility(View.GONE);
				}
			} else {
				// A null column list blanks both slots.
				holder.category_two_tv.setText("");
				holder.category_four_tv.setText("");

				holder.category_two_iv.setVisibility(View.GONE);
				holder.category_four_iv.setVisibility(View.GONE);
			}
		} else {
			holder.category_rl.setVisibility(View.GONE);
			// Hides the banner image for rows that were built without a banner.
			if (homeItem.getBannerInfo() == null) {
				holder.logo_iv.setVisibility(View.GONE);
			} else {
				holder.logo_iv.setVisibility(View.VISIBLE);
				
				ImageUtils.with(context).loadListImage(
								homeItem.getBannerInfo().getCoverimg(),
								holder.logo_iv, parent, R.drawable.big_long_pic_default,
								0, true, false, 5);
			}
		}

		// A fresh grid adapter is made on every bind, so a recycled row shows the apps of the row
		// it is now bound to.
		holder.home_game_grid.setAdapter(new GridGameAdapter(context,
				homeItem.getAppPartList()));

		// Listeners are re-set on each bind so they capture this row's homeItem, not the one the
		// view last held.
		holder.logo_iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				List<Object> monitorArgs = new ArrayList<Object>();
				monitorArgs.add(v);
				MobileDispatcher.monitorListener(monitorArgs,
						"com/fenvelio/knowall/appstore/adapter/HomeAdapter$1",
						"onClick", "onClick(Landroid/view/View;)V");
				// clicktype 0 opens a game detail and 1 opens a web page; any other value starts
				// nothing.
				int bannerType = Integer.valueOf(homeItem.getBannerInfo()
						.getClicktype());
				Intent intent = null;
				switch (bannerType) {
				case 0:
					// An empty value becomes gid -1 instead of being parsed.
					int gid = Integer
							.valueOf(TextUtils.isEmpty(homeItem.getBannerInfo()
									.getValue()) ? "-1" : homeItem
									.getBannerInfo().getValue());
					intent = new Intent();
					intent.setClass(context, GameDetailActivity.class);
					intent.putExtra("gid", gid);
					intent.putExtra("appName", homeItem.getBannerInfo()
							.getTitle());
					break;
				case 1:
					intent = new Intent();
					intent.setClass(context, CommonWebActivity.class);
					intent.putExtra("title", homeItem.getBannerInfo().getTitle());
					intent.putExtra("url", homeItem.getBannerInfo().getValue());

					break;
				}
				if (intent != null) {
					context.startActivity(intent);
				}
			}
		});

		// Opens the full category screen for this adapter's type.
		holder.category_one_rl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				List<Object> monitorArgs = new ArrayList<Object>();
				monitorArgs.add(v);
				MobileDispatcher.monitorListener(monitorArgs,
						"com/fenvelio/knowall/appstore/adapter/HomeAdapter$2",
						"onClick", "onClick(Landroid/view/View;)V");
				Intent intent = new Intent();
				intent.setClass(context, CategoryActivity.class);
				intent.putExtra("type", type);
				context.startActivity(intent);
			}
		});

		holder.category_two_rl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				List<Object> monitorArgs = new ArrayList<Object>();
				monitorArgs.add(v);
				MobileDispatcher.monitorListener(monitorArgs,
						"com/fenvelio/knowall/appstore/adapter/HomeAdapter$3",
						"onClick", "onClick(Landroid/view/View;)V");
				// Opens the first column's app list, and only if at least one column exists.
				if (list != null && list.size() > 0) {
					Intent intent = new Intent(context,
							CategoryAppActivity.class);
					intent.putExtra("id", list.get(0).getId());
					intent.putExtra("title", list.get(0).getName());
					context.startActivity(intent);
				}
			}
		});

		holder.category_three_rl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				List<Object> monitorArgs = new ArrayList<Object>();
				monitorArgs.add(v);
				MobileDispatcher.monitorListener(monitorArgs,
						"com/fenvelio/knowall/appstore/adapter/HomeAdapter$4",
						"onClick", "onClick(Landroid/view/View;)V");
				// Opens the video app screen for this adapter's type.
				Intent intent = new Intent(context, VideoAppActivity.class);
				intent.putExtra("type", type);
				context.startActivity(intent);
			}
		});

		holder.category_four_rl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				List<Object> monitorArgs = new ArrayList<Object>();
				monitorArgs.add(v);
				MobileDispatcher.monitorListener(monitorArgs,
						"com/fenvelio/knowall/appstore/adapter/HomeAdapter$5",
						"onClick", "onClick(Landroid/view/View;)V");
				// Slot four maps to the second column, so it needs exactly two columns.
				if (list != null && list.size() == 2) {
					Intent intent = new Intent(context,
							CategoryAppActivity.class);
					intent.putExtra("id", list.get(1).getId());
					intent.putExtra("title", list.get(1).getName());
					context.startActivity(intent);
				}
			}
		});
	}

	/**
	 * Caches the row's child views so getView looks them up only once per inflated view.
	 */
	class ViewHolder {
		public DisScrollGridView home_game_grid;
		public ImageView logo_iv;
		public RelativeLayout category_rl;
		public RelativeLayout category_one_rl;
		public RelativeLayout category_two_rl;
		public RelativeLayout category_three_rl;
		public RelativeLayout category_four_rl;
		public TextView category_two_tv;
		public TextView category_four_tv;
		public ImageView category_two_iv;
		public ImageView category_four_iv;
	}
}
