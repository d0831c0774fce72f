/*
 * Binds the cells for choosing which episodes to download. Each cell shows the episode number and
 * is disabled and greyed out when the episode's download rate index is -1. Its background is
 * picked from the episode's loaded-or-loading state. setEpisodes swaps the list and refreshes, and
 * getView indexes that list directly by position. A tap reports only the position to the
 * registered listener.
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
import com.lanvezo.app.bean.Episode;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.util.ArrayList;
import java.util.List;

public class DownloadSelectAdapter extends BaseAdapter {
	
	private Context context;
	private List<Episode> episodes;
	private OnEpisodeClickListener listener;

	public DownloadSelectAdapter(Context ctx) {
		this.context = ctx;
	}
	
	public void setListener(OnEpisodeClickListener listener) {
		this.listener = listener;
	}
	
	public void setEpisodes(List<Episode> episodes) {
		this.episodes = episodes;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list, as before the first setEpisodes call, yields zero cells.
		return this.episodes == null ? 0 :episodes.size();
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
		ViewHolder viewHolder = null;
		
		// Inflation and view lookups happen once per cell; recycled cells get their holder back
		// from the view tag.
		if(convertView == null){
			viewHolder = new ViewHolder();
			
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.cell_downloadselect, null);
			
			viewHolder.stateImage = (ImageView) convertView.findViewById(R.id.episode_state_image);
			viewHolder.numText = (TextView) convertView.findViewById(R.id.episode_num_txt);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		Episode episode = episodes.get(position);
		
		String num = episode.getNum();
		// An episode number of "0" is displayed as "1"; any other value is shown as it is.
		if(num.equals("0")){
			num = "1";
		}
		viewHolder.numText.setText(num);
		// -1 marks an episode with no selected download rate, so the cell is disabled and its
		// number turned gray. Both branches set enabled state and colour explicitly because a
		// recycled cell may carry the previous episode's state.
		if(episode.getDownloadRateSelectedIndex() == -1){
			convertView.setEnabled(false);
			viewHolder.numText.setTextColor(context.getResources().getColor(R.color.gray));
		}else{
			convertView.setEnabled(true);
			viewHolder.numText.setTextColor(context.getResources().getColor(R.color.black));
		}
		
		switch(episode.getLoadedOrLoading()){
			case 1:
				//已下载
				viewHolder.stateImage.setBackgroundResource(R.drawable.download_select_loaded_bg);
				break;
			case 2:
				//正在下载
				viewHolder.stateImage.setBackgroundResource(R.drawable.download_select_loading_bg);
				break;
			default:
				viewHolder.stateImage.setBackgroundResource(R.drawable.download_select_normal_bg);
				break;
		}
		
		// A new click listener is attached on every bind so the captured position matches the
		// episode now shown in a recycled cell.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				/**
                 *监听事件
                 */
                List<Object> list = new ArrayList<>();
                list.add(v);
                // Hands the clicked view to the monitoring dispatcher before the adapter's own
                // listener runs.
                MobileDispatcher.monitorListener(list, "com/lanvezo/app/adapter/DownloadSelectGridAdapter$1", "onClick", "onClick(Landroid/view/View;)V");

				if(listener != null){
					listener.onItemClick(position);
				}
			}
		});
		
		return convertView;
	}
	
	static class ViewHolder {
		ImageView stateImage;
		TextView numText;
	}
	
	/**
	 * Receives only the position of a tapped cell, so the callback looks the episode up in the
	 * list it supplied.
	 */
	public interface OnEpisodeClickListener {
		
		public void onItemClick(int position);
	}

}
