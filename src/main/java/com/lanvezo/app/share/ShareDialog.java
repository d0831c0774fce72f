/*
 * Shows a dialog whose grid has one cell per platform, each built from a map holding its icon and
 * label. A cell's grid position is its index into LABELS, KEYS and ICONS, so ShareUtil turns a
 * clicked position straight into a platform key; the three arrays must keep the same length and
 * order.
 */
package com.lanvezo.app.share;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.lanvezo.app.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A grid of the share platforms. Its items are maps with the platform's label under "ItemText"
 * and its icon under "ItemImage".
 */
public class ShareDialog extends Dialog {

	/** The labels shown, in the order of the platform keys of ShareSDK in KEYS. */
	static final String[] LABELS = {"QQ", "QQ空间", "新浪微博", "微信好友", "微信朋友圈"};
	static final String[] KEYS = {"QQ", "QZone", "SinaWeibo", "Wechat", "WechatMoments"};
	/**
	 * Icons by the same index as LABELS; the constructor's loop reads ICONS[i] for every label.
	 */
	private static final int[] ICONS = {R.drawable.share_qq, R.drawable.share_qzone,
			R.drawable.share_weibo, R.drawable.share_wechat, R.drawable.share_moments};

	private GridView gridView;

	public ShareDialog(Context context) {
		super(context);
		// Must come before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_share);
		gridView = (GridView) findViewById(R.id.share_grid);
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < LABELS.length; i++) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("ItemImage", ICONS[i]);
			item.put("ItemText", LABELS[i]);
			items.add(item);
		}
		// SimpleAdapter binds each map's ItemImage drawable id to the ItemImage view and its
		// ItemText label to the ItemText view of cell_share.
		gridView.setAdapter(new SimpleAdapter(context, items, R.layout.cell_share,
				new String[]{"ItemImage", "ItemText"}, new int[]{R.id.ItemImage, R.id.ItemText}));
	}

	/**
	 * Only the grid listens; the dialog doesn't dismiss itself on a click, so the listener has to.
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		gridView.setOnItemClickListener(listener);
	}
}
