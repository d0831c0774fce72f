/*
 * Stand-in for the SwipeListView library's list (small working replacement), under
 * the obfuscated member names the app calls. Row layout rule: a row is a ViewGroup whose last child is the
 * front (opaque, covering the row) and whose earlier children are the back, aligned at the row's right
 * end (for instance a FrameLayout: back first, front second). A swipe to the left slides the front left by
 * the widest back child's width and reports the row opened; a swipe to the right, a tap on the open front,
 * g() or b(position) close it and report it closed. A tap on a closed front reports a(position). While a
 * row is open its uncovered back gets its own touches (its buttons click). Rows are keyed by position.
 */
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SwipeListView extends ListView {

    private final Set<Integer> openRows = new HashSet<Integer>();
    private final int touchSlop;
    private BaseSwipeListViewListener listener;
    private int downPosition = INVALID_POSITION;
    private float downX;
    private float downY;
    private boolean tracking;
    private boolean swiping;

    /**
     * The attributes are only passed to ListView; the library reads its swipe mode, offsets and
     * front and back view ids from them, while here the row layout rule and the widest back child
     * decide.
     */
    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeListViewListener(BaseSwipeListViewListener listener) {
        this.listener = listener;
    }

    /** Closes every open row. */
    public void g() {
        for (Integer position : new ArrayList<Integer>(openRows)) {
            b(position);
        }
    }

    /** Closes the row if it is open. */
    public void b(int position) {
        if (openRows.remove(position)) {
            placeFront(position);
            if (listener != null) {
                // fromRight is always true here, whatever closed the row.
                listener.b(position, true);
            }
        }
    }

    /** The row is being removed: it is shown closed, without a report; the data stays the adapter's. */
    public void a(int position) {
        openRows.remove(position);
        placeFront(position);
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        if (openRows.contains(position)) {
            b(position);
        } else if (listener != null) {
            listener.a(position);
        }
        return true;
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        for (int i = 0; i < getChildCount(); i++) {
            placeFront(getFirstVisiblePosition() + i);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            downPosition = pointToPosition((int) downX, (int) downY);
            swiping = false;
            tracking = downPosition != INVALID_POSITION && onFront(downPosition, downX);
            if (tracking) {
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!tracking) {
            return super.onTouchEvent(ev);
        }
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!swiping && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    swiping = true;
                    cancelSuper(ev);
                }
                if (swiping) {
                    View front = front(downPosition);
                    if (front != null) {
                        float start = openRows.contains(downPosition) ? -openWidth(downPosition) : 0;
                        front.setTranslationX(Math.max(-openWidth(downPosition), Math.min(0, start + dx)));
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                tracking = false;
                if (swiping) {
                    if (dx < -touchSlop && !openRows.contains(downPosition)) {
                        openRows.add(downPosition);
                        placeFront(downPosition);
                        if (listener != null) {
                            listener.a(downPosition, false);
                        }
                    } else if (dx > touchSlop) {
                        b(downPosition);
                    } else {
                        placeFront(downPosition);
                    }
                    return true;
                }
                if (Math.abs(dx) <= touchSlop && Math.abs(dy) <= touchSlop) {
                    cancelSuper(ev);
                    View row = getChildAt(downPosition - getFirstVisiblePosition());
                    performItemClick(row, downPosition, getItemIdAtPosition(downPosition));
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                if (swiping) {
                    placeFront(downPosition);
                    return true;
                }
                break;
            default:
                break;
        }
        return swiping || super.onTouchEvent(ev);
    }

    private void cancelSuper(MotionEvent ev) {
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    private View front(int position) {
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row instanceof ViewGroup && ((ViewGroup) row).getChildCount() > 1) {
            ViewGroup group = (ViewGroup) row;
            return group.getChildAt(group.getChildCount() - 1);
        }
        return null;
    }

    private int openWidth(int position) {
        ViewGroup row = (ViewGroup) getChildAt(position - getFirstVisiblePosition());
        int width = 0;
        for (int i = 0; i < row.getChildCount() - 1; i++) {
            width = Math.max(width, row.getChildAt(i).getWidth());
        }
        return width;
    }

    /** Whether x (list coordinates) falls on the row's front where it is now. */
    private boolean onFront(int position, float x) {
        View front = front(position);
        if (front == null) {
            return true;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        float left = row.getLeft() + front.getLeft() + front.getTranslationX();
        return x >= left && x < left + front.getWidth();
    }

    /**
     * The front jumps into place with no animation, unlike the library, which animates opening and
     * closing.
     */
    private void placeFront(int position) {
        View front = front(position);
        if (front != null) {
            front.setTranslationX(openRows.contains(position) ? -openWidth(position) : 0);
        }
    }
}
