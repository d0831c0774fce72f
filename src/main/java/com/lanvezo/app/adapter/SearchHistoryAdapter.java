/*
 * Drives an expandable search panel whose group titles come from a caller-supplied array. Group 0
 * lists past search keywords one per row; group 1 lays out popular keywords three to a row. Every
 * group and child row is inflated from the same layout, which holds both a single-keyword layout
 * and a three-slot hot layout, and each bind shows only the one it needs. User actions reach the
 * owning screen only through OnSearchActionListener: deleting a history entry, tapping a hot
 * keyword, and a has-history flag reported each time setData is called.
 */
package com.lanvezo.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvezo.app.R;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.util.ArrayList;
import java.util.List;

public class SearchHistoryAdapter extends BaseExpandableListAdapter{
	
	private String[] groups;
	private ArrayList<String> historyItems;
	private ArrayList<String> hotItems;
	private Context context;
	private OnSearchActionListener listener;
	
	/**
	 * Callbacks to the owning screen: onHistoryDeleted receives the history index,
	 * onKeywordClicked the tapped hot keyword, and onEmptyStateChanged is true when the history
	 * list has at least one entry.
	 */
	public static interface OnSearchActionListener{
		void onHistoryDeleted(int pos);
		void onKeywordClicked(String keyword);
		void onEmptyStateChanged(boolean hasHistory);
	}
	
