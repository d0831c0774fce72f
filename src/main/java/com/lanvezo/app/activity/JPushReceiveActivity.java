/*
 * Reads a push payload stored in SharedData under "PUSH_EXTRAS" and opens the screen it points to.
 * The first key of the payload's JSON object is the push type, and that key's value is the target.
 * The stored payload is removed in the finally block whether parsing works or not, so a payload is
 * acted on at most once. Types "url", "vid" and "tid" each send a named broadcast and then start
 * WebPageActivity, FilmDetailActivity or ZhiboDetailActivity. An empty payload, a parse error or
 * any other type just finishes this activity.
 */
package com.lanvezo.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lanvezo.app.MainApplication;
import com.lanvezo.app.util.SharedData;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JPushReceiveActivity extends BaseActivity {
	private final String tag = "JPushReceiveActivity";

	@Override
	protected void prepareTopbar() {
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String jpushData = SharedData.getInstance().getString("PUSH_EXTRAS");
		// A payload made only of whitespace counts as absent, so the activity closes at once.
		if(jpushData!=null && jpushData.trim().length()>=1) {//对jpush推送的处理
		 	String jpushDataType = null;
		 	String jpushDataValue = null;
			try {
				JSONObject jsonObj = new JSONObject(jpushData);
				Iterator it = jsonObj.keys();
				// Only the first key that keys() returns is read, and any other keys are ignored.
				if(it.hasNext()) {
					jpushDataType = it.next().toString();
					// The key came from keys(), so optString always finds it; it turns a
					// non-string value into text, so {"vid":123} gives "123".
					jpushDataValue = jsonObj.optString(jpushDataType);
				}
			} catch (JSONException e) {
				Log.e(tag, "Get message extra JSON error!");
			} finally {
				SharedData.getInstance().remove("PUSH_EXTRAS");
			 	
			 	if(jpushDataType!=null && jpushDataType.trim().length()>0) {//根据推送类型跳转
			 		if(jpushDataType.equals("url")) {
			 			Intent fIntent = new Intent();
			 			fIntent.setAction("PushWebPageBroadcastAction");
			 			sendBroadcast(fIntent);

			 			Intent webIntent = new Intent(JPushReceiveActivity.this, WebPageActivity.class);
						webIntent.putExtra("EXTRA_URL", jpushDataValue);
			 			startActivity(webIntent);
			 		}else if(jpushDataType.equals("vid")) {//此数据跳转详情页面
			 			Intent fIntent = new Intent();
			 			fIntent.setAction("PushFilmDetailBroadcastAction");
			 			sendBroadcast(fIntent);
			 			
			 			Intent webIntent = new Intent(JPushReceiveActivity.this, FilmDetailActivity.class);
			 			webIntent.putExtra("vid", jpushDataValue);
			 			webIntent.putExtra("jpush", true);
			 			startActivity(webIntent);
			 		}else if(jpushDataType.equals("tid")) {//直播数据跳转详情页面
			 			Intent fIntent = new Intent();
			 			fIntent.setAction("PushZhiboDetailBroadcastAction");
			 			sendBroadcast(fIntent);

			 			// Finishes the first tracked ZhiboDetailActivity, so the one started below
			 			// replaces it instead of stacking on it. getLocalClassName is relative to
			 			// the package, which is why the name begins with "activity.".
			 			for(int i=0; i<MainApplication.activityList.size(); i++) {
							Activity lastActivity = MainApplication.activityList.get(i);
							Log.e(tag, lastActivity.getLocalClassName());
							if(lastActivity.getLocalClassName().equals("activity.ZhiboDetailActivity")) {
								lastActivity.finish();
								break;
							}
						}

			 			Intent webIntent = new Intent(JPushReceiveActivity.this, ZhiboDetailActivity.class);
			 			webIntent.putExtra("tid", jpushDataValue);
			 			webIntent.putExtra("jpush", true);
			 			startActivity(webIntent);
			 		}
			 	}
			 	// This runs for every parsed payload, known type or not, so this screen never
			 	// stays open.
			 	finish();
			}
		}else {
			finish();
		}
		
	}
}
