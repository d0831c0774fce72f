/*
 * Shares a link through OnekeyShare, either on the given platform at once or, when none is given,
 * after the user picks one in a ShareDialog. The picker path calls share again with the picked
 * key, so both paths end in the same OnekeyShare setup.
 */
package com.lanvezo.app.share;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import cn.sharesdk.onekeyshare.OnekeyShare;

import java.util.ArrayList;
import java.util.List;

/** Shares a link with its title, text and image on a platform through ShareSDK. */
public class ShareUtil {

	/**
	 * With a platform key ("QQ", "QZone", "SinaWeibo", "Wechat", "WechatMoments") shares there;
	 * with null the user picks the platform from a ShareDialog first. silent shares without the
	 * platform's edit page.
	 */
	public static void share(final String title, final String text, final String imageUrl,
			final String linkUrl, final Context context, String platform, final boolean silent) {
		// With no platform the method returns right after showing the dialog; the share itself
		// happens later, in the click handler.
		if (platform == null) {
			final ShareDialog dialog = new ShareDialog(context);
			dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					List<Object> list = new ArrayList<Object>();
					list.add(parent);
					list.add(view);
					list.add(Integer.valueOf(position));
					list.add(Long.valueOf(id));
					MobileDispatcher.monitorListener(list, "com/lanvezo/app/share/ShareUtil$1", "onItemClick",
							"onItemClick(Landroid/widget/AdapterView;Landroid/view/View;IJ)V");
					dialog.dismiss();
					// Dismisses first, then recurses with a non-null key so the second call skips
					// this branch; position 2, for example, shares with KEYS[2].
					share(title, text, imageUrl, linkUrl, context, ShareDialog.KEYS[position], silent);
				}
			});
			dialog.show();
			return;
		}
		OnekeyShare share = new OnekeyShare();
		share.setTitle(title);
		share.setText(text);
		share.setImageUrl(imageUrl);
		share.setUrl(linkUrl);
		share.setPlatform(platform);
		share.setSilent(silent);
		share.show(context);
	}
}
