/*
 * Binds a program's episode list to a grid of buttons, one per episode. setProgramDetail supplies
 * the episodes, and getView draws each one from its playing flag and fdnCode. selectEpisode moves
 * the playing flag from the remembered selectedIndex to a new index and redraws. Button clicks
 * reach the EpisodeSelectListener only while selectable is false.
 */
package com.lanvezo.app.adapter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.lanvezo.app.R;
import com.lanvezo.app.bean.Episode;
import com.lanvezo.app.bean.ProgramDetail;
import com.lanvezo.app.util.StringUtil;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.util.ArrayList;
import java.util.List;

public class GridAdapter extends BaseAdapter {
	/**
	 * Caches the button found at inflation and its original text colors, so a recycled cell can be
	 * restored after it was grayed out.
	 */
	static class ViewHolder {
		Button button;
		android.content.res.ColorStateList textColors;
	}

	public interface EpisodeSelectListener {
		void onEpisodeSelected(int position);
	}

	private Context context;
	private Activity activity;
	/**
	 * Index of the episode holding the playing flag; selectEpisode clears the flag at this index
	 * before setting the new one, so it has to match the data.
	 */
	private int selectedIndex = 0;
	// 可否手动修改选中
	private boolean selectable = true;
	private ProgramDetail programDetail;
	private List<Episode> episodes;
	private EpisodeSelectListener episodeListener;

	public GridAdapter(Activity activity) {
		this.activity = activity;
		this.context = activity.getApplicationContext();
	}

	/**
	 * Only moves the remembered index; the episodes' playing flags are left as they are.
	 */
	public void setSelectedIndex(int index) {
		this.selectedIndex = index;
	}

	public void setEpisodeListener(EpisodeSelectListener listener) {
		this.episodeListener = listener;
	}

	public void setProgramDetail(ProgramDetail programDetail) {
		this.programDetail = programDetail;
		if (programDetail != null) {
			this.episodes = programDetail.getEpisodes();
		} else {
			this.episodes = null;
		}
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	/**
	 * Needs a non-null episode list with both selectedIndex and index in range. Example: with
	 * selectedIndex 0 and index 3, episode 0 loses the playing flag, episode 3 gains it, 3 is
	 * stored and the grid redraws.
	 */
	public void selectEpisode(int index) {
		this.episodes.get(this.selectedIndex).setPlaying(false);
		this.episodes.get(index).setPlaying(true);
		this.selectedIndex = index;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		if (this.episodes == null) {
			return 0;
		} else {
			return this.episodes.size();
		}
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("NewApi")
	@TargetApi(16)
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.film_detail_item, null);
			holder.button = (Button) convertView
					.findViewById(R.id.film_detail_button);
			holder.textColors = holder.button.getTextColors();
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A new listener is attached on every bind, so the captured position matches the cell's
		// current episode after recycling.
		holder.button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				List<Object> views = new ArrayList<Object>();
				views.add(v);
				MobileDispatcher.monitorListener(views,
						"com/lanvezo/app/adapter/GridAdapter$1", "onClick",
						"onClick(Landroid/view/View;)V");
				if (!selectable) {
					episodeListener.onEpisodeSelected(position);
				}
			}
		});

		// 默认可点击
		holder.button.setEnabled(true);
		// Restores the layout's colors, because a recycled button may still hold the light gray
		// set for an episode without an fdnCode.
		holder.button.setTextColor(holder.textColors);

		Episode e = episodes.get(position);
		if (e.isPlaying()) {
			holder.button.setBackgroundResource(R.drawable.film_detail_btn_pressed);
			holder.button.setText("");
		} else {
			holder.button
					.setBackgroundResource(R.drawable.film_detail_btn_normal);
			holder.button.setText(e.getNum());
		}

		// 没有 fdnCode 的剧集置灰且不可点击
		if (StringUtil.isEmpty(episodes.get(position).getFdnCode())) {
			// This runs after the playing branch, so an episode with an empty fdnCode is drawn
			// with the normal background, gray and disabled even when it is the playing one; its
			// text then stays empty.
			holder.button.setBackgroundResource(R.drawable.film_detail_btn_normal);
			holder.button.setTextColor(this.context.getResources().getColor(
					R.color.lightgray));
			holder.button.setEnabled(false);
		}
			
		return convertView;
	}

}
