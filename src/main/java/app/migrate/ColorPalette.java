package app.migrate;

import app.model2.Metrics;
import app.util.ColorUtils;

/**
 * Metrics that carry only shades: getWidth returns the dark shade, getOffsetY the mid shade and
 * getStride the light shade. Every other metric is 0.
 */
public class ColorPalette implements Metrics {

	private final int darkShade, lightShade, midShade;

	public ColorPalette(boolean inverse) {
		// Inverse mode passes each shade through ColorUtils.toArgb; otherwise the literal value is
		// kept.
		darkShade = inverse ? ColorUtils.toArgb(0x333333) : 0x333333;
		lightShade = inverse ? ColorUtils.toArgb(0xf5f5f5) : 0xf5f5f5;
		midShade = inverse ? ColorUtils.toArgb(0x707171) : 0x707171;
	}

	@Override
	public int getHeight() {
		return 0;
	}

	@Override
	public int getMargin() {
		return 0;
	}

	@Override
	public int getPadding() {
		return 0;
	}

	@Override
	public int getSpacing() {
		return 0;
	}

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public int getDepth() {
		return 0;
	}

	@Override
	public int getOffsetX() {
		return 0;
	}

	@Override
	public int getOffsetY() {
		return midShade;
	}

	@Override
	public int getStride() {
		return lightShade;

	}

	@Override
	public int getWidth() {
		return darkShade;
	}
}
