/*
 * Base activity that gives its subclasses a title-less RGBA_8888 window, registration with
 * MainApplication, an app-visible flag kept in step with pause and resume, and a shared top bar.
 * Each onStart calls the subclass's prepareTopbar, which builds the bar with the setTopbar
 * helpers; these find views by id in the layout the subclass set in onCreate. A subclass may also
 * attach a TaskManager through setAsyncListener. The load and cache methods then delegate to it,
 * do nothing without one, and onDestroy cancels its work.
 */
package com.lanvezo.app.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvezo.app.MainApplication;
import com.lanvezo.app.R;
import com.lanvezo.app.util.TaskListener;
import com.lanvezo.app.util.TaskManager;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends FragmentActivity {
	protected ImageView imageview_center;
	protected TextView textview_center;

	protected RelativeLayout relativelayout_category;
	protected TextView textview_category_name;

	protected LinearLayout linearlayout_left_logo;
	protected ImageView image_logo;
	protected ImageView image_left_second_logo;
    protected View logo_item_slash;
    protected TextView textview_item;

    protected LinearLayout linearlayout_right;
    protected ImageView image_search;
    protected ImageView image_history;
    protected ImageView image_download;
    protected ImageView image_more;
    protected ImageView image_scan;

    protected Button btn_left;
    protected Button btn_right;

	/**
	 * Set to this activity in onCreate; PopupDropDownListener and SearchOpenListener read it for
	 * resources and to build intents.
	 */
	Context mContext;
	/**
	 * Created once by setAsyncListener and null until then, so every task method below checks it
	 * first.
	 */
	private TaskManager _taskManager;
	
	
	/**
	 * Builds the top bar's drop-down menu; it returns null if inflating or setting it up throws
	 * anything, so callers must handle a null window.
	 */
	private PopupWindow buildMorePopupWindow() {
		PopupWindow morePopupWindow = null;

		try {
			LayoutInflater im = LayoutInflater.from(mContext);
			// Passing a throwaway LinearLayout with attach set to false lets the root's layout
			// params be resolved without adding the view anywhere.
			View vPopupMenu = im.inflate(R.layout.top_bar_more_popwindow,
					new LinearLayout(mContext), false);

			// Measuring with unspecified specs gives the content its natural size, which
			// PopupDropDownListener reads as the measured width when placing the window.
			vPopupMenu.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

			// WRAP_CONTENT on both sides sizes the window to the menu; the last argument makes it
			// focusable.
			morePopupWindow = new PopupWindow(vPopupMenu,
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
			morePopupWindow.setTouchable(true);

			morePopupWindow.setTouchInterceptor(new View.OnTouchListener() {
				@Override
				@SuppressLint("ClickableViewAccessibility")
				public boolean onTouch(View v, MotionEvent event) {
					List<Object> list = new ArrayList<>();
					list.add(v);
					list.add(event);
					MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/BaseActivity$1", "onTouch",
							"onTouch(Landroid/view/View;Landroid/view/MotionEvent;)Z");
					// Returning false leaves the touch to normal handling, so menu items still get
					// their clicks.
					return false;
				}
			});

			morePopupWindow.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.topbar_pop_bg));

			// Final copy so the anonymous listener below can dismiss this window.
			final PopupWindow popupWindow = morePopupWindow;
			// 扫描二维码
			vPopupMenu.findViewById(R.id.relativelayout_scan)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							List<Object> list = new ArrayList<>();
							list.add(v);
							MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/BaseActivity$2", "onClick",
									"onClick(Landroid/view/View;)V");
							// Dismisses the menu before leaving for the scanner so it is not left
							// open over this activity.
							popupWindow.dismiss();
							Intent intent = new Intent(mContext,
									CodeScanActivity.class);
							startActivity(intent);
						}
					});
		} catch (Exception e) {
			morePopupWindow = null;
		}

		return morePopupWindow;
	}

	/**
	 * Does nothing when no TaskManager has been attached; the load and update methods below use
	 * the same guard.
	 */
	public void cancelTask() {
		if (_taskManager != null)
			_taskManager.cancel();
	}

	public void getCache(String... params) {
		if (_taskManager != null)
			_taskManager.loadCache(params);
	}

	public void getCacheRefresh(String... params) {
		if (_taskManager != null)
			_taskManager.loadCacheRefresh(params);
	}

	public void getContent(String... params) {
		if (_taskManager != null)
			_taskManager.load(params);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before content is set, so both window calls come
		// before super.onCreate and before any setContentView in a subclass.
		MobileDispatcher.enterActivityLifeCycleMethod(this);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
		super.onCreate(savedInstanceState);
		mContext = this;
		// Paired with unregister in onDestroy.
		MainApplication.getInstance().register(this);
		MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onCreate");
	}

	@Override
	protected void onDestroy() {
		MainApplication.getInstance().unregister(this);
		// Stops any TaskManager work before the activity goes away.
		cancelTask();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always finishes this activity and consumes the event; every other key returns false
		// without reaching the superclass handler.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			this.finish();
			return true;
		default:
			return false;
		}
	}

	@Override
	public void onPause() {
		// On a switch between two of these activities the flag goes false as one pauses, then true
		// again when the next one resumes.
		MainApplication.setAppVisible(false);
		super.onPause();
	}

	@Override
	public void onResume() {
		MainApplication.setAppVisible(true);
		super.onResume();
	}

	@Override
	protected void onStart() {
		MobileDispatcher.enterActivityLifeCycleMethod(this);
		// Runs on every start, including a return from another activity, so the helpers reattach
		// listeners each time; the subclass layout must already be set, or the view lookups return
		// null.
		prepareTopbar();
		super.onStart();
		MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onStart");
	}

	@Override
	public void onStop() {
		MobileDispatcher.enterActivityLifeCycleMethod(this);
		super.onStop();
		MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onStop");
	}

	protected abstract void prepareTopbar();

	public void setAsyncListener(TaskListener l) {
		// Only the first listener creates the manager; later calls are ignored and the original
		// listener is kept.
		if (_taskManager == null) {
			_taskManager = new TaskManager(l);
		}
	}

	protected void setTopbarCategory(String category_name,
			View.OnClickListener listener) {
		// Returns quietly when the layout has no category view; the name text is set only if its
		// TextView exists.
		relativelayout_category = (RelativeLayout) findViewById(R.id.relativelayout_category);
		if (relativelayout_category == null)
			return;

		textview_category_name = (TextView) relativelayout_category
				.findViewById(R.id.textview_category_name);
		if (textview_category_name != null)
			textview_category_name.setText(category_name);

		relativelayout_category.setOnClickListener(listener);

		relativelayout_category.setVisibility(View.VISIBLE);
	}

	protected void setTopbarCenterLogo(boolean showlogo) {

		// There is no null check here, so the layout must contain image_center.
		imageview_center = (ImageView) findViewById(R.id.image_center);

		if (showlogo) {
			// 显示logo
			imageview_center.setVisibility(View.VISIBLE);
		} else {
			// 不显示logo
			imageview_center.setVisibility(View.GONE);
		}

	}

	// 左上角按钮
	protected void setTopbarLeftbtn(int res_id_drawable, int res_id_string,
			View.OnClickListener listener) {
		// Resource ids of 0 or less mean none: for example (R.drawable.topbar_back, 0, l) gives
		// the back icon with null text.
		String str = null;
		if (res_id_string > 0)
			str = getResources().getString(res_id_string);
		setTopbarLeftbtn(
				res_id_drawable > 0 ? getResources().getDrawable(res_id_drawable)
						: null, str, listener);
	}

	protected void setTopbarLeftbtn(Drawable d, String str,
			View.OnClickListener listener) {
		btn_left = (Button) findViewById(R.id.btn_left);

		btn_left.setText(str);
		// The drawable goes on the left side of the button; setTopbarRightbtn puts it on the right
		// side instead.
		btn_left.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
		btn_left.setOnClickListener(listener);

		btn_left.setVisibility(View.VISIBLE);
	}

	protected void setTopbarLogo() {
		setTopbarLogo(true);
	}

	protected void setTopbarLogo(boolean showlogo) {
		View top_bar = findViewById(R.id.top_bar);

		linearlayout_left_logo = (LinearLayout) top_bar
				.findViewById(R.id.linearlayout_left_logo);

		image_logo = (ImageView) top_bar.findViewById(R.id.image_logo);
		image_left_second_logo = (ImageView) top_bar
				.findViewById(R.id.image_left_item);

		if (showlogo) {
			// 显示logo
			linearlayout_left_logo.setVisibility(View.VISIBLE);
		} else {
			// 不显示logo
			linearlayout_left_logo.setVisibility(View.GONE);
		}

		// Both images are hidden whatever showlogo is, so a shown container displays only its
		// other children.
		image_logo.setVisibility(View.GONE);
		image_left_second_logo.setVisibility(View.GONE);
	}

	protected void setTopbarLogoWithItem(int res_id_item) {
		setTopbarLogoWithItem(res_id_item > 0 ? getResources().getString(
				res_id_item) : null);
	}

	/**
	 * Sets the item text beside the logo and always hides the slash. A null or empty string, e.g.
	 * "", leaves textview_item gone. The logo container is then shown through setTopbarLogo().
	 */
	protected void setTopbarLogoWithItem(String str_item) {
		logo_item_slash = findViewById(R.id.logo_item_slash);
		textview_item = (TextView) findViewById(R.id.textview_item);

		textview_item.setText(str_item);
		logo_item_slash.setVisibility(View.GONE);
		textview_item.setVisibility(View.VISIBLE);

		if (TextUtils.isEmpty(str_item))
			textview_item.setVisibility(View.GONE);

		setTopbarLogo();
	}

	/**
	 * Builds the right-hand icons of the top bar. The scan icon always gets its listener, the more
	 * and search icons are always hidden, and history and download follow their flags.
	 */
	protected void setTopbarRightLayout(boolean showsearch,
			boolean showhistory, boolean showdownload, boolean showmore) {
		View top_bar = findViewById(R.id.top_bar);

		buildMorePopupWindow();

		linearlayout_right = (LinearLayout) findViewById(R.id.linearlayout_right);
		image_search = (ImageView) findViewById(R.id.image_search);
		image_history = (ImageView) findViewById(R.id.image_history);
		image_download = (ImageView) findViewById(R.id.image_download);
		image_more = (ImageView) findViewById(R.id.image_more);
		image_scan = (ImageView) findViewById(R.id.image_scan);
		// 二维码扫描
		image_scan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/BaseActivity$3", "onClick",
						"onClick(Landroid/view/View;)V");
				Intent intent = new Intent(mContext, CodeScanActivity.class);
				startActivity(intent);
			}
		});
		// 更多不再显示
		image_more.setVisibility(View.GONE);

		// 历史
		if (showhistory) {
			image_history.setVisibility(View.VISIBLE);
			image_history.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					List<Object> list = new ArrayList<>();
					list.add(v);
					MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/BaseActivity$5", "onClick",
							"onClick(Landroid/view/View;)V");
					startActivity(new Intent(mContext, HistoryActivity.class));
				}
			});
		} else
			image_history.setVisibility(View.GONE);

		// 搜索不再显示
		image_search.setVisibility(View.GONE);
		
		// 下载
		if (showdownload) {
			image_download.setVisibility(View.VISIBLE);
			image_download.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					List<Object> list = new ArrayList<>();
					list.add(v);
					MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/BaseActivity$7", "onClick",
							"onClick(Landroid/view/View;)V");
					startActivity(new Intent(mContext, DownloadActivity.class));
				}
			});
		} else
			image_download.setVisibility(View.GONE);

		// The container of all these icons, scan included, is hidden when neither history nor
		// download is shown. For example (x, false, false, x) hides it, while (x, true, false, x)
		// shows it with history only.
		if (!showhistory && !showdownload)
			linearlayout_right.setVisibility(View.GONE);
		else
			linearlayout_right.setVisibility(View.VISIBLE);
	}

	/**
	 * Same id rules as setTopbarLeftbtn: an id of 0 or less gives a null drawable or null text.
	 */
	protected void setTopbarRightbtn(int res_id_drawable, int res_id_string,
			View.OnClickListener listener) {
		String str = null;
		if (res_id_string > 0)
			str = getResources().getString(res_id_string);
		setTopbarRightbtn(
				res_id_drawable > 0 ? getResources().getDrawable(
						res_id_drawable) : null, str, listener);
	}

	protected void setTopbarRightbtn(Drawable d, String str,
			View.OnClickListener listener) {
		btn_right = (Button) findViewById(R.id.btn_right);

		btn_right.setText(str);
		btn_right.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
		btn_right.setOnClickListener(listener);

		btn_right.setVisibility(View.VISIBLE);
	}

	protected void setTopbarTitle(int res_id_string) {
		// Ids below 1 return before touching the view, so an earlier title stays as it was.
		if (res_id_string < 1)
			return;

		textview_center = (TextView) findViewById(R.id.textview_center);
		textview_center.setText(res_id_string);
		textview_center.setVisibility(View.VISIBLE);
	}

	protected void setTopbarTitle(String string) {
		textview_center = (TextView) findViewById(R.id.textview_center);
		textview_center.setText(string);
		// Null or empty text hides the title view instead of showing an empty one.
		if (!TextUtils.isEmpty(string)) {
			textview_center.setVisibility(View.VISIBLE);
		} else {
			textview_center.setVisibility(View.GONE);
		}
	}

	protected void showTopbar(boolean isShow) {
		View top_bar = findViewById(R.id.top_bar);
		// On a layout without top_bar this does nothing.
		if (top_bar != null) {
			if (isShow)
				top_bar.setVisibility(View.VISIBLE);
			else
				top_bar.setVisibility(View.GONE);
		}
	}

	public void updateCache(String... params) {
		if (_taskManager != null)
			_taskManager.update(params);
	}

	public void updateCacheRefresh(String... params) {
		if (_taskManager != null)
			_taskManager.updateRefresh(params);
	}
}
