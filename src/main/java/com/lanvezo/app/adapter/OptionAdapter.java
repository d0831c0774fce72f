/*
 * Shows the elements of a JSON node as single-line text rows, followed by one extra row with a
 * fixed literal label. Row count and row text both read the same options node, so getCount and
 * getView agree on which position is the extra row.
 */
package com.lanvezo.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvezo.app.R;
import com.fasterxml.jackson.databind.JsonNode;

public class OptionAdapter extends BaseAdapter {

	private JsonNode options;
	private Context context;
	
	public OptionAdapter(JsonNode options, Context context){
		this.options = options;
		this.context = context;
	}
	
	@Override
	public int getCount() {
		// Gives one row per element plus the trailing label row. A null node gives zero rows, so
		// getView never reaches the options accesses. With three options, rows 0–2 show them and
		// row 3 shows the label.
		return options != null ? options.size() + 1 : 0;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.cell_option, null);
		}
		
		TextView t = (TextView)convertView.findViewById(R.id.text);
		
		if(position < options.size()){
			t.setText(options.get(position).asText());
		}else if(position == options.size()){
			t.setText("其他");
		}
		
		return convertView;
	}

}
