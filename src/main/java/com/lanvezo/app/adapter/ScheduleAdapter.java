/*
 * Adapter that shows a JSON array of schedule items, each with time, title, isNow and playurl, as
 * list rows. getView colors each row and enables or disables it from the live flag, the playable
 * check, the selected row and column, and the mode given to setData. It then tags the row with
 * {position, mode}, so a click reaches the OnCellSelectedListener as a row and a column. liveIndex
 * is learned only as rows are bound, so how later rows look depends on which rows have been drawn.
 */
package com.lanvezo.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvezo.app.R;
import com.lanvezo.app.util.StringUtil;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

public class ScheduleAdapter extends BaseAdapter{

	Activity activity; 
	JsonNode data;
	int mode;
	View anchorView;
	
    /**
     * Both stay -1 until setSelection; while the row is -1 the live item is highlighted instead of
     * a chosen one.
     */
    private int selectedColumn = -1;
    private int selectedRow = -1;

    /**
     * Set by getView when it binds an item with isNow == 1, and stays -1 until such an item of the
     * current data has been bound.
     */
    private int liveIndex = -1;
   
	public ScheduleAdapter(Activity activity) {
		super();
		this.activity = activity;
		appContext = activity.getApplicationContext();
	}

	/**
	 * Returns the item at position, or null when there is no data.
	 */
	public JsonNode getNode(int position){
		if(data == null)
			return null;
		else
			return data.get(position);
	}
	
	public void setSelection(int row, int column) {
        selectedRow = row;
        selectedColumn = column;
        notifyDataSetChanged();
    }
	
	public interface OnCellSelectedListener {

        public void onCellSelected(int row, int column);
    }
	
	 OnCellSelectedListener selectionListener;
	 public void setSelectionListener(OnCellSelectedListener selectionListener) {
	        this.selectionListener = selectionListener;
	 }
	 
	 /**
	  * liveIndex is reset so it is found again among the new items as rows are bound.
	  */
	 public void setData(JsonNode data, int mode, View anchorView){
		 this.data =data;
		 this.mode = mode;
		 this.anchorView = anchorView;
		 liveIndex = -1;
		 notifyDataSetChanged();
	 }
	 
	 /**
	  * Same {{row, column}} shape as the cell tags.
	  */
	 public int[][] getSelection() {

	        return new int[][] { { selectedRow, selectedColumn } };
	 }
	 public int getLiveIndex(){
		 return liveIndex;
	 }
	 public JsonNode getData(){
		 if(this.data == null)
			 return null;
		 return this.data;
	 }
	 
	 private Context appContext;
	    /**
	     * Called when the user clicks a cell. Passes the cell's position and
	     * mode, stored in its tag, to the selection listener.
	     * 
	     * @param anchor
	     *            The view that was clicked
	     */
	    View.OnClickListener tagClickListener = new View.OnClickListener() {
	        @Override
	        public void onClick(View anchor) {
	            List<Object> list = new ArrayList<>();
	            list.add(anchor);
	            MobileDispatcher.monitorListener(list, "com/lanvezo/app/adapter/ZbListAdapter$1", "onClick",
	                    "onClick(Landroid/view/View;)V");
	            if (selectionListener != null) {
	                // The tag is the {{position, mode}} array set in getView, so the column
	                // reported is the mode the row was bound with.
	                int[][] tag = (int[][]) anchor.getTag();
	                selectionListener.onCellSelected(tag[0][0], tag[0][1]);
	            }
	        }
	    };
	    
	@Override
	public int getCount() {
		
		// With no data the count is 0, so getView never reads a null array.
		return data == null?0:data.size();
	}

	@Override
	public Object getItem(int position) {
		
		// Always null; rows are read through getNode instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		
		return 0;
	}

	@Override
	public View getView(int position, View cell, ViewGroup parent) {
		
		if (cell == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			cell = inflater.inflate(R.layout.cell_zblist, null);

		}
		// A recycled cell may have been disabled for an earlier row, so each bind re-enables it
		// first.
		cell.setEnabled(true);
		TextView text_time = (TextView) cell.findViewById(R.id.text_time);
		TextView text_title = (TextView) cell.findViewById(R.id.text_title);
		ImageView islive = (ImageView) cell.findViewById(R.id.islive);
		
		JsonNode item = data.get(position);
		text_time.setText(item.get("time").asText());
		text_title.setText(item.get("title").asText());
		
		int isNow = item.get("isNow").asInt();
		// 1 only when a "playurl" value is found in the item or its descendants and StringUtil
		// does not report its text as empty.
		int isPlayable = StringUtil.isEmpty(item.findValue("playurl") == null? null:item.findValue("playurl").asText())?0:1;
		if(isNow == 1){
			islive.setVisibility(View.VISIBLE);
			// Kept after the row scrolls away, until setData resets it.
			liveIndex = position;
		}else
			islive.setVisibility(View.GONE);
		
		text_time.setTextColor(Color.parseColor("#222222"));
		text_title.setTextColor(Color.parseColor("#222222"));
		// With no selection the live row is red; once a row is selected, only the cell whose row
		// matches position and whose column matches mode is red.
		if(selectedRow == -1){
			if(isNow == 1){
				text_time.setTextColor(Color.parseColor("#be0000"));
				text_title.setTextColor(Color.parseColor("#be0000"));
			}
		}else{
			if(selectedRow == position && selectedColumn == mode){
				text_time.setTextColor(Color.parseColor("#be0000"));
				text_title.setTextColor(Color.parseColor("#be0000"));
			}
		}
		
		// The grey rules run after the red ones and override them. Example: in mode 2 with the
		// live item at 3, row 5 bound after row 3 is greyed and disabled, but row 5 bound before
		// row 3 has ever been bound stays normal.
		if(liveIndex != -1 && position > liveIndex && mode ==2){
			text_time.setTextColor(Color.parseColor("#FFacacac"));
			text_title.setTextColor(Color.parseColor("#FFacacac"));
			cell.setEnabled(false);
		}
		// An unplayable item is greyed and disabled even when it is the live or the selected row.
		if(isPlayable == 0){
			text_time.setTextColor(Color.parseColor("#FFacacac"));
			text_title.setTextColor(Color.parseColor("#FFacacac"));
			cell.setEnabled(false);
		}
		
			
		cell.setTag(new int[][] { { position, mode } });
		cell.setOnClickListener(tagClickListener);
		return cell;
	}

}
