/*
 * Builds a dialog with a transparent background and a centred window whose layout shows an
 * animated loading image; createTransDialog is the factory that LoadingDialogHelper calls.
 */
package com.lanvezo.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.lanvezo.app.R;

class LoadingDialog2 extends Dialog {

	public LoadingDialog2(Context context, int theme) {
		super(context, theme);
	}

	public static LoadingDialog2 createTransDialog(Context context) {
		LoadingDialog2 dialog = new LoadingDialog2(context, R.style.TRANSDIALOG);
		dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
		View view = LayoutInflater.from(context).inflate(R.layout.trans_dialog, null);
		dialog.setContentView(view);
		// The cast requires the loading ImageView's drawable to be an AnimationDrawable; start()
		// begins its frames at once, before the dialog is shown.
		AnimationDrawable drawable = (AnimationDrawable) ((ImageView) view.findViewById(R.id.loading)).getDrawable();
		drawable.start();
		android.view.WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.gravity = Gravity.CENTER;
		return dialog;
	}
}
