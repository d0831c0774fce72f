/*
 * Backs a film detail screen: it reads the film's id, name and image from the launching intent,
 * builds the related-film list from JSON, and keeps the favorite button in step with FavStore.
 * readIntentExtras has to run first, because filmId, vid, filmName and imageUrl feed favorites,
 * sharing and recommendation clicks. refreshCollectState starts a worker thread, and its
 * reachability result later decides which image shareFilm sends. Clicking a related film, or
 * receiving the push broadcast, finishes the current screen; the recommendation path then reopens
 * the screen with the new film's extras.
 */
package com.lanvezo.app.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvezo.app.R;
import com.lanvezo.app.bean.RecommendBean;
import com.lanvezo.app.data.FavItem;
import com.lanvezo.app.data.FavStore;
import com.lanvezo.app.data.FavoriteRecord;
import com.lanvezo.app.share.ShareDialog;
import com.lanvezo.app.share.ShareUtil;
import com.lanvezo.app.user.UserSession;
import com.lanvezo.app.util.HttpUtil;
import com.lanvezo.app.util.ImageLoader;
import com.lanvezo.app.util.Logger;
import com.lanvezo.app.util.StringUtil;
import com.lanvezo.app.util.ToastUtil;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.mobile.g2.HttpInjector;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FilmDetailActivityHelper{

	private final String TAG="FilmDetailActivityHelper";
	
	private FilmDetailActivity activity=null;
	private Context context =null;
	
	public String vid=null;
	public String imageUrl=null;
	public String filmName=null;
	public int filmId=-1;
	public FavoriteRecord favorite=null;
	public String voteUrl=null;
	public boolean fromPush=false;
	
	public FilmDetailPushReceiver pushReceiver =null;
	/**
	 * Written by the worker thread in refreshCollectState and read on the UI thread by shareFilm;
	 * volatile makes that write visible across the two threads.
	 */
	private volatile boolean imageReachable=false;
	
	public FilmDetailActivityHelper(FilmDetailActivity activity, Context context) {
		this.activity=activity;
		this.context=context;
	}
	
	/**
	 * Treats a URL as reachable only when a connection to HttpUtil.serverUrl(url) yields an input
	 * stream without throwing; an empty URL returns false and sends no request. It blocks on the
	 * network, so in this code it is called only from the worker thread in refreshCollectState; on
	 * the Android main thread the network call would throw and the result would be false.
	 */
	private boolean isUrlReachable(String url) {
		boolean reachable = false;
		InputStream inputStream = null;
		if (!StringUtil.isEmpty(url)) {
			try {
				inputStream = HttpInjector.openConnection(new URL(HttpUtil.serverUrl(url))).getInputStream();
				reachable = true;
			} catch (Exception e) {
				// not reachable
			} finally {
				// Closes the test stream on every path that opened one; a failed close is only
				// printed and leaves the result as it was.
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
		return reachable;
	}
	 
	
	/**
	 * Enables JavaScript, which is why the lint warning is suppressed, and turns off DOM storage,
	 * app cache, zoom and wide viewport; LOAD_NO_CACHE makes each load fetch from the network. A
	 * null view is ignored.
	 */
	@SuppressLint("SetJavaScriptEnabled") 
	public void setupWebView(WebView wv) {
		if(wv==null) return;
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		wv.getSettings().setSupportMultipleWindows(false);
		wv.getSettings().setLoadWithOverviewMode(true);
		wv.getSettings().setDomStorageEnabled(false);
		wv.getSettings().setAppCacheEnabled(false);
		wv.getSettings().setSupportZoom(false);
		wv.getSettings().setUseWideViewPort(false);
		wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); 
		wv.requestFocus();
		
		// Returning true marks the long click as consumed, so the WebView's own long-press
		// handling, such as text selection, does not run; the event only goes to MobileDispatcher.
		wv.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				// report the event to the monitoring agent
				List<Object> list = new ArrayList<>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/FilmDetailActivityHelper$3",
						"onLongClick", "onLongClick(Landroid/view/View;)Z");
			    return true; 
			}   } );
	}
	
	/**
	 * Finishes this screen and opens a new detail screen for the tapped film, passing vid, image
	 * and name under the keys readIntentExtras reads; vote_url and jpush are not set, so the new
	 * screen reads null and false for them.
	 */
	public void openRecommendFilm(RecommendBean bean){
		activity.finish();
		Intent intent =new Intent(context,FilmDetailActivity.class);
		intent.putExtra("vid", bean.getVid());
		intent.putExtra("image", bean.getImgUrl());
		intent.putExtra("name", bean.getTitle());
		activity.startActivity(intent);
	}
	
	public void showRecommendList(JsonNode jsonRecommendList){
		// The section starts hidden and becomes visible only after the whole loop completes, so an
		// empty array, a non-array or an exception inside the loop leaves it hidden.
		activity.recommendLayout.setVisibility(View.GONE);
		if(jsonRecommendList!=null && jsonRecommendList.isArray() && jsonRecommendList.size()>=1){
			try{
				// The bean list is rebuilt on each call so that it matches the cells added in this
				// pass.
				activity.recommendList.clear();
				for(int i = 0; i < jsonRecommendList.size(); ++i){
					RelativeLayout layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.cell_xgtj, null);
					ImageView imgview = (ImageView) layout.findViewById(R.id.xgtj_image);
					TextView txtview = (TextView) layout.findViewById(R.id.xgtj_txt);
					// findValue searches the element and its descendants and returns null when no
					// field matches, so asText then throws and the catch below ends the whole
					// list. An entry with an empty id or title is skipped after its cell is
					// inflated but before the cell is added.
					String vid = jsonRecommendList.get(i).findValue("id").asText();
					if(StringUtil.isEmpty(vid)) continue;
					String title = jsonRecommendList.get(i).findValue("title").asText();
					if(StringUtil.isEmpty(title)) continue;
					
					txtview.setText(title);

					String url = jsonRecommendList.get(i).findValue("small_image1").asText();
					if(!StringUtil.isEmpty(url)) {
						ImageLoader.displayImage(url, imgview);
					}
					RecommendBean bean = new RecommendBean();
					bean.setVid(vid);
					bean.setTitle(title);
					bean.setImgUrl(url);
					this.activity.recommendList.add(bean);
					// The bean is stored as the cell's tag, so the click handler recovers the
					// tapped film from the clicked view itself.
					layout.setTag(bean);
					layout.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							List<Object> list = new ArrayList<>();
							list.add(v);
							MobileDispatcher.monitorListener(list,
									"com/lanvezo/app/activity/FilmDetailActivityHelper$1", "onClick",
									"onClick(Landroid/view/View;)V");
							openRecommendFilm((RecommendBean)v.getTag());
						}
					});
					
					activity.recommendView.addView(layout);
					
				}
				activity.recommendLayout.setVisibility(View.VISIBLE);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Copies the launch extras into the public fields and parses vid into filmId. Example: vid
	 * "123" gives filmId 123 and returns true; vid "abc", or no vid at all, makes parseInt throw,
	 * so filmId becomes -1 and the result is false; vid "-1" parses but is also rejected, because
	 * -1 marks an invalid id.
	 */
	public boolean readIntentExtras() {
		boolean valid = false;		
		Intent intent = activity.getIntent();      
		//vid, movie name, image, voteUrl
		vid = intent.getStringExtra("vid");
		imageUrl = intent.getStringExtra("image");
		filmName = intent.getStringExtra("name");	
		voteUrl = intent.getStringExtra("vote_url");
		fromPush = intent.getBooleanExtra("jpush", false);
	
		try {
			filmId = Integer.parseInt(vid);
		} catch (Exception e) {
			// The logged filmId is the value the field held before this parse, not the input that
			// failed.
			Logger.debug(TAG, "checkOnCreate daoVid["+filmId+"] parseInt catch exception:" + e.getMessage());
			filmId = -1;
		}
		if (StringUtil.isEmpty(vid) || filmId == -1) {
			valid = false;
		} else {
			valid = true;
		}
		return valid;
	}
	
	/**
	 * The favorites store sets the button image. A record is saved only when both the id and the
	 * name are known. The method ends by starting a reachability check of imageUrl on a worker thread.
	 */
	public void refreshCollectState() {
		// Any stored favorite for filmId shows the pressed image; a null or empty array shows the
		// normal one.
		FavItem[] items = FavStore.getInstance().getFavorites(filmId);
		if (items != null && items.length >= 1) {
			activity.collectButton.setBackgroundResource(R.drawable.collect_pressed);
		} else {
			activity.collectButton.setBackgroundResource(R.drawable.collect_normal);
		}
		if(filmId != -1 && !StringUtil.isEmpty(filmName)) {
			FavStore.getInstance().saveRecord(filmId, filmName, imageUrl);
		}
		// Looked up by the vid string, after the save above has had its chance to store this film.
		favorite=FavStore.getInstance().getRecord(vid);
		
		// shareFilm reads this flag. Until the check has run it stays false, and sharing uses the
		// fallback image.
		new Thread() {
			@Override
			public void run() {
				imageReachable = isUrlReachable(imageUrl);
			}
		}.start();
	}
	
	/**
	 * Records whether the description is expanded; it starts false, so the first toggle expands.
	 */
	private boolean descExpanded=false;
	public void toggleDescription(){
		// Only text longer than two lines toggles. Expanding lifts the line limit to
		// Integer.MAX_VALUE and shows the up arrow; collapsing restores two lines and the down
		// arrow.
		if(activity.expandText.getLineCount() > 2) {
			if (!descExpanded) {
				activity.expandText.setMaxLines(Integer.MAX_VALUE);
				activity.expandImage.setImageResource(R.drawable.arrow_up);
				descExpanded=true;
			} else {
				activity.expandImage.setImageResource(R.drawable.arrow_down);
				activity.expandText.setMaxLines(2);
				descExpanded=false;
			}
		}
	}
	
	/**
	 * Uses the same FavStore check as refreshCollectState. An existing favorite is removed and the
	 * button goes back to normal; otherwise the film is added with its name and image and the
	 * button shows pressed. A toast reports each outcome.
	 */
	public void toggleCollect(){
		FavItem[] items = FavStore.getInstance().getFavorites(filmId);
		if (items != null && items.length >= 1) {
			activity.collectButton.setBackgroundResource(R.drawable.collect_normal);
			FavStore.getInstance().removeFavorite(filmId);
			ToastUtil.show(context,"取消收藏");
		} else {
			activity.collectButton.setBackgroundResource(R.drawable.collect_pressed);
			FavStore.getInstance().addFavorite(filmId, filmName, imageUrl);
			ToastUtil.show(context,"收藏成功");
		}
	}
	
	public void shareFilm() {
		// The fixed image is used unless the worker thread has confirmed that imageUrl is
		// reachable; the empty check in the call also covers an empty imageUrl. A null platform is
		// passed here, whereas showShareMenu passes a named platform.
		String img = imageReachable ? imageUrl : "http://media.example/share.png";
		ShareUtil.share(activity.titleText.getText().toString(), activity.expandText.getText().toString(), (StringUtil.isEmpty(img)?"http://media.example/share.png":img)
				, "https://media.example/B2B/share_xj_partner/sharetoidd.html?vid=" + vid, context, null,false);
	}
	
	public void showShareMenu(){
		// Final so that the item listener can dismiss this same dialog after sharing.
		final ShareDialog dialog= new ShareDialog(context);	
		dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				List<Object> list = new ArrayList<>();
				list.add(parent);
				list.add(view);
				list.add(Integer.valueOf(position));
				list.add(Long.valueOf(id));
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/FilmDetailActivityHelper$2",
						"onItemClick", "onItemClick(Landroid/widget/AdapterView;Landroid/view/View;IJ)V");
				// Each menu item is a map, and its ItemText label picks the platform name passed
				// to ShareUtil. Unlike shareFilm, these calls use imageUrl whenever it is
				// non-empty and ignore the reachability flag. A label that matches no branch
				// shares nothing, but the dialog is still dismissed.
				HashMap<String, Object> map = (HashMap<String, Object>) parent.getItemAtPosition(position);						
				if(map.get("ItemText").equals("QQ")) {
					ShareUtil.share(activity.titleText.getText().toString(), activity.expandText.getText().toString(), (StringUtil.isEmpty(imageUrl)?"http://media.example/share.png":imageUrl)
							, "https://media.example/B2B/share_xj_partner/sharetoidd.html?vid=" + vid, context, "QQ",false);					
				} else if(map.get("ItemText").equals("QQ空间")) {
					ShareUtil.share(activity.titleText.getText().toString(), activity.expandText.getText().toString(), (StringUtil.isEmpty(imageUrl)?"http://media.example/share.png":imageUrl)
							, "https://media.example/B2B/share_xj_partner/sharetoidd.html?vid=" + vid, context, "QZone",false);
				} else if(map.get("ItemText").equals("新浪微博")) {
					ShareUtil.share(activity.titleText.getText().toString(), activity.expandText.getText().toString(), (StringUtil.isEmpty(imageUrl)?"http://media.example/share.png":imageUrl)
							, "https://media.example/B2B/share_xj_partner/sharetoidd.html?vid=" + vid, context, "SinaWeibo",false);
				} else if(map.get("ItemText").equals("微信好友")) {
					ShareUtil.share(activity.titleText.getText().toString(), activity.expandText.getText().toString(), (StringUtil.isEmpty(imageUrl)?"http://media.example/share.png":imageUrl)
							, "https://media.example/B2B/share_xj_partner/sharetoidd.html?vid=" + vid, context, "Wechat",false); 
				} else if(map.get("ItemText").equals("微信朋友圈")) {
					ShareUtil.share(activity.titleText.getText().toString(), activity.expandText.getText().toString(), (StringUtil.isEmpty(imageUrl)?"http://media.example/share.png":imageUrl)
							, "https://media.example/B2B/share_xj_partner/sharetoidd.html?vid=" + vid, context, "WechatMoments",false);
				}
				dialog.dismiss();
			}		 
		});		
		dialog.show();
	}

	//register push receiver
	public void registerPushReceiver() {
		// Each call creates a new receiver and stores it in pushReceiver for
		// unregisterPushReceiver; any broadcast with this action finishes the activity.
		pushReceiver = new FilmDetailPushReceiver();
		IntentFilter filter = new IntentFilter();
				filter.addAction("PushFilmDetailBroadcastAction");
				activity.registerReceiver(pushReceiver, filter);
	}
	
	public void unregisterPushReceiver() {
		
		// Skips unregistering when registerPushReceiver has never run.
		if(pushReceiver != null) {
			activity.unregisterReceiver(pushReceiver);	
		}
	}
	
	class FilmDetailPushReceiver  extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			activity.finish();		
		}
	}
	
	public void openLoginOrXinJiang(){
		// Does nothing once the activity is gone or finishing, so no screen is started on top of
		// one that is closing.
		if(activity==null || activity.isFinishing()) return;
		if(StringUtil.isEmpty(UserSession.getUserId())){// not logged in
			// The login and XinJiang screens have their own request codes, so onActivityResult
			// can tell the two apart.
			Intent loginIntent = new Intent(this.activity,LoginActivity.class);
			this.activity.startActivityForResult(loginIntent, activity.REQUEST_LOGIN);
		}else{
			
			Intent xinJiangIntent =new Intent(this.activity,XinJiangActivity.class);		
			this.activity.startActivityForResult(xinJiangIntent, activity.REQUEST_XINJIANG);
		}
	}
}
