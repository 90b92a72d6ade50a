/*
 * Draws one separator line. onDraw strokes a path along the top edge when the view is at least as
 * wide as tall, and along the left edge otherwise. setSeparatorWeight sets the stroke thickness
 * and setSeparatorStyle picks the dash effect and style. onMeasure uses both: it keeps the
 * measured width and forces the height to half the thickness for a non-zero style, or to zero
 * otherwise.
 */
package app.ui.style;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.drawable.PaintDrawable;
import android.os.Build;
import android.view.View;

public class SeparatorView extends View {
	private static final byte STYLE_NONE     = 0;
	private static final byte STYLE_ONE_DOT  = 1;
	private static final byte STYLE_ONE_DASH = 2;

	private Paint   strokePaint;
	private Path    path;
	private int     thickness;
	private PathEffect dashEffect;
	private byte style;

	public SeparatorView(Context context) {
		super(context);
		initPaint();
	}


	/**
	 * Maps weight 0, 1 or 2 to 2, 4 or 6 raw pixels (not dp). Any other value gives 0.
	 */
	private int getThicknessForStyle(byte style) {
		int i;
		if (style == STYLE_NONE) {
			i = 1;
		} else if (style == STYLE_ONE_DOT) {
			i = 2;
		} else if (style == STYLE_ONE_DASH) {
			i = 3;
		} else {
			return 0;
		}
		return i * 2;
	}

	private int dpToPx(int dp) {
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	}

	private void initPaint() {
		setContentDescription("SeparatorView");
		// Starts at 4 px, but style starts at 0, so onMeasure yields a zero height until
		// setSeparatorStyle sets another style.
		thickness = getThicknessForStyle((byte) 1);
		style = STYLE_NONE;

		setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);

		strokePaint.setStrokeWidth(thickness);

		strokePaint.setColor(Color.RED);

		path = new Path();

		dashEffect = new DashPathEffect(new float[] {0.0f, 0.0f, 0.0f, 0.0f}, 0.0f);

	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		strokePaint.setPathEffect(dashEffect);

		int height = getMeasuredHeight();
		int width = getMeasuredWidth();

		// A 300x2 view draws a horizontal line and a 2x40 view draws a vertical one.
		if (height <= width) {
			path.moveTo(0.0f, 0.0f);
			path.lineTo(width, 0.0f);
			canvas.drawPath(path, strokePaint);
		} else {
			path.moveTo(0.0f, 0.0f);
			path.lineTo(0.0f, height);
			canvas.drawPath(path, strokePaint);
		}
	}

	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (style != STYLE_NONE) {
			// The stroke is centred on the path at y = 0, so only its lower half lies inside the
			// view. Thickness 6 gives a height of 3 px to fit that half.
			setMeasuredDimension(getMeasuredWidth(), thickness / 2);
			return;
		}
		setMeasuredDimension(getMeasuredWidth(), 0);
	}

	public void setSeparatorBackgroundColor(int colorIntFromDarkAndLightColor) {
		setBackgroundColor(colorIntFromDarkAndLightColor);
	}

	@SuppressWarnings("deprecation")
	public void setSeparatorBackgroundDrawable(PaintDrawable paintDrawable) {
		// setBackground only exists from API 16, so older devices use the deprecated call.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			setBackgroundDrawable(paintDrawable);
		} else {
			setBackground(paintDrawable);
		}
	}

	public void setSeparatorColor(int color) {
		strokePaint.setColor(color);
		// postInvalidate lets colour changes be made from a non-UI thread.
		postInvalidate();
	}

	public void setSeparatorStyle(byte style) {
		if (style == STYLE_ONE_DOT) {
			dashEffect = new DashPathEffect(new float[] {0.0f, 0.0f, 0.0f, 0.0f}, 0.0f);
			this.style = style;
		} else if (style == STYLE_ONE_DASH) {
			// Dashes and gaps are each 5 dp, converted with the system display density.
			int dashLength = dpToPx(5);
			dashEffect = new DashPathEffect(new float[] {dashLength, dashLength, dashLength, dashLength}, 0.0f);
			this.style = style;
		} else if (style == (byte) 3) {
			// Dash and gap lengths come from the thickness at the time of this call, so a later
			// setSeparatorWeight does not rescale them.
			dashEffect = new DashPathEffect(new float[] {thickness / 2.0f, thickness / 2.0f, thickness / 2.0f, thickness / 2.0f}, 0.0f);
			this.style = style;
		} else {
			// Other values only update the style and keep the previous dash effect. Any non-zero
			// value still gives a non-zero measured height.
			this.style = style;
		}
		postInvalidate();
	}

	public void setSeparatorVisibility(boolean visibility) {
		if (visibility) {
			setVisibility(VISIBLE);
		} else {
			setVisibility(GONE);
		}
	}

	public void setSeparatorWeight(byte weight) {
		// Uses the same 0/1/2 mapping. Only a redraw is requested, so the measured height changes
		// only on the next layout pass.
		thickness = getThicknessForStyle(weight);
		strokePaint.setStrokeWidth(thickness);
		postInvalidate();
	}
}
