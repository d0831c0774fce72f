/*
 * Base activity for screens that play video: playVedio weighs the stored Wi-Fi-only and notify
 * flags against the current network to either start playback, show a blocking notice or ask first.
 * All playback goes through playVedioNow, which starts PlayerActivity with the url and title
 * extras.
 */
package com.lanvezo.app.activity;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanvezo.app.MainApplication;
import com.lanvezo.app.R;
import com.lanvezo.app.dialog.MessageDialog;
import com.lanvezo.app.util.Logger;
import com.lanvezo.app.util.NetworkUtil;
import com.lanvezo.app.util.SharedData;
import com.lanvezo.player.PlayerActivity;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.util.ArrayList;
import java.util.List;

public abstract class VodActivity extends BaseActivity {

	private final String TAG = "VodActivity";
	
	/**
	 * Wi-Fi-only is checked first and blocks playback whatever the actual network. Otherwise, with
	 * notify on, Wi-Fi plays at once and any other network asks first; with notify off it plays at
	 * once. For example, Wi-Fi-only off, notify on and mobile data opens the confirm dialog, with
	 * text chosen by MainApplication.isVip.
	 */
	public void playVedio( String url, String title ) {
		Logger.debug(TAG, "playUrl:"+url);
		
    	if( SharedData.getInstance().isWifiOnly() ) {
			showWifiDialog();
    	}else {
    		if( SharedData.getInstance().isNotifyEnabled() ) {
    			if( NetworkUtil.isWifiConnected(VodActivity.this) ) {
        			playVedioNow( url, title );
    			}else {
    				showWifiDialog(url, title, MainApplication.isVip);
    			}
    		}else {
    			playVedioNow( url, title );
    		}
    	}
	}
	
	public void playVedioNow( String url, String title ) {
		Intent intent = new Intent(VodActivity.this, PlayerActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        // Started for a result with request code 0.
        startActivityForResult(intent, 0);
	}
	
	/**
	 * Notice only: its single button just closes the dialog, so nothing is played.
	 */
	public void showWifiDialog(){
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage("流量提醒");
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        dialog.setPositiveButton("确定",new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/VodActivity$1", "onClick",
						"onClick(Landroid/view/View;)V");
				dialog.dismiss();
			}
		});
        
        View textView = getLayoutInflater().inflate(R.layout.text_dialog,  null);
        TextView text = (TextView)textView.findViewById(R.id.text);
        text.setText("您设置了“仅Wi-Fi下播放”视频，如需观看，请在“设置”中关闭");
        
        dialog.setBodyView(textView);
        dialog.show();
	}
	
	/**
	 * The positive button dismisses the dialog and then plays the same url and title; the negative
	 * button only dismisses. isVip changes the body text alone, and both cases offer the same two
	 * buttons.
	 */
	public void showWifiDialog(final String url, final String title, boolean isVip){
		final MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage("流量提醒");
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        dialog.setPositiveButton("继续观看",new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/VodActivity$2", "onClick",
						"onClick(Landroid/view/View;)V");
				dialog.dismiss();
    			playVedioNow( url, title );
			}
		});
        
        dialog.setNegativeButton("取消",new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/VodActivity$3", "onClick",
						"onClick(Landroid/view/View;)V");
				dialog.dismiss();
			}
		});
        
        View textView = getLayoutInflater().inflate(R.layout.text_dialog,  null);
        TextView text = (TextView)textView.findViewById(R.id.text);
        
        if( isVip ) {
        	text.setText("尊敬的会员您好！您可享受i点点高清影视会员权益，还可免流量观看i点点高清影片内容。");
        }else {
        	text.setText("您正在使用非Wi-Fi网络，播放将产生流量费用");
        }

        dialog.setBodyView(textView);
        dialog.show();
	}
	
}
