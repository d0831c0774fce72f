/*
 * Lists downloaded titles, where each row is either a single film or a series summarised by its
 * episode count and total size. Rows show the name, cover image, a "共N个视频  size" info line, and a
 * play icon for single films. Select mode swaps the arrow for a selection icon. As with the
 * episode list, selection lives in the DownloadedFilm beans: tapping the icon calls the listener
 * with the position and the opposite of the current flag, and the caller refreshes through
 * setFilms or setSelectMode.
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
import com.lanvezo.app.bean.DownloadedFilm;
import com.lanvezo.app.download.DownloadStats;
import com.lanvezo.app.util.ImageLoader;
import com.lanvezo.app.util.StringUtil;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.util.ArrayList;
import java.util.List;

public class DownloadedFilmAdapter extends BaseAdapter {
	
	private Context context;
	private List<DownloadedFilm> films;
	private OnFilmSelectListener listener;
	private boolean selectMode = false;
	
	public DownloadedFilmAdapter(Context ctx) {
		this.context = ctx;
	}
	
	public void setListener(OnFilmSelectListener listener) {
		this.listener = listener;
	}
	
	public void setFilms(List<DownloadedFilm> films) {
		this.films = films;
		notifyDataSetChanged();
	}
	
	public void setSelectMode(boolean selectMode) {
		this.selectMode = selectMode;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return films == null ? 0 : films.size();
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
		
		if(convertView == null){
			viewHolder = new ViewHolder();
			
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.cell_downloaded, null);
			
			viewHolder.selectedImage = (ImageView) convertView.findViewById(R.id.selected_image);
			viewHolder.filmImage = (ImageView) convertView.findViewById(R.id.film_image);
			viewHolder.filmInfoText = (TextView) convertView.findViewById(R.id.film_info_txt);
			viewHolder.filmNameText = (TextView) convertView.findViewById(R.id.film_name_txt);
			viewHolder.slashView = convertView.findViewById(R.id.slash_view);
			viewHolder.arrowImage = (ImageView) convertView.findViewById(R.id.arrow);
			viewHolder.playIcon = (ImageView) convertView.findViewById(R.id.play_icon);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		final DownloadedFilm film = films.get(position);
		if (!StringUtil.isEmpty(film.getFilmName())) {
			viewHolder.filmNameText.setText(film.getFilmName());
		}
		if (!StringUtil.isEmpty(film.getFilmImageUrl())) {
			ImageLoader.displayImage(film.getFilmImageUrl(), viewHolder.filmImage);
		}

		// For a film the count is the literal "1" and the size is getFilmSize; for a series both
		// come from the episode totals. Example: a series with 12 episodes shows 共12个视频, then two
		// spaces, then the formatted sum of their sizes.
		String filmInfo = String.format("共%s个视频  %s", 
				film.isFilm() ? "1" : film.getEpisodesCount(), 
				film.isFilm() ? DownloadStats.formatSize(film.getFilmSize(), false) : DownloadStats.formatSize(film.getEpisodesSize(), false));
		viewHolder.filmInfoText.setText(filmInfo);

		// Select mode shows the selection icon and hides the arrow; normal mode does the reverse,
		// and both are set so recycled rows do not keep the old state.
		if (selectMode) {
			viewHolder.selectedImage.setVisibility(View.VISIBLE);
			viewHolder.arrowImage.setVisibility(View.GONE);
		} else {
			viewHolder.selectedImage.setVisibility(View.GONE);
			viewHolder.arrowImage.setVisibility(View.VISIBLE);
		}
		
		if (film.isSelected()) {
			viewHolder.selectedImage.setImageDrawable(context.getResources().getDrawable(R.drawable.set_icon_f));
		} else {
			viewHolder.selectedImage.setImageDrawable(context.getResources().getDrawable(R.drawable.set_icon));
		}
		
		// Attached again on every getView so the captured position and film match the row
		// currently shown.
		viewHolder.selectedImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				/**
                 *监听事件
                 */
                List<Object> list = new ArrayList<>();
                list.add(v);
                MobileDispatcher.monitorListener(list, "com/lanvezo/app/adapter/DownloadedAdapter$1", "onClick", "onClick(Landroid/view/View;)V");

				if (listener != null) {
					// Passes the negation of the current flag; the bean is not changed here, so
					// the icon only switches after the caller updates it and the list is redrawn.
					listener.onSelectChanged(position, !film.isSelected());
				}
			}
		});
		
		// Hidden first and then shown only for films, so a recycled row that showed a film does
		// not keep its play icon when it shows a series.
		viewHolder.playIcon.setVisibility(View.GONE);
		if (film.isFilm()) {
			viewHolder.playIcon.setVisibility(View.VISIBLE);
		}
		
		// Only the last row hides its divider, e.g. position 2 of 3 films.
		if(position+1 == films.size()){
			viewHolder.slashView.setVisibility(View.GONE);
		} else {
			viewHolder.slashView.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}
	
	static class ViewHolder {
		ImageView selectedImage;
		ImageView filmImage;
		TextView filmNameText;
		TextView filmInfoText;
		View slashView;
		ImageView arrowImage;
		ImageView playIcon;
	}
	
	/**
	 * Called with the tapped position and the desired selection; the adapter leaves the
	 * DownloadedFilm unchanged.
	 */
	public interface OnFilmSelectListener {
		
		public void onSelectChanged(int position, boolean selected);
	}

}
