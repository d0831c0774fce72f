/*
 * Plays an opening animation in which two images slide apart and a text view grows while fading,
 * then after a fixed delay opens MainTabActivity and finishes. The back key is consumed so it
 * cannot cut the sequence short, and the lifecycle overrides are bracketed by MobileDispatcher
 * calls.
 */
package com.lanvezo.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvezo.app.R;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

public class WhatsnewDoor extends Activity {

	/** Called when the activity is first created. */
	@Override

	

	public void onCreate(Bundle savedInstanceState) {


		MobileDispatcher.enterActivityLifeCycleMethod(this);
		
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.whats_door);

		leftImage = (ImageView) findViewById(R.id.imageLeft);
		rightImage = (ImageView) findViewById(R.id.imageRight);
		animText = (TextView) findViewById(R.id.anim_text);

		AnimationSet leftAnim = new AnimationSet(true);
		// Values are relative to the view itself: an X end of -1 moves the image left by its own
		// width, while Y stays at 0.
		TranslateAnimation left = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, -1,
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 0);
		left.setDuration(2000);
		// Timeline: this set starts 800 ms after onCreate and runs 2000 ms, ending at 2800 ms; the
		// right set starts at 800 ms and ends at 2300 ms.
		leftAnim.setStartOffset(800);
		leftAnim.addAnimation(left);
		// setFillAfter keeps the view at its end position; without it the image would snap back
		// when the animation ends.
		leftAnim.setFillAfter(true);
		leftImage.startAnimation(leftAnim);

		AnimationSet rightAnim = new AnimationSet(true);
		TranslateAnimation right = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 1,
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 0);
		right.setDuration(1500);
		rightAnim.addAnimation(right);
		rightAnim.setStartOffset(800);
		rightAnim.setFillAfter(true);
		rightImage.startAnimation(rightAnim);

		AnimationSet animSet = new AnimationSet(true);
		// Scales from 1x to 3x about the view's centre, since both pivots are 0.5 of its own size.
		ScaleAnimation scale = new ScaleAnimation(1f, 3f, 1f, 3f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		scale.setDuration(1000);

		// The AnimationSet built with true shares one interpolator between scale and fade; the
		// fade runs 500 ms longer than the scale.
		AlphaAnimation alpha = new AlphaAnimation(1f, 0.0001f);
		alpha.setDuration(1500);
		animSet.addAnimation(scale);
		animSet.addAnimation(alpha);
		animSet.setFillAfter(true);
		animText.startAnimation(animSet);

		// A Handler created here uses the main thread's looper, so the runnable starts
		// MainTabActivity on the UI thread 2000 ms after onCreate, independent of the animations.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(WhatsnewDoor.this,
						MainTabActivity.class);
				WhatsnewDoor.this.startActivity(intent);
				WhatsnewDoor.this.finish();
			}
		}, 2000);

		MobileDispatcher.insertActivityLifeCycleMethod(this,false,"onCreate");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Swallowing back keeps the user here until the timed switch to MainTabActivity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return false;
	}

	private ImageView leftImage;
	private ImageView rightImage;
	private TextView animText;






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
