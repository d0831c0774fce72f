/*
 * Shows search results as rows with a poster image, title, actors, tags and a duration line.
 * setPrograms swaps in a new result list and redraws. getView first resets every field of a
 * possibly recycled row, then fills only the values that are present, treating both null and the
 * literal text "null" as absent.
 */
package com.lanvezo.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvezo.app.R;
import com.lanvezo.app.bean.SearchProgram;
import com.lanvezo.app.util.ImageLoader;

import java.util.ArrayList;

public class ProgramListAdapter extends BaseAdapter{

	private ArrayList<SearchProgram> programs;
	private Context context;
	
	public ProgramListAdapter(Context context){
		this.context = context;
	}
	
	/**
	 * Keeps the caller's list reference and notifies observers; a null list shows nothing.
	 */
	public void setPrograms(ArrayList<SearchProgram> programs) {
		this.programs = programs;
		this.notifyDataSetChanged();
	}
	
	public int getCount() {
		return programs == null ? 0 : programs.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.search_result_list_item, null);
			holder.image = (ImageView)convertView.findViewById(R.id.search_result_list_item_img);
			holder.title = (TextView)convertView.findViewById(R.id.search_result_list_item_title);
			holder.actors = (TextView)convertView.findViewById(R.id.search_result_list_item_actors);
			holder.tags = (TextView)convertView.findViewById(R.id.search_result_list_item_tags);
			holder.duration = (TextView)convertView.findViewById(R.id.search_result_list_item_duration);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		// Clearing every field first stops a recycled row from keeping the previous program's text
		// or image when the current program lacks that value.
		holder.duration.setText("");
		holder.title.setText("");
		holder.actors.setText("");
		holder.tags.setText("");
		holder.image.setImageDrawable(null);
		String attr = programs.get(position).getAttr();
		// An attr of "1" takes the length branch; every other value takes the episode-count
		// branch. attr must not be null here.
		if(attr.equals("1")){	//电影
			String length = programs.get(position).getLength();
			// The length is parsed as an integer and divided by 60 using integer division, so
			// "5430" shows 90 with the minutes suffix. Non-numeric text throws
			// NumberFormatException.
			if(length != null && !length.equalsIgnoreCase("null"))
				holder.duration.setText("时长 " + Integer.valueOf(length) / 60 + "分钟");
		}else{	//连续剧
			String epTotal = programs.get(position).getEpTotal();
			// The episode total is parsed as an integer, so "024" prints as 24.
			if(epTotal != null && !epTotal.equalsIgnoreCase("null"))
				holder.duration.setText("集数 " + Integer.valueOf(epTotal));
		}
		String title = programs.get(position).getTitle();
		String actors = programs.get(position).getActors();
		String tags = programs.get(position).getTags();
		String imgUrl = programs.get(position).getSmall_image1();
		
		if(title != null && !title.equalsIgnoreCase("null"))
			holder.title.setText(title);
		if(actors != null && !actors.equalsIgnoreCase("null"))
			holder.actors.setText("主演  " + actors);
		if(tags != null && !tags.equalsIgnoreCase("null"))
			holder.tags.setText("栏目  " + tags);
		// The image is requested only when a URL is present; otherwise the drawable cleared above
		// stays empty.
		if(imgUrl != null && !imgUrl.equalsIgnoreCase("null"))
			ImageLoader.displayImage(imgUrl, holder.image);
		return convertView;
	}

	static class ViewHolder{
		ImageView image;
		TextView title;
		TextView actors;
		TextView tags;
		TextView duration;
	}
}
