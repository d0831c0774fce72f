/*
 * Uses reflection to put itself in place of a ViewPager's private scroller. It decelerates and
 * gives every scroll the same fixed duration, whatever duration the pager asks for.
 */
package com.fenvelio.knowall.appstore.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/** A slower page turn for the banner pager, put in place of the pager's own scroller. */
public class ViewPagerScroller extends Scroller {
	private static final int DURATION = 800;

	public ViewPagerScroller(Context context) {
		super(context, new DecelerateInterpolator());
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		// The requested duration is ignored: every scroll the pager starts takes 800 ms.
		super.startScroll(startX, startY, dx, dy, DURATION);
	}

	public void initViewPagerScroll(ViewPager viewPager) {
		try {
			// The field is private to ViewPager and is looked up by name; any failure lands in the
			// catch below.
			Field field = ViewPager.class.getDeclaredField("mScroller");
			field.setAccessible(true);
			field.set(viewPager, this);
		} catch (Exception e) {
			// the pager keeps its own scroller
		}
	}
}