	public void setListener(OnSearchActionListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Stores both lists by reference and reports whether history is non-empty (false for null or
	 * empty, true otherwise) before refreshing. The listener must be set before this call to
	 * receive that report.
	 */
	public void setData(ArrayList<String> historyItems, ArrayList<String> hotItems){
		this.hotItems = hotItems;
		this.historyItems = historyItems;
		if(this.historyItems == null || this.historyItems.size() < 1){
			if(listener != null){
				listener.onEmptyStateChanged(false);
			}
		}else{
			if(listener != null){
				listener.onEmptyStateChanged(true);
			}
		}
		this.notifyDataSetChanged();
	}
	
	/**
	 * One instance serves all history delete buttons. The history index comes from the Integer tag
	 * set in getChildView, read back through toString and Integer.valueOf, so the tag must hold a
	 * number. Without a listener nothing happens.
	 */
	View.OnClickListener deleteListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			List<Object> list = new ArrayList<>();
			list.add(v);
			MobileDispatcher.monitorListener(list, "com/lanvezo/app/adapter/SearchListAdapter$4", "onClick",
					"onClick(Landroid/view/View;)V");
			if(listener != null){
				String tag = v.getTag().toString();
				listener.onHistoryDeleted(Integer.valueOf(tag));
			}
		}
	};
	
	public SearchHistoryAdapter(String[] groups, Context _context){
		this.groups = groups;
		this.context = _context;
	}

	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.search_list_item, null);
			holder.layout = (RelativeLayout)convertView.findViewById(R.id.search_list_item_layout);
			holder.label = (TextView)convertView.findViewById(R.id.search_list_item_txt);
			holder.deleteButton = (ImageView)convertView.findViewById(R.id.search_list_item_delete);
			holder.hotLayout = (LinearLayout)convertView.findViewById(R.id.search_hot_item_layout);
			holder.hotText1 = (TextView)convertView.findViewById(R.id.hotTxt1);
			holder.hotText2 = (TextView)convertView.findViewById(R.id.hotTxt2);
			holder.hotText3 = (TextView)convertView.findViewById(R.id.hotTxt3);
			holder.hotItem1 = (RelativeLayout)convertView.findViewById(R.id.hot1);
			holder.hotItem2 = (RelativeLayout)convertView.findViewById(R.id.hot2);
			holder.hotItem3 = (RelativeLayout)convertView.findViewById(R.id.hot3);
			convertView.setTag(holder);
		}else{
			holder =(ViewHolder)convertView.getTag();
		}
		// Both sub-layouts start hidden because a recycled row may last have been a history row or
		// a hot row. Each case below re-shows only its own layout.
		holder.layout.setVisibility(View.GONE);
		holder.hotLayout.setVisibility(View.GONE);
		
		switch (groupPosition){
		case 0:	//历史组
			// History rows use the child position directly as the list index and store it on the
			// delete button, which tells the listener which entry to remove.
			holder.label.setText(historyItems.get(childPosition));
			holder.label.setTextColor(context.getResources().getColor(R.color.list_item_text));
			holder.layout.setBackgroundColor(context.getResources().getColor(R.color.white));
			holder.deleteButton.setVisibility(View.VISIBLE);
			holder.deleteButton.setTag(childPosition);
			holder.deleteButton.setOnClickListener(deleteListener);
			holder.layout.setVisibility(View.VISIBLE);
			break;
		
		case 1:	//热门组
			// Hot row n shows keywords 3n, 3n+1 and 3n+2. The first slot always has a keyword,
			// because getChildrenCount adds a row only when at least one keyword falls into it.
			holder.hotText1.setText(hotItems.get(childPosition * 3));
			holder.hotItem1.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					List<Object> list = new ArrayList<>();
					list.add(v);
					MobileDispatcher.monitorListener(list, "com/lanvezo/app/adapter/SearchListAdapter$1", "onClick",
							"onClick(Landroid/view/View;)V");
					if(listener != null)
						listener.onKeywordClicked(hotItems.get(childPosition * 3));
				}
			});
			// A slot past the end of the list is made INVISIBLE rather than GONE, so it keeps its
			// space and the filled slots stay in their columns. With 7 keywords, row 2 shows index
			// 6 and hides the second and third slots.
			if(childPosition * 3 + 1 >= hotItems.size()){	//第二个热门词无数据
				holder.hotItem2.setVisibility(View.INVISIBLE);
			}else{
				holder.hotText2.setText(hotItems.get(childPosition * 3 + 1));
				holder.hotItem2.setVisibility(View.VISIBLE);
				holder.hotItem2.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						List<Object> list = new ArrayList<>();
						list.add(v);
						MobileDispatcher.monitorListener(list, "com/lanvezo/app/adapter/SearchListAdapter$2",
								"onClick", "onClick(Landroid/view/View;)V");
						if(listener != null)
							listener.onKeywordClicked(hotItems.get(childPosition * 3 + 1));
					}
				});
			}
			if(childPosition * 3 + 2 >= hotItems.size()){	//第三个热门词无数据
				holder.hotItem3.setVisibility(View.INVISIBLE);
			}else{
				holder.hotText3.setText(hotItems.get(childPosition * 3 + 2));
				holder.hotItem3.setVisibility(View.VISIBLE);
				holder.hotItem3.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						List<Object> list = new ArrayList<>();
						list.add(v);
						MobileDispatcher.monitorListener(list, "com/lanvezo/app/adapter/SearchListAdapter$3",
								"onClick", "onClick(Landroid/view/View;)V");
						if(listener != null)
							listener.onKeywordClicked(hotItems.get(childPosition * 3 + 2));
					}
				});
			}
			holder.hotLayout.setVisibility(View.VISIBLE);
			break;
		// Groups beyond 1 get a row with both sub-layouts hidden.
		default:
			break;
		}
		
		return convertView;
	}

	public int getChildrenCount(int groupPosition) {
		int itemCount = 0;
		if(groupPosition == 0){	//历史
			if(historyItems != null)
				itemCount =	historyItems.size();
		}else{					//热门
			if(hotItems != null){
				int itemSize = hotItems.size();
				// The number of hot rows is the keyword count divided by three, rounded up: 7
				// keywords give (7 + 2) / 3 = 3 rows, 6 give 2, and 0 give 0. Every group other
				// than 0 uses this count.
				itemCount = (itemSize + 3 - 1) / 3;
			}
		}
		return itemCount;
	}

	public Object getGroup(int groupPosition) {
		return null;
	}

	public int getGroupCount() {
		// One group per title; a null array gives no groups.
		return groups == null ? 0 : groups.length;
	}

	public long getGroupId(int groupPosition) {
		return 0;
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.search_list_item, null);
			holder.layout = (RelativeLayout)convertView.findViewById(R.id.search_list_item_layout);
			holder.label = (TextView)convertView.findViewById(R.id.search_list_item_txt);
			holder.deleteButton = (ImageView)convertView.findViewById(R.id.search_list_item_delete);
			holder.hotLayout = (LinearLayout)convertView.findViewById(R.id.search_hot_item_layout);
			convertView.setTag(holder);
		}else{
			holder =(ViewHolder)convertView.getTag();
		}
		
		// Group headers reuse the history layout with a different background and text color and no
		// delete button. Only the views looked up here are set, so a header's holder leaves the
		// hot slot fields null.
		holder.layout.setBackgroundColor(context.getResources().getColor(R.color.search_background));
		holder.deleteButton.setVisibility(View.GONE);
		holder.label.setText(groups[groupPosition]);
		holder.label.setTextColor(context.getResources().getColor(R.color.history_search));
		holder.layout.setVisibility(View.VISIBLE);
		holder.hotLayout.setVisibility(View.GONE);
		return convertView;	
	}

	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Every child row reports itself as selectable.
	 */
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * Views of the shared row layout. The hot slot fields are filled only in holders created by
	 * getChildView.
	 */
	static class ViewHolder{
		RelativeLayout layout;				//搜索历史项
		TextView	label;				//搜索词
		ImageView	deleteButton;
		
		LinearLayout hotLayout;		//热门搜索项
		TextView hotText1;
		TextView hotText2;
		TextView hotText3;
		RelativeLayout hotItem1;
		RelativeLayout hotItem2;
		RelativeLayout hotItem3;
	}
	
}
