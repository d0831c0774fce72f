/*
 * Shows one line of text in a TextSwitcher and swaps it with a vertical slide when the text
 * changes. setFactory in the constructor makes the switcher build its child TextViews from
 * makeView. previous() installs the slide animations that later text changes use.
 */
package com.lanvezo.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

/**
 * A one-line TextSwitcher whose text slides when it changes; previous() sets the direction of
 * the next change.
 */
public class AutoTextView extends TextSwitcher implements ViewSwitcher.ViewFactory {
    private static final long DURATION = 300;

    /**
     * setFactory calls makeView at once for both of the switcher's children, so the factory must
     * be set before any text is shown.
     */
    public AutoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFactory(this);
    }

    @Override
    public View makeView() {
        TextView text = new TextView(getContext());
        text.setSingleLine(true);
        text.setGravity(Gravity.CENTER_VERTICAL);
        text.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return text;
    }

    /** The next text comes in from the top and the old one leaves at the bottom. */
    public void previous() {
        // Fractions are of the view's own height: the incoming view starts one height above and
        // the outgoing one ends one height below, both over DURATION. Nothing here resets them, so
        // later changes slide the same way.
        setInAnimation(slide(-1f, 0f));
        setOutAnimation(slide(0f, 1f));
    }

    private Animation slide(float fromY, float toY) {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, fromY,
                Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(DURATION);
        return animation;
    }
}
