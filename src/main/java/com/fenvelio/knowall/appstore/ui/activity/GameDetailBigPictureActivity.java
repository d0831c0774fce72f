/*
 * Full-screen screenshot viewer opened from the detail page with the "imageLists" list and the
 * starting index "pos". It uses modulo to map the gallery's large item positions onto screenshot
 * indices, keeps an indicator image in step through setImageLevel, and closes on any tap.
 */
package com.fenvelio.knowall.appstore.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.fenvelio.knowall.appstore.R;
import com.fenvelio.knowall.appstore.adapter.ImageAdapter;
import com.fenvelio.knowall.appstore.custom.IndicatorDrawable;
import com.fenvelio.knowall.appstore.custom.MyGallery;

import java.util.ArrayList;
import java.util.List;

/***
 * 详情图片查看
 *
 */
public class GameDetailBigPictureActivity extends Activity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

	private GestureDetector mGestureDetector;
	private MyGallery pictureGallery;
	/** 图集 **/
	public ArrayList<String> mScreenShots;
	private ImageView mIndicatorView;
	/** 第几个图片 */
	private int mIndex;

	private void initViews() {
		Intent intent = getIntent();
		
		// The list must not be empty, because its size is the modulo divisor here and in
		// onItemSelected.
		mScreenShots = (ArrayList<String>) intent
				.getSerializableExtra("imageLists");
		// 起始位置放在中间，便于左右循环滑动
		mIndex=  intent.getIntExtra("pos", 0)
				
				+ mScreenShots.size()
				* 10000;
		
		mIndicatorView = (ImageView) findViewById(R.id.indicator);
		// The indicator drawable is built with one mark per screenshot.
		mIndicatorView.setImageDrawable(new IndicatorDrawable(
				getApplicationContext(), this.mScreenShots.size(), true));
		pictureGallery = (MyGallery) findViewById(R.id.iv_show);
		pictureGallery.setMaxSize(mScreenShots.size());
		// With 3 screenshots and pos 1 the start is 1 + 3 × 10000 = 30001, and 30001 % 3 = 1 puts
		// the indicator on the tapped image.
		mIndicatorView.setImageLevel(mIndex % mScreenShots.size());
	
		pictureGallery.setAdapter(new ImageAdapter(this, mScreenShots));
		// Starting at the offset position leaves many items on both sides for swiping.
		pictureGallery.setSelection(this.mIndex);
		pictureGallery.setOnItemSelectedListener(this);
		pictureGallery.setOnItemClickListener(this);
	}

	@Override
	protected void onCreate(Bundle bundle) {
		MobileDispatcher.enterActivityLifeCycleMethod(this);
		super.onCreate(bundle);
		setContentView(R.layout.game_detail_big_picture);
		initViews();
		MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onCreate");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		List<Object> args = new ArrayList<>();
		args.add(parent);
		args.add(view);
		args.add(Integer.valueOf(position));
		args.add(Long.valueOf(id));
		MobileDispatcher.monitorListener(args, "com/fenvelio/knowall/appstore/ui/activity/GameDetailBigPictureActivity",
				"onItemClick", "onItemClick(Landroid/widget/AdapterView;Landroid/view/View;IJ)V");
		// A tap on any image closes the viewer.
		finish();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		List<Object> args = new ArrayList<>();
		args.add(parent);
		args.add(view);
		args.add(Integer.valueOf(position));
		args.add(Long.valueOf(id));
		MobileDispatcher.monitorListener(args, "com/fenvelio/knowall/appstore/ui/activity/GameDetailBigPictureActivity",
				"onItemSelected", "onItemSelected(Landroid/widget/AdapterView;Landroid/view/View;IJ)V");
		// Maps the gallery position back to a screenshot index; with 3 screenshots, position 30002
		// gives 2.
		mIndicatorView.setImageLevel(position % mScreenShots.size());
		// From here on mIndex holds the plain index, not the offset gallery position.
		this.mIndex = position % mScreenShots.size();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		List<Object> args = new ArrayList<>();
		args.add(parent);
		MobileDispatcher.monitorListener(args, "com/fenvelio/knowall/appstore/ui/activity/GameDetailBigPictureActivity",
				"onNothingSelected", "onNothingSelected(Landroid/widget/AdapterView;)V");
	}

	@Override
	public void onStart() {
		MobileDispatcher.enterActivityLifeCycleMethod(this);
		super.onStart();
		MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onStart");
	}

	@Override
	public void onStop() {
		MobileDispatcher.enterActivityLifeCycleMethod(this);
		super.onStop();
		MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onStop");
	}

}
