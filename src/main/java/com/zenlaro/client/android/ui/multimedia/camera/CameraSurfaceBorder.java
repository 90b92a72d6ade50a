/*
 * Draws a viewfinder overlay for the camera. It darkens everything outside the framing rectangle
 * from CameraManager2 and draws a two-pixel border along that rectangle, using one colour while
 * capturing and another otherwise. In capture mode it also draws four corner brackets around the
 * centre of the view.
 */
package com.zenlaro.client.android.ui.multimedia.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.zenlaro.client.android.app.demo.R;

import app.core2.ViewUtils;

import camera2.CameraManager2;

public final class CameraSurfaceBorder extends View {
	private final Paint maskPaint = new Paint();
	private final int maskColor;
	private final int frameColor;
	private final int captureFrameColor;
	private final Rect scratchRect = new Rect();
	private boolean capturing = false;
	private boolean captureMode = true;

	// This constructor is used when the class is built from an XML resource.
	public CameraSurfaceBorder(Context context, AttributeSet attrs) {
		super(context, attrs);
		maskColor = ViewUtils.getColor(context, R.color.viewfinder_mask);
		frameColor = ViewUtils.getColor(context, R.color.viewfinder_frame);
		captureFrameColor = ViewUtils.getColor(context, R.color.viewfinder_frame_capturing);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// The framing rectangle is treated as inclusive, so right and bottom get +1 when used as
		// exclusive Rect edges. With left 100 and right 300, the right mask strip starts at 301.
		Rect frame = CameraManager2.getInstance().getFramingRect();
		final int width = canvas.getWidth();
		final int height = canvas.getHeight();


		// Draw the exterior (i.e. outside the framing rect) darkened
		maskPaint.setColor(maskColor);
		scratchRect.set(0, 0, width, frame.top);
		canvas.drawRect(scratchRect, maskPaint);
		// The side strips cover rows frame.top through frame.bottom, filling the gap between the
		// top and bottom strips without overlapping them.
		scratchRect.set(0, frame.top, frame.left, frame.bottom + 1);
		canvas.drawRect(scratchRect, maskPaint);
		scratchRect.set(frame.right + 1, frame.top, width, frame.bottom + 1);
		canvas.drawRect(scratchRect, maskPaint);
		scratchRect.set(0, frame.bottom + 1, width, height);
		canvas.drawRect(scratchRect, maskPaint);

		if (capturing)
			maskPaint.setColor(captureFrameColor);
		else
			maskPaint.setColor(frameColor);

		// Draw a two pixel wide solid border inside the frame.
		scratchRect.set(frame.left, frame.top, frame.right + 1, frame.top + 2);
		canvas.drawRect(scratchRect, maskPaint);
		scratchRect.set(frame.left, frame.top + 2, frame.left + 2, frame.bottom - 1);
		canvas.drawRect(scratchRect, maskPaint);
		// The right band starts at frame.top, so it overlaps the top band's corner pixels; the
		// overlap draws the same colour.
		scratchRect.set(frame.right - 1, frame.top, frame.right + 1, frame.bottom - 1);
		canvas.drawRect(scratchRect, maskPaint);
		scratchRect.set(frame.left, frame.bottom - 1, frame.right + 1, frame.bottom + 1);
		canvas.drawRect(scratchRect, maskPaint);


		if (captureMode) {
			// Draw corner brackets
			Point center = new Point(width / 2, height / 2);
			int h4 = frame.height() / 4;
			int w4 = frame.width() / 4;
			Point topLeft = new Point(center.x - w4/2, center.y - h4/2);
			Point bottomLeft = new Point(center.x - w4/2, center.y + h4/2);
			Point topRight = new Point(center.x + w4/2, center.y - h4/2);
			Point bottomRight = new Point(center.x + w4/2, center.y + h4/2);

			int cW = w4 / 4;
			int cH = h4 / 4;
			// maskPaint still holds the border colour chosen above, so the brackets match the
			// border.
			canvas.drawLine(topLeft.x, topLeft.y, topLeft.x + cW, topLeft.y, maskPaint);
			canvas.drawLine(topLeft.x, topLeft.y, topLeft.x, topLeft.y + cH, maskPaint);
			canvas.drawLine(topRight.x, topRight.y, topRight.x - cW, topRight.y, maskPaint);
			canvas.drawLine(topRight.x, topRight.y, topRight.x, topRight.y + cH, maskPaint);
			canvas.drawLine(bottomLeft.x, bottomLeft.y, bottomLeft.x, bottomLeft.y - cH, maskPaint);
			canvas.drawLine(bottomLeft.x, bottomLeft.y, bottomLeft.x + cW, bottomLeft.y, maskPaint);
			canvas.drawLine(bottomRight.x, bottomRight.y, bottomRight.x - cW, bottomRight.y, maskPaint);
			canvas.drawLine(bottomRight.x, bottomRight.y, bottomRight.x, bottomRight.y - cH, maskPaint);
		}
	}

	/**
	 * Only stores the flag; it takes effect the next time the view draws.
	 */
	public void setCaptureMode(boolean captureMode) {
		this.captureMode = captureMode;
	}

	public void setCapturing(boolean capturing) {
		this.capturing = capturing;
	}
}
