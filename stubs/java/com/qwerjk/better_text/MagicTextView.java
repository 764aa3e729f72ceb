/*
 * Stand-in for MagicTextView of the outside library com.qwerjk.better_text, written for this
 * project from the app's callers (Utils.buttonText, Utils.makeTabIndicator and two layouts).
 * It holds only the members the app calls: a TextView that draws outer and inner text shadows.
 */
package com.qwerjk.better_text;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import java.util.ArrayList;

public class MagicTextView extends TextView {

	private static class Shadow {
		final float r, dx, dy;
		final int color;

		Shadow(float r, float dx, float dy, int color) {
			this.r = r;
			this.dx = dx;
			this.dy = dy;
			this.color = color;
		}
	}

	private final ArrayList<Shadow> outerShadows = new ArrayList<Shadow>();
	private final ArrayList<Shadow> innerShadows = new ArrayList<Shadow>();

	public MagicTextView(Context context) {
		super(context);
	}

	public MagicTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MagicTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// Outer shadow: the text in the shadow colour, moved by (dx, dy) and blurred by r, under the text.
	public void addOuterShadow(float r, float dx, float dy, int color) {
		outerShadows.add(new Shadow(r, dx, dy, color));
		invalidate();
	}

	// Inner shadow: the shadow colour on the text's own pixels, except where the text moved by
	// (dx, dy) and blurred by r covers them, e.g. (1, 0, 1) darkens the top edge of each letter.
	public void addInnerShadow(float r, float dx, float dy, int color) {
		innerShadows.add(new Shadow(r, dx, dy, color));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Layout layout = getLayout();
		if (layout == null || (outerShadows.isEmpty() && innerShadows.isEmpty())) {
			super.onDraw(canvas);
			return;
		}
		TextPaint paint = getPaint();

		canvas.save();
		// the same place TextView.onDraw puts its text
		canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop() + verticalOffset(layout));

		for (Shadow s : outerShadows)
			drawText(canvas, layout, paint, s.color, s.r, s.dx, s.dy, null);

		// The text goes into a layer of its own, so that inner shadows colour only its pixels.
		int textLayer = canvas.saveLayer(null, null);
		drawText(canvas, layout, paint, getCurrentTextColor(), 0, 0, 0, null);
		Paint atop = new Paint();
		atop.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
		Xfermode cut = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
		for (Shadow s : innerShadows) {
			int shadowLayer = canvas.saveLayer(null, atop);
			canvas.drawColor(s.color);
			drawText(canvas, layout, paint, Color.BLACK, s.r, s.dx, s.dy, cut);
			canvas.restoreToCount(shadowLayer);
		}
		canvas.restoreToCount(textLayer);

		canvas.restore();
		paint.setColor(getCurrentTextColor());
	}

	private static void drawText(Canvas canvas, Layout layout, TextPaint paint, int color, float r,
			float dx, float dy, Xfermode mode) {
		paint.setColor(color);
		paint.setMaskFilter(r > 0 ? new BlurMaskFilter(r, BlurMaskFilter.Blur.NORMAL) : null);
		paint.setXfermode(mode);
		canvas.save();
		canvas.translate(dx, dy);
		layout.draw(canvas);
		canvas.restore();
		paint.setMaskFilter(null);
		paint.setXfermode(null);
	}

	// vertical gravity inside the padding box, as TextView places its text
	private int verticalOffset(Layout layout) {
		int gravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
		int box = getMeasuredHeight() - getExtendedPaddingTop() - getExtendedPaddingBottom();
		int text = layout.getHeight();
		if (gravity == Gravity.TOP || text >= box)
			return 0;
		if (gravity == Gravity.BOTTOM)
			return box - text;
		return (box - text) >> 1;
	}
}
