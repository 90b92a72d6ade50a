/*
 * Draws an image span whose drawable is held only through a weak reference, and fetches it again
 * from ImageSpan when the reference is empty or cleared. getSize and draw both resolve the
 * drawable this way. The size keeps the paint's own font metrics, so the image does not change the
 * line height.
 */
package app.ui5;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

public class WeakDrawableSpan extends ImageSpan {
	private WeakReference<Drawable> drawableRef;

	public WeakDrawableSpan(final Drawable drawable) {
		super(drawable, ALIGN_BOTTOM);
	}

	private Drawable resolveDrawable() {
		Drawable d = null;
		if (drawableRef != null) {
			d = drawableRef.get();
		}
		if (d == null) {
          // reference not set or already cleared: fetch the drawable again
			d = super.getDrawable();
			drawableRef = new WeakReference<Drawable>(d);
		}
		return d;
	}

	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, android.graphics.Paint paint) {
		Drawable d = resolveDrawable();
		canvas.save();
		int ascent = paint.getFontMetricsInt().ascent;
		int descent = paint.getFontMetricsInt().descent;
		int adj = ascent + descent;
		int yPos = 0;
		if (d != null) {
			// Example: bottom 100, drawable bounds bottom 40, intrinsic height 40, ascent -30 and
			// descent 8 give 100 - 40 + (40 - 8 - 30) / 2 = 61.
			yPos = bottom - d.getBounds().bottom + (d.getIntrinsicHeight() - descent + ascent) / 2;
		}
		else {
			yPos = bottom + adj / 2;
		}
		canvas.translate(x, yPos);
		if (d != null) {
			d.draw(canvas);
		}
		// Restoring the canvas keeps the translation from shifting whatever is drawn after this
		// span.
		canvas.restore();
	}

	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
		Drawable d = resolveDrawable();
		if (fm != null) {
			fm.ascent = paint.getFontMetricsInt().ascent;
			fm.descent = paint.getFontMetricsInt().descent;
			fm.top = paint.getFontMetricsInt().top;
			fm.bottom = paint.getFontMetricsInt().bottom;
		}
		if (d != null) {
			return d.getBounds().right;
		}
		else {
			return super.getSize(paint, text, start, end, fm);
		}
	}
}
