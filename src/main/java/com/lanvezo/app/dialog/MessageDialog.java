/*
 * Inflates its layout once in the constructor and keeps the four views. The setters then change
 * the text, body and buttons in place, so they can be called before or after show. Each setter
 * also toggles visibility: an empty message hides the message line, a null body hides the body
 * frame, and a zero resource id hides a button.
 */
package com.lanvezo.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanvezo.app.R;

/**
 * A dialog without title: a message line, an optional body view below it and up to two buttons.
 * A button's listener is responsible for dismissing the dialog; a button without listener just
 * dismisses it.
 */
public class MessageDialog extends Dialog {
	private TextView messageView;
	private FrameLayout bodyLayout;
	private Button positiveButton;
	private Button negativeButton;

	public MessageDialog(Context context) {
		super(context, R.style.MessageDialogStyle);
		setContentView(R.layout.dialog_message);
		messageView = (TextView) findViewById(R.id.msg_dialog_message);
		bodyLayout = (FrameLayout) findViewById(R.id.msg_dialog_body);
		positiveButton = (Button) findViewById(R.id.msg_dialog_positive);
		negativeButton = (Button) findViewById(R.id.msg_dialog_negative);
	}

	public void setMessage(String message) {
		messageView.setText(message);
		messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
	}

	/** Null removes the body. */
	public void setBodyView(View view) {
		bodyLayout.removeAllViews();
		if (view != null) {
			// A view can have only one parent, and addView throws for a view still attached
			// elsewhere, so it is detached first.
			if (view.getParent() instanceof ViewGroup) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			bodyLayout.addView(view);
		}
		bodyLayout.setVisibility(view == null ? View.GONE : View.VISIBLE);
	}

	public void setPositiveButton(String text, View.OnClickListener listener) {
		setButton(positiveButton, text, true, listener);
	}

	/** A resource id of 0 hides the button. */
	public void setPositiveButton(int resId, View.OnClickListener listener) {
		// getString is called only for a non-zero id, since 0 is no valid resource.
		setButton(positiveButton, resId == 0 ? null : getContext().getString(resId), resId != 0,
				listener);
	}

	public void setNegativeButton(String text, View.OnClickListener listener) {
		setButton(negativeButton, text, true, listener);
	}

	/** A resource id of 0 hides the button. */
	public void setNegativeButton(int resId, View.OnClickListener listener) {
		setButton(negativeButton, resId == 0 ? null : getContext().getString(resId), resId != 0,
				listener);
	}

	private void setButton(Button button, String text, boolean shown,
			final View.OnClickListener listener) {
		// A hidden button loses its click listener too, so a stale one can't fire.
		if (!shown) {
			button.setVisibility(View.GONE);
			button.setOnClickListener(null);
			return;
		}
		button.setText(text);
		button.setVisibility(View.VISIBLE);
		// A fresh wrapper replaces any earlier one, so calling a setter again swaps the listener
		// rather than adding a second.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(v);
				} else {
					dismiss();
				}
			}
		});
	}
}
