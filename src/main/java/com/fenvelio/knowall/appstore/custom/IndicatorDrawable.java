/*
 * Draws count dots in a row and reads the highlighted index from the drawable level. A call to
 * setLevel alone moves the highlight and triggers a redraw.
 */
package com.fenvelio.knowall.appstore.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/** Dots for the full-screen pictures; the level, modulo the count, picks the highlighted one. */
public class IndicatorDrawable extends Drawable {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int count;
	private final int dot;

	public IndicatorDrawable(Context context, int count, boolean light) {
		this.count = count;
		// 8 dp in pixels, rounded. Each dot takes a slot two dot sizes wide.
		this.dot = (int) (8 * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public int getSelected() {
		// With 4 dots, level 6 highlights 6 % 4 = 2. When there are zero dots, the modulo is
		// skipped.
		return count == 0 ? 0 : getLevel() % count;
	}

	@Override
	public int getIntrinsicWidth() {
		// For 5 dots of 8 px the width is 5 * 8 * 2 = 80 px.
		return count * dot * 2;
	}

	@Override
	public int getIntrinsicHeight() {
		return dot * 2;
	}

	@Override
	public void draw(Canvas canvas) {
		for (int i = 0; i < count; i++) {
			paint.setColor(i == getSelected() ? Color.WHITE : Color.GRAY);
			// Dot i is centred (2i + 1) dot sizes from the left bound, the middle of its slot, and
			// its radius is half a dot size.
			canvas.drawCircle(getBounds().left + dot * (2 * i + 1), getBounds().exactCenterY(), dot / 2f, paint);
		}
	}

	@Override
	protected boolean onLevelChange(int level) {
		// Redraws on every level change and returns true to report that the appearance changed.
		invalidateSelf();
		return true;
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
