/*
 * Shows a list in a dialog with a cancel button below it. The caller supplies the adapter and the
 * item-click listener through setItems, and the cancel button closes the dialog. The content view
 * is inflated in the constructor but attached only in onCreate, so setItems works before or after
 * show().
 */
package com.lanvezo.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.lanvezo.app.R;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.util.ArrayList;
import java.util.List;

public class ListDialog extends Dialog implements DialogInterface {

	private View contentView;
	private ListView listView;
	private Button cancelButton;

	public ListDialog(Context context) {
		super(context, R.style.TRANSDIALOG);
		this.initViews();
	}

	/**
	 * This runs from the constructor, so listView exists before any setItems call. Inflating with
	 * a null parent drops the root's layout params, and onCreate supplies new ones when it adds
	 * the view.
	 */
	private void initViews() {
		contentView = LayoutInflater.from(this.getContext()).inflate(
				R.layout.custom_listdialog, null);
		listView = (ListView) contentView.findViewById(R.id.listview);
		cancelButton = (Button) contentView.findViewById(R.id.dlg_btn_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<>();
				list.add(v);
				// Passes the clicked view, wrapped in a list, with a class path, method name and
				// JVM descriptor to MobileDispatcher.monitorListener before the dialog is
				// dismissed.
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/dialog/CustomListDialog$1", "onClick",
						"onClick(Landroid/view/View;)V");
				ListDialog.this.dismiss();
			}
		});
	}

	public void setItems(BaseAdapter adapter, AdapterView.OnItemClickListener listener) {
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(listener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.addContentView(contentView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

}
