/*
 * Shows a title plus up to two optional lines of text in a dialog with no title bar. The texts are
 * captured in the constructor and written into the layout in onCreate.
 */
package com.lanvezo.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lanvezo.app.R;
import com.lanvezo.app.util.StringUtil;

public class UserHintDialog extends Dialog {

	private String title;
	private String info1;
	private String info2;

	/**
	 * Only the first two infos are kept and any more are ignored; a null or empty array leaves
	 * both lines unset.
	 */
	public UserHintDialog(Context context, String title, String... infos) {
		super(context, R.style.USER_HINT_TRANSDIALOG);
		this.title = title;
		if (infos != null) {
			if (infos.length > 0) {
				this.info1 = infos[0];
			}
			if (infos.length > 1) {
				this.info2 = infos[1];
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.user_hint_dialog);

		TextView titleTv = (TextView) findViewById(R.id.hint_title);
		TextView infoTv1 = (TextView) findViewById(R.id.hint_info1);
		TextView infoTv2 = (TextView) findViewById(R.id.hint_info2);

		titleTv.setText(this.title);
		// A line is made visible only when its text is non-empty, so an absent info leaves its
		// TextView as the layout defines it.
		if (!StringUtil.isEmpty(this.info1)) {
			infoTv1.setVisibility(View.VISIBLE);
			infoTv1.setText(this.info1);
		}
		if (!StringUtil.isEmpty(this.info2)) {
			infoTv2.setVisibility(View.VISIBLE);
			infoTv2.setText(this.info2);
		}
	}
}
