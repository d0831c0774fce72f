/*
 * Shows the downloaded episodes of one title as rows with a thumbnail, a "name 第N集" label and a
 * formatted size. In select mode a selection icon replaces the arrow. Selection state lives in
 * each DownloadedEpisode: the adapter only reads isSelected, and a tap on the icon asks the
 * listener to set the opposite value for that position. The caller then updates the bean and
 * redraws through setEpisodes or setSelectMode, both of which call notifyDataSetChanged.
 */
package com.lanvezo.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvezo.app.R;
import com.lanvezo.app.bean.DownloadedEpisode;
import com.lanvezo.app.download.DownloadStats;
import com.lanvezo.app.util.ImageLoader;
import com.lanvezo.app.util.StringUtil;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.util.ArrayList;
import java.util.List;

public class DownloadedEpisodeAdapter extends BaseAdapter {

	private Context context;
	private List<DownloadedEpisode> episodes;
	private OnEpisodeSelectListener listener;
	/**
	 * False by default, so rows first render with the arrow and without the selection icon.
	 */
	private boolean selectMode = false;

	public DownloadedEpisodeAdapter(Context ctx) {
		this.context = ctx;
	}

	public void setListener(OnEpisodeSelectListener listener) {
		this.listener = listener;
	}

	public void setEpisodes(List<DownloadedEpisode> episodes) {
		this.episodes = episodes;
		notifyDataSetChanged();
	}

	public void setSelectMode(boolean selectMode) {
		this.selectMode = selectMode;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return episodes == null ? 0 : episodes.size();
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

		// Views are looked up once per inflated row and cached in the holder stored as the view's
		// tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();

			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.cell_downloaded_episode, null);

			viewHolder.selectedImage = (ImageView) convertView.findViewById(R.id.selected_image);
			viewHolder.frontLayout = (RelativeLayout) convertView.findViewById(R.id.front_layout);

			viewHolder.episodeImage = (ImageView) convertView.findViewById(R.id.episode_image);
			viewHolder.episodeNameText = (TextView) convertView.findViewById(R.id.episode_name_txt);
			viewHolder.episodeSizeText = (TextView) convertView.findViewById(R.id.episode_size_txt);
			viewHolder.slashView = convertView.findViewById(R.id.slash_view);
			viewHolder.arrowImage = (ImageView) convertView.findViewById(R.id.arrow);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final DownloadedEpisode episode = episodes.get(position);

		// Both visibilities are set in each branch because a recycled row keeps whatever the last
		// bind left.
		if (selectMode) {
			viewHolder.selectedImage.setVisibility(View.VISIBLE);
			viewHolder.arrowImage.setVisibility(View.GONE);
		} else {
			viewHolder.selectedImage.setVisibility(View.GONE);
			viewHolder.arrowImage.setVisibility(View.VISIBLE);
		}

		if (episode.isSelected()) {
			viewHolder.selectedImage.setImageDrawable(context.getResources().getDrawable(R.drawable.set_icon_f));
		} else {
			viewHolder.selectedImage.setImageDrawable(context.getResources().getDrawable(R.drawable.set_icon));
		}

		// The tap toggles nothing here. It reports the inverted flag, so a selected row reports
		// false, and the icon only changes when the row is bound again after the caller updates
		// the episode.
		viewHolder.selectedImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				/**
                 *监听事件
                 */
                List<Object> list = new ArrayList<>();
                list.add(v);
                MobileDispatcher.monitorListener(list, "com/lanvezo/app/adapter/DownloadedEpisodeAdapter$1", "onClick", "onClick(Landroid/view/View;)V");

				if (listener != null) {
					listener.onSelectChanged(position, !episode.isSelected());
				}
			}
		});

		// Hides the divider under the last row only: with 5 episodes, position 4 gives 4 + 1 == 5.
		if (position + 1 == episodes.size()) {
			viewHolder.slashView.setVisibility(View.GONE);
		} else {
			viewHolder.slashView.setVisibility(View.VISIBLE);
		}

		// Builds the label from name and number, e.g. name "Title" and number 3 give "Title 第3集".
		viewHolder.episodeNameText.setText(episode.getEpName() + " 第" + episode.getEpNum() + "集");
		if (!StringUtil.isEmpty(episode.getEpImageUrl())) {
			ImageLoader.displayImage(episode.getEpImageUrl(), viewHolder.episodeImage);
		}
		// The size comes from getEpSize, formatted by DownloadStats.formatSize with the same false
		// flag the film list passes.
		viewHolder.episodeSizeText.setText(DownloadStats.formatSize(episode.getEpSize(), false));

		return convertView;
	}

	/**
	 * Caches the row's child views so getView avoids repeated findViewById calls on recycled rows.
	 */
	static class ViewHolder {
		ImageView selectedImage;
		RelativeLayout frontLayout;
		ImageView episodeImage;
		TextView episodeNameText;
		TextView episodeSizeText;
		View slashView;
		ImageView arrowImage;
	}

	/**
	 * Gets the row position and the selection value the user asked for; storing it is left to the
	 * listener.
	 */
	public interface OnEpisodeSelectListener {

		public void onSelectChanged(int position, boolean selected);
	}

}
