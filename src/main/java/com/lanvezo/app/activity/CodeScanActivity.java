/*
 * Shows the code-scan layout and fills the top bar inherited from BaseActivity with a back button
 * and a centred title.
 */
package com.lanvezo.app.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanvezo.app.R;

/**
 * The code-scan screen: a camera preview area (the camera is a device this build does not
 * drive) under a top bar whose back button closes the screen.
 */
public class CodeScanActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_code_scan);
	}

	@Override
	protected void prepareTopbar() {
		setTopbarLeftbtn(R.drawable.topbar_back, 0, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Looks up BaseActivity's textview_center from the layout, gives it the scan title and
		// makes it visible.
		textview_center = (TextView) findViewById(R.id.textview_center);
		textview_center.setText(R.string.scan);
		textview_center.setVisibility(View.VISIBLE);
	}
}
