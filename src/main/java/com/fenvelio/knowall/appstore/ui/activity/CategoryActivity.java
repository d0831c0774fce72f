/*
 * Shows a grid of categories fetched from URL_CATEGORIES and filtered by the "type" intent extra.
 * initView reads the extra before initData sends the request. On success the body is stored in the
 * static result, and setViewData binds its columns to a CategoryAdapter. Tapping a cell opens
 * CategoryAppActivity for that category; the title text closes the screen and the icon opens the
 * download manager.
 */
package com.fenvelio.knowall.appstore.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.fenvelio.knowall.appstore.R;
import com.fenvelio.knowall.appstore.adapter.CategoryAdapter;
import com.fenvelio.knowall.appstore.bean.Data;
import com.fenvelio.knowall.appstore.config.IApiUrl;
import com.fenvelio.knowall.appstore.request.ColumnsRespBody;
import com.fenvelio.knowall.appstore.task.ColumnsRequestTask;
import com.fenvelio.knowall.appstore.util.AsyncUtils;

import java.util.Arrays;

public class CategoryActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener{
	
	private GridView category_grid;
	
	private ImageView sub_option_iv;

	private TextView title_left_tv;
	
	private CategoryAdapter adapter;
	
	/**
	 * Static and separate from AppStoreActivity.result; it is written only when the request
	 * succeeds, and onItemClick reads it by grid position.
	 */
	protected static ColumnsRespBody result;
	
	private String type;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 MobileDispatcher.enterActivityLifeCycleMethod(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category);
		initView();
		initData();
		 MobileDispatcher.insertActivityLifeCycleMethod(this,false,"onCreate");
	}
	
	private void initView(){
		// Must run before initData, because the request is built from type; a missing extra gives
		// null.
		type = this.getIntent().getStringExtra("type");
		category_grid=(GridView)this.findViewById(R.id.category_grid);
		
		title_left_tv = (TextView) findViewById(R.id.title_left_tv);
		title_left_tv.setText(this.getResources().getString(R.string.category_title));
		title_left_tv.setOnClickListener(this);

		sub_option_iv = (ImageView) findViewById(R.id.sub_option_iv);
		sub_option_iv.setVisibility(View.VISIBLE);
		sub_option_iv.setImageResource(R.drawable.pic_save_narmal);
		sub_option_iv.setOnClickListener(this);
	}
	
	private void initData(){
		AsyncUtils.execute(new ColumnsRequestTask(this, null, true, IApiUrl.URL_CATEGORIES,type) {
			@Override
			public void onPost(boolean success, Data<ColumnsRespBody> data, String failMessage) {
				// On failure neither result nor the grid is touched, so the grid stays without an
				// adapter.
				if(success){
					CategoryActivity.result=data.getBody();
					setViewData();
				}
				super.onPost(success, data, failMessage);
			}
			
		});
	}
	
	protected void setViewData() {
		// Called only after a successful response, so result is set here. A null column list
		// leaves the grid without an adapter or a click listener.
		if(result.getColumns()!=null){
			adapter=new CategoryAdapter(this, result.getColumns());
			category_grid.setAdapter(adapter);
			category_grid.setOnItemClickListener(this);
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MobileDispatcher.monitorListener(Arrays.<Object>asList(parent,view,position,id),"com/fenvelio/knowall/appstore/ui/activity/CategoryActivity","onItemClick","onItemClick(Landroid/widget/AdapterView;Landroid/view/View;IJ)V");
				Intent intent = new Intent(CategoryActivity.this,CategoryAppActivity.class);
				// position indexes the same column list the adapter was built from, so the tapped
				// cell's id and name are sent.
				intent.putExtra("id",result.getColumns().get(position).getId());
				intent.putExtra("title",result.getColumns().get(position).getName());
				// "0" is non-empty, so CategoryAppActivity requests URL_CATEGORY_APPS rather than
				// URL_COLUMN_APPS.
				intent.putExtra("type","0");
				startActivity(intent);
	}
	
	@Override
	public void onClick(View v) {
		MobileDispatcher.monitorListener(Arrays.<Object>asList(v),"com/fenvelio/knowall/appstore/ui/activity/CategoryActivity","onClick","onClick(Landroid/view/View;)V");
				switch(v.getId()){
				case R.id.title_left_tv:
					finish();
					break;
				case R.id.sub_option_iv:
					startActivity(new Intent(this,DownloadManagerActivity.class));
					break;
				}
	}
	 @Override
	    public void onStart() {
			 MobileDispatcher.enterActivityLifeCycleMethod(this);
	        super.onStart();
	         MobileDispatcher.insertActivityLifeCycleMethod(this,false,"onStart");
	    }

	    @Override
	    public void onStop() {
			 MobileDispatcher.enterActivityLifeCycleMethod(this);
	        super.onStop();
	         MobileDispatcher.insertActivityLifeCycleMethod(this,false,"onStop");
	    }
}
