/*
 * Stretches a header image when the scroll view is pulled down at its top, and restores the image
 * on release. The pull is half the finger travel from the down point; if it reached threshold, the
 * listener is told. With no header set, touches go straight to the ScrollView.
 */
package com.lanvezo.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

/**
 * A ScrollView whose header image stretches when pulled down at the top; released past the
 * threshold it tells its OnTurnListener.
 */
public class PullScrollView extends ScrollView {

    public interface OnTurnListener {
        void onTurn();
    }

    private final int threshold;
    private ImageView header;
    private OnTurnListener turnListener;
    private float startY;
    private boolean pulling;
    private int headerHeight;
    private int headerParamHeight;

    public PullScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 60 dp in pixels, e.g. 120 px at density 2.
        threshold = (int) (60 * getResources().getDisplayMetrics().density);
    }

    public void setHeader(ImageView header) {
        this.header = header;
    }

    public void setOnTurnListener(OnTurnListener listener) {
        turnListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Recorded here because a child may consume the down event before onTouchEvent sees
            // it.
            startY = ev.getY();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (header == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int pull = (int) ((ev.getY() - startY) / 2);
                // A pull starts only at the top and only when the finger is below its down point.
                // The header's measured height and its layout height are saved for the release.
                if (!pulling && pull > 0 && getScrollY() == 0) {
                    pulling = true;
                    headerHeight = header.getHeight();
                    headerParamHeight = header.getLayoutParams().height;
                }
                if (pulling) {
                    // Growth is clamped between 0 and three thresholds, so moving back up keeps
                    // the header at its start height. The move is still consumed, so the view
                    // doesn't scroll.
                    setHeaderHeight(headerHeight + Math.max(0, Math.min(pull, threshold * 3)));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling) {
                    pulling = false;
                    // E.g. with threshold 120 px, a 300 px move stretches the header by 150, which
                    // is at least 120, so onTurn runs after the header is restored.
                    boolean turn = header.getLayoutParams().height - headerHeight >= threshold;
                    // Restores the saved layout height, such as wrap_content, not the measured
                    // pixel height.
                    setHeaderHeight(headerParamHeight);
                    if (turn && turnListener != null) {
                        turnListener.onTurn();
                    }
                    // Turned into a cancel so the ScrollView ends the gesture as cancelled.
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams lp = header.getLayoutParams();
        lp.height = height;
        header.setLayoutParams(lp);
    }
}
