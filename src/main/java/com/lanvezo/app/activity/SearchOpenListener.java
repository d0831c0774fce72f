/*
 * Click listener that opens SearchActivity, using the given BaseActivity both to build the intent
 * from its mContext and to start it.
 */
package com.lanvezo.app.activity;

import android.content.Intent;
import android.view.View;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.util.ArrayList;
import java.util.List;

class SearchOpenListener implements View.OnClickListener {
	final BaseActivity parent;
	
	SearchOpenListener(BaseActivity launcher){
		this.parent = launcher;
	}
	
	@Override
	public void onClick(View v) {
		List<Object> list = new ArrayList<>();
		list.add(v);
		MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/BaseActivity$6", "onClick",
				"onClick(Landroid/view/View;)V");
		// mContext is set in BaseActivity.onCreate, so this needs the parent to have been created.
		Intent intent = new Intent(parent.mContext, SearchActivity.class);
		parent.startActivity(intent);
	}
}
