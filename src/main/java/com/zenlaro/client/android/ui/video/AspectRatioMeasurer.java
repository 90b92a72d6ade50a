package com.zenlaro.client.android.ui.video;

import android.view.View;

/**
 * This class measures the width and height of a video while maintaining its
 * aspect ratio.
 *
 */
public class AspectRatioMeasurer {

	private int videoWidth;
	private int videoHeight;

	private MeasuredSize measuredSize = new MeasuredSize();

	public AspectRatioMeasurer() {
	}

	public boolean hasSize(int width, int height) {
		return this.videoWidth == width && this.videoHeight == height;
	}

	public boolean isSizeKnown() {
		return this.videoWidth > 0 && this.videoHeight > 0;
	}

	/**
	 * Returns the same MeasuredSize instance on every call, so callers must copy the values before
	 * measuring again. Until both video dimensions are positive, the result is just
	 * View.getDefaultSize for each dimension.
	 */
	protected MeasuredSize measure(int widthMeasureSpec, int heightMeasureSpec) {

		int width = View.getDefaultSize(this.videoWidth, widthMeasureSpec);
		int height = View.getDefaultSize(this.videoHeight, heightMeasureSpec);

		if (this.isSizeKnown()) {
			int widthSpecMode = View.MeasureSpec.getMode(widthMeasureSpec);
			int widthSpecSize = View.MeasureSpec.getSize(widthMeasureSpec);
			int heightSpecMode = View.MeasureSpec.getMode(heightMeasureSpec);
			int heightSpecSize = View.MeasureSpec.getSize(heightMeasureSpec);

			if (widthSpecMode == View.MeasureSpec.EXACTLY
					&& heightSpecMode == View.MeasureSpec.EXACTLY) {
				/**
				 * the exact view size should be used on both dims
				 */
				width = widthSpecSize;
				height = heightSpecSize;
				// Cross-multiplying compares the two ratios without integer division. For example,
				// a 1920x1080 video in a 1000x1000 view gives 1920*1000 > 1000*1080, so height
				// becomes 1000*1080/1920 = 562.
				if (this.videoWidth * height < width * this.videoHeight) {
					/**
					 * video aspect ratio is too tall for the viewport
					 */
					width = height * this.videoWidth / this.videoHeight;
				} else if (this.videoWidth * height > width * this.videoHeight) {
					/**
					 * video aspect ratio is too wide for the viewport
					 */
					height = width * this.videoHeight / this.videoWidth;
				}

			} else if (widthSpecMode == View.MeasureSpec.EXACTLY) {
				/**
				 * when the exact width should be used, but the video's natural
				 * height should be used
				 */
				width = widthSpecSize;
				// The height follows the video's ratio from the exact width. For example, a
				// 640x480 video at width 800 gives height 600.
				height = width * this.videoHeight / this.videoWidth;
				// Only the height is clamped here; the width stays at the exact spec size.
				if (heightSpecMode == View.MeasureSpec.AT_MOST
						&& height > heightSpecSize) {
					/**
					 * if the height is limited up to a maximum, the video's
					 * aspect ratio is too tall
					 */
					height = heightSpecSize;

				}

			} else if (heightSpecMode == View.MeasureSpec.EXACTLY) {
				/**
				 * when the exact height should be used, but the video's natural
				 * width should be used
				 */
				height = heightSpecSize;
				width = height * this.videoWidth / this.videoHeight;
				if (widthSpecMode == View.MeasureSpec.AT_MOST
						&& width > widthSpecSize) {
					/**
					 * if the width is limited up to a maximum, the video's
					 * aspect ratio is too wide
					 */
					width = widthSpecSize;
				}

			} else {
				/**
				 * no exact sizes have been specified, but they may be
				 * constrained
				 */
				int maximumWidth = this.videoWidth;
				int maximumHeight = this.videoHeight;
				if (heightSpecMode == View.MeasureSpec.AT_MOST
						&& maximumHeight > heightSpecSize) {
					/**
					 * video's height is too big
					 */
					maximumHeight = heightSpecSize;
					// The width is rescaled together with the height so the pair keeps the video's
					// ratio, and the width check below then sees this reduced width.
					maximumWidth = maximumHeight * this.videoWidth / this.videoHeight;
				}
				if (widthSpecMode == View.MeasureSpec.AT_MOST
						&& maximumWidth > widthSpecSize) {
					/**
					 * video's width is too big
					 */
					maximumWidth = widthSpecSize;
					// Integer division truncates, so the result can be a pixel short of the exact
					// ratio.
					maximumHeight = this.videoHeight * maximumWidth / this.videoWidth;
				}
				width = maximumWidth;
				height = maximumHeight;
			}
		}
		measuredSize.width = width;
		measuredSize.height = height;

		return measuredSize;
	}

	/**
	 * Sizes of zero or less make isSizeKnown false, and measure then falls back to the default
	 * sizes.
	 */
	public void setVideoSize(int videoWidth, int videoHeight) {
		this.videoWidth = videoWidth;
		this.videoHeight = videoHeight;
	}

	static class MeasuredSize {
		int width;
		int height;

		public int getHeight() {
			return height;
		}

		public int getWidth() {
			return width;
		}

	}

}
