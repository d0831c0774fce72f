/*
 * Supplies image views for a list of picture URLs, mapping an endless run of positions back onto
 * that one list so the pictures repeat in turn. Each view fills the gallery and scales its picture
 * to fit whole. A default drawable shows until ImageUtils loads the URL.
 */
package com.fenvelio.knowall.appstore.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.fenvelio.knowall.appstore.R;
import com.fenvelio.knowall.appstore.util.ImageUtils;

import java.util.ArrayList;

/** The full-screen screenshots, repeated without end so the gallery turns both ways. */
@SuppressWarnings("deprecation")
public class ImageAdapter extends BaseAdapter {
	private final Context context;
	private final ArrayList<String> list;

	public ImageAdapter(Context context, ArrayList<String> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		// The gallery sees Integer.MAX_VALUE positions, and getItem folds them back onto the real
		// pictures.
		return Integer.MAX_VALUE;
	}

	@Override
	public Object getItem(int position) {
		// With three pictures, position 7 gives 7 % 3 = 1, the second picture.
		return list.get(position % list.size());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled ImageView is reused; anything else is replaced by a new one.
		ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
		view.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		ImageUtils.with(context).loadImage((String) getItem(position), view, R.drawable.big_long_pic_default);
		return view;
	}
}
