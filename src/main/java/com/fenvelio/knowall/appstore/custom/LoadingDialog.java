/*
 * Shows a dialog with no title, whose content is a fixed layout with its text view set to the
 * message given at construction.
 */
package com.fenvelio.knowall.appstore.custom;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.fenvelio.knowall.appstore.R;

/** A spinner with a message, shown while a request runs. */
public class LoadingDialog extends Dialog {
	private final String message;

	public LoadingDialog(Context context, String message) {
		super(context);
		this.message = message;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before content is set, so this call has to come
		// before setContentView; requesting it later throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_loading_dialog);
		((TextView) findViewById(R.id.loading_msg_tv)).setText(message);
	}
}
