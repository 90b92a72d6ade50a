/*
 * Supplies the Theme for the migration message. One Color2 serves every brush getter, metrics come
 * from a ColorPalette, slices and provider are null and flags are false. Whether colors pass
 * through ColorUtils.toArgb depends on profile.isSealed.
 */
package app.migrate;

import app.layout.Slice;
import app.model2.Color2;
import app.model2.Metrics;
import app.model2.Provider;
import app.model2.Theme;
import app.store3.Profile;
import app.util.ColorUtils;

public class ThemeScheme implements Theme {

	private final ColorPalette palette;
	private final Color2 styleSet;

	public ThemeScheme(Profile profile) {
		boolean inverse = profile.isSealed();
		// Same choice as ColorPalette's dark shade, so the text color equals
		// getMetrics().getWidth().
		int textColor = inverse ? ColorUtils.toArgb(0x333333) : 0x333333;
		// styleSet is a copy of Color2.OPAQUE_DEFAULT, so setColor leaves the shared default as it is.
		styleSet = new Color2(Color2.OPAQUE_DEFAULT.getFontStyle(), Color2.OPAQUE_DEFAULT.getFontSize());
		styleSet.setColor(textColor);
		palette = new ColorPalette(inverse);
	}

	@Override
	public Slice getOkButtonSlice() {
		return null;
	}

	@Override
	public Slice getCancelButtonSlice() {
		return null;
	}

	@Override
	public Provider getProvider() {
		return null;
	}

	@Override
	public boolean isButtonTextUppercase() {
		return false;
	}

	/**
	 * Title, body, text and list brushes are one object, so changing it changes all four.
	 */
	@Override
	public Color2 getTitleBrush() {
		return styleSet;
	}

	@Override
	public Color2 getBrush() {
		return styleSet;
	}

	@Override
	public Color2 getTextBrush() {
		return styleSet;
	}

	@Override
	public boolean isScrollBarEnabled() {
		return false;
	}

	@Override
	public Color2 getListBrush() {
		return styleSet;
	}

	@Override
	public Metrics getMetrics() {
		return palette;
	}

	@Override
	public boolean isFlagged() {
		return false;
	}
}
