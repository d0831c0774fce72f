/*
 * Click listener that drops a PopupWindow down from an anchor view, shifted so its right edge sits
 * near the anchor's right edge. It reads the margin through the owning BaseActivity's context.
 */
package com.lanvezo.app.activity;

import android.view.View;
import android.widget.PopupWindow;

import com.lanvezo.app.R;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.util.ArrayList;
import java.util.List;

class PopupDropDownListener implements View.OnClickListener {
	final PopupWindow window;
	final BaseActivity activity;
	final View anchor;

	PopupDropDownListener(BaseActivity activity, PopupWindow window, View anchor) {
		this.activity = activity;
		this.window = window;
		this.anchor = anchor;
	}

	/**
	 * 在 anchor 下方显示弹窗，右边缘与 anchor 对齐并留出 top_bar_margin_right 边距
	 */
	@Override
	public void onClick(View v) {
		List<Object> list = new ArrayList<>();
		list.add(v);
		MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/BaseActivity$4", "onClick",
				"onClick(Landroid/view/View;)V");
		// A null window, as buildMorePopupWindow returns on failure, makes the click do nothing
		// beyond the report.
		if (window != null) {
			// Example: an anchor of 48 px, content of 200 px and a margin of 10 px give 48 - 200 -
			// 10 = -162, moving the window left. The content must be measured first, or its width
			// reads 0.
			int xoffset = anchor.getMeasuredWidth()
					- window.getContentView().getMeasuredWidth()
					- (int) activity.mContext.getResources().getDimension(
							R.dimen.top_bar_margin_right);
			window.showAsDropDown(anchor, xoffset, 0);
		}
	}
}
