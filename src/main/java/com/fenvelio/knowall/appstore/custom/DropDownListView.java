/*
 * Tracks the finger from press to release. Moves made while at the top of the list stretch a
 * header by half the pull distance and switch its text. On release, the code either starts a
 * refresh or folds the header away. While a refresh runs, further pulls are ignored until
 * onBottomComplete resets the state, and every event still reaches ListView for normal scrolling.
 */
package com.fenvelio.knowall.appstore.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvelio.knowall.appstore.R;

/**
 * A ListView that refreshes when pulled down at its top: a header grows with the pull, and a
 * release past the threshold calls onRefresh until onBottomComplete.
 */
public class DropDownListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/**
	 * The header is the view whose height changes. It lives inside the zero-height holder that is
	 * added as a list header.
	 */
	private final TextView header;
	/**
	 * 56 dp in pixels; at density 3 that is 168 px.
	 */
	private final int threshold;
	private IXListViewListener listener;
	/**
	 * -1 marks that no press start is known.
	 */
	private float downY = -1;
	private boolean refreshing;

	public DropDownListView(Context context) {
		this(context, null);
	}

	public DropDownListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		threshold = (int) (56 * getResources().getDisplayMetrics().density);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		header.setText(R.string.pull_to_refresh);
		// A list measures a row of height 0 as wrap-content, so the header sits in a holder that keeps 0.
		LinearLayout holder = new LinearLayout(context);
		holder.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
		// Added as not selectable, so the header row takes no clicks or focus.
		addHeaderView(holder, null, false);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	/** Ends the refresh state and folds the header away. */
	public void onBottomComplete() {
		refreshing = false;
		setHeaderHeight(0);
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = header.getLayoutParams();
		// Negative heights are clamped to 0.
		lp.height = Math.max(0, height);
		header.setLayoutParams(lp);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A move with no recorded press takes this point as its start.
			if (downY < 0) {
				downY = ev.getY();
			}
			// Halving damps the pull: a drag of 200 px grows the header by 100 px.
			float pulled = (ev.getY() - downY) / 2;
			// The header changes only when no refresh is running, the list is at its top and the
			// pull is downward. An upward move leaves the header as it was.
			if (!refreshing && getFirstVisiblePosition() == 0 && pulled > 0) {
				setHeaderHeight((int) pulled);
				header.setText(pulled >= threshold ? R.string.release_to_refresh : R.string.pull_to_refresh);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			downY = -1;
			if (!refreshing) {
				// The header height records how far it was pulled. At or past the threshold, with
				// a listener present, the header locks at the threshold height and a refresh
				// starts; otherwise it folds away.
				if (header.getLayoutParams().height >= threshold && listener != null) {
					refreshing = true;
					setHeaderHeight(threshold);
					header.setText(R.string.refreshing);
					listener.onRefresh();
				} else {
					setHeaderHeight(0);
				}
			}
			break;
		default:
			break;
		}
		// The event always goes on to ListView, so the list scrolls as well as the header growing.
		return super.onTouchEvent(ev);
	}
}
