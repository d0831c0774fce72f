/*
 * Adapter over a list of VideoRate rows that shows each one as a plain TextView holding the rate's
 * name. Row ids are the positions themselves.
 */
package com.lanvezo.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvezo.app.bean.VideoRate;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of download rates for the rate picker of the episode selection, one name each. Nothing
 * fills it yet, so it holds no rows.
 */
public class RateAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Starts as an empty list so getCount never meets null.
	 */
	private List<VideoRate> rates = new ArrayList<VideoRate>();

	public RateAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return rates.size();
	}

	@Override
	public Object getItem(int position) {
		// Throws IndexOutOfBoundsException for any position outside 0 to getCount()-1.
		return rates.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only when it is a TextView. Otherwise a new, unstyled TextView
		// is built from the stored context.
		TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		view.setText(rates.get(position).getName());
		return view;
	}
}
