/*
 * Builds Color2 tokens, each from two bytes plus one int colour, through static methods that share
 * no state. The seed methods fix both bytes and read the colour from the ManagerFactory's
 * customization settings. The other methods take each byte from a nullable override or
 * PreparedAnswer field, falling back to an AppSettings default, and take the colour from an
 * override or a ColorScheme value. Where this class reads an int colour override itself, the value
 * goes through ColorUtils.toArgb only while the Profile is sealed. Only createFlagged calls
 * another method of the class, and it reuses createFromZone.
 */
package app.form3;

import app.codes.ByteCodeRules;
import app.customization.CustomizationManager;
import app.manager.AppSettings;
import app.model2.Color2;
import app.reply.PreparedAnswer;
import app.store3.Profile;
import app.util.ColorUtils;

/**
 * PositionFactory
 *
 * Creates the {@link Color2} position tokens used by the forms. Values come either from the settings of a
 * {@link app.manager.ManagerFactory}, or from explicit / {@link PreparedAnswer} overrides that fall back to
 * {@link AppSettings} and {@link CustomizationManager} defaults.
 *
 * Overrides read while the {@link Profile} is sealed are normalized via {@link ColorUtils#toArgb(int)}.
 */
public class PositionFactory
{
    /* ========================= Seeds ========================= */

    public static Color2 createSeedA(final app.manager.ManagerFactory factory)
    {
	// Seeds A, I, Y, M and X all produce the bytes 1 and 0 with the text colour. The colour is an
	// int read from the current settings on each call, so tokens made earlier keep the value they
	// got.
	return new Color2((byte) 1, (byte) 0, factory.getCustomizationManager().getSettings().getTextColor());
    }

    public static Color2 createSeedC(final app.manager.ManagerFactory factory)
    {
	// Produces the same bytes and colour as createSeedZ: both bytes 1 with the text colour.
	return new Color2((byte) 1, (byte) 1, factory.getCustomizationManager().getSettings().getTextColor());
    }

    public static Color2 createSeedI(final app.manager.ManagerFactory factory)
    {
	return new Color2((byte) 1, (byte) 0, factory.getCustomizationManager().getSettings().getTextColor());
    }

    public static Color2 createSeedH(final app.manager.ManagerFactory factory)
    {
	// Seeds H, T, R and U share the bytes 0 and 1 with the text colour.
	return new Color2((byte) 0, (byte) 1, factory.getCustomizationManager().getSettings().getTextColor());
    }

    public static Color2 createSeedO(final app.manager.ManagerFactory factory)
    {
	// Unlike the other seeds, O takes the scheme's getColor516 value rather than the text colour,
	// with both bytes 0.
	return new Color2((byte) 0, (byte) 0, factory.getCustomizationManager().getSettings().getColor516());
    }

    public static Color2 createSeedY(final app.manager.ManagerFactory factory)
    {
	return new Color2((byte) 1, (byte) 0, factory.getCustomizationManager().getSettings().getTextColor());
    }

    public static Color2 createSeedM(final app.manager.ManagerFactory factory)
    {
	return new Color2((byte) 1, (byte) 0, factory.getCustomizationManager().getSettings().getTextColor());
    }

    public static Color2 createSeedZ(final app.manager.ManagerFactory factory)
    {
	return new Color2((byte) 1, (byte) 1, factory.getCustomizationManager().getSettings().getTextColor());
    }

    public static Color2 createSeedW(final app.manager.ManagerFactory factory)
    {
	// W is the only seed that pairs both bytes 0 with the text colour.
	return new Color2((byte) 0, (byte) 0, factory.getCustomizationManager().getSettings().getTextColor());
    }

    public static Color2 createSeedT(final app.manager.ManagerFactory factory)
    {
	return new Color2((byte) 0, (byte) 1, factory.getCustomizationManager().getSettings().getTextColor());
    }

    public static Color2 createSeedQ(final app.manager.ManagerFactory factory)
    {
	// The colour is the average of the card gradient.
	return new Color2((byte) 0, (byte) 1, factory.getCustomizationManager().getSettings().getColorPairKAverage());
    }

    public static Color2 createSeedX(final app.manager.ManagerFactory factory)
    {
	return new Color2((byte) 1, (byte) 0, factory.getCustomizationManager().getSettings().getTextColor());
    }

    public static Color2 createSeedR(final app.manager.ManagerFactory factory)
    {
	return new Color2((byte) 0, (byte) 1, factory.getCustomizationManager().getSettings().getTextColor());
    }

    public static Color2 createSeedU(final app.manager.ManagerFactory factory)
    {
	return new Color2((byte) 0, (byte) 1, factory.getCustomizationManager().getSettings().getTextColor());
    }

/* ========================= Index resolution ========================= */

    /**
     * Resolves the index component of a position token.
     *
     * @param useDefaults false => always return the text colour
     * @param override    optional override (ARGB-normalized when sealed), used when {@code useDefaults} is true
     * @param computed    value returned when there is no override and {@code mode == 1}
     */
    public static int resolveIndex(final boolean useDefaults, final Integer override, final int computed,
	    final byte mode, final CustomizationManager store, final Profile profile)
    {
	// When useDefaults is false, override and computed are ignored and the text colour is returned.
	if (useDefaults)
	{
	    // With defaults enabled, a non-null override wins even when mode is 1. For example,
	    // override 0x10 on a sealed profile returns ColorUtils.toArgb(0x10), while an unsealed
	    // profile returns 0x10 itself.
	    if (override != null)
	    {
		return profile.isSealed() ? ColorUtils.toArgb(override.intValue()) : override.intValue();
	    }

	    // Computed is used only when there is no override and mode is exactly 1; any other mode
	    // falls back to the text colour.
	    if (mode == 1)
	    {
		// Example: with override null, computed 42 and mode 1, the method returns 42; the same
		// call with mode 0 reaches the text colour below.
		return computed;
	    }

	    return store.getSettings().getTextColor();
	}

	return store.getSettings().getTextColor();
    }

    /* ========================= Tokens with overrides ========================= */

    public static Color2 createBoundsFromOptions(final boolean temporalFlag, //
	    final Byte overviewA, //
	    final Byte overviewB, //
	    final Integer boundsMax, //
	    final AppSettings settings, //
	    final CustomizationManager store, //
	    final Profile profile)
    {
	// Each null bound byte falls back to its own AppSettings default, independently of the other,
	// so passing only overviewA still takes the B byte from getDefaultBoundsB.
	final byte boundsA = overviewA != null ? overviewA.byteValue() : settings.getDefaultBoundsA();
	final byte boundsB = overviewB != null ? overviewB.byteValue() : settings.getDefaultBoundsB();

	final app.customization.ColorScheme cs = store.getSettings();

	// temporalFlag selects only the fallback colour. boundsMax is handed to
	// FormAttributes.unboxIntOrDefault together with the sealed state and this fallback, and that
	// call decides the final value.
	final int defaultBounds = temporalFlag ? cs.getColor593() : cs.getHeaderTextColor();

	final int max = FormAttributes.unboxIntOrDefault(boundsMax, profile.isSealed(), defaultBounds);

	// Here the A byte is passed first, whereas the PreparedAnswer-based methods below pass their
	// font-style byte first.
	return new Color2(boundsA, boundsB, max);
    }

    public static Color2 createBoundsFromDefaults(final Byte defaultsA, //
	    final Byte defaultsB, //
	    final Integer defaultsMax, //
	    final AppSettings settings, //
	    final CustomizationManager store, //
	    final Profile profile)
    {
	// Uses the align defaults for the bytes. The colour fallback is the scheme's getSlot35Copy
	// value, and max goes through the same unboxIntOrDefault path as in createBoundsFromOptions.
	final byte dA = defaultsA != null ? defaultsA.byteValue() : settings.getDefaultAlignA();
	final byte dB = defaultsB != null ? defaultsB.byteValue() : settings.getDefaultAlignB();

	final int defaultSize = store.getSettings().getSlot35Copy();

	final int max = FormAttributes.unboxIntOrDefault(defaultsMax, profile.isSealed(), defaultSize);

	return new Color2(dA, dB, max);
    }
    public static Color2 createBoundsFromDefaultsAlt(final Byte defaultsA, //
	    final Byte defaultsB, //
	    final Integer defaultsMax, //
	    final AppSettings settings, //
	    final CustomizationManager store, //
	    final Profile profile)
    {
	// Matches createBoundsFromDefaults except that the fallback bytes are the spacing defaults instead of
	// the align defaults.
	final byte dA = defaultsA != null ? defaultsA.byteValue() : settings.getDefaultSpacingA();
	final byte dB = defaultsB != null ? defaultsB.byteValue() : settings.getDefaultSpacingB();

	final int defaultSize = store.getSettings().getSlot35Copy();

	final int max = FormAttributes.unboxIntOrDefault(defaultsMax, profile.isSealed(), defaultSize);

	return new Color2(dA, dB, max);
    }

    public static Color2 createFlagged(final app.manager.ManagerFactory factory)
    {
	// createFromZone returns a newly built Color2, so setting the font style here changes only
	// this token.
	final Color2 position = createFromZone(factory);
	position.setFontStyle((byte) 1);
	return position;
    }

    public static Color2 createFromZone(final app.manager.ManagerFactory factory)
    {
	// Both bytes come from the factory's option store, and the colour is getColor516, the same
	// colour createSeedO uses.
	return new Color2(//
		factory.getOptionStore().getOptionDefaultA(), //
		factory.getOptionStore().getOptionDefaultB(), //
		factory.getCustomizationManager().getSettings().getColor516());
    }

    public static Color2 createFromZoneAlt(final app.manager.ManagerFactory factory)
    {
	// Uses the C and D option defaults and the scheme's getSpanT value in place of the values
	// createFromZone reads.
	return new Color2(//
		factory.getOptionStore().getOptionDefaultC(), //
		factory.getOptionStore().getOptionDefaultD(), //
		factory.getCustomizationManager().getSettings().getSpanT());
    }

    public static Color2 createBorder(final PreparedAnswer override, //
	    final AppSettings settings, //
	    final CustomizationManager store, //
	    final Profile profile)
    {
	// Each byte checks the override for null before reading its own field. A PreparedAnswer that
	// sets only the font style keeps that style and takes getDefaultRangeA for the other byte.
	final byte ovA = override != null && override.getValueHintTextFontSize() != null ? override.getValueHintTextFontSize().byteValue()
		: settings.getDefaultRangeA();
	final byte ovB = override != null && override.getValueHintTextFontStyle() != null ? override.getValueHintTextFontStyle().byteValue()
		: settings.getDefaultRangeB();

	// The colour is always the hint colour; no colour override is read here, and the profile's
	// sealed state plays no part.
	final int range = store.getSettings().getHintColor();

	// The byte from the font-style field goes first and the one from the font-size field second,
	// the order every PreparedAnswer-based method here follows.
	return new Color2(ovB, ovA, range);
    }

    public static Color2 createPadding(final PreparedAnswer override, //
	    final AppSettings settings, //
	    final CustomizationManager store, //
	    final Profile profile)
    {
	// Reads the same value-info fields as createBaseOffsetAlt, but falls back to the padding
	// defaults and always uses the secondary text colour.
	final byte ovA = override != null && override.getValueInfoFontSize() != null ? override.getValueInfoFontSize().byteValue()
		: settings.getDefaultPaddingA();
	final byte ovB = override != null && override.getValueInfoFontStyle() != null ? override.getValueInfoFontStyle().byteValue()
		: settings.getDefaultPaddingB();

	final int padding = store.getSettings().getSecondaryTextColor();

	return new Color2(ovB, ovA, padding);
    }
    
    public static Color2 createSpacing(final PreparedAnswer override, //
	    final AppSettings settings, //
	    final CustomizationManager store, //
	    final Profile profile)
    {
	// Reads the same sub-label fields as createPlacementAlt, with the spacing defaults that
	// createBoundsFromDefaultsAlt also uses, and never reads getSubLabelColor.
	final byte ovA = override != null && override.getSubLabelFontSize() != null ? override.getSubLabelFontSize().byteValue()
		: settings.getDefaultSpacingA();
	final byte ovB = override != null && override.getSubLabelFontStyle() != null ? override.getSubLabelFontStyle().byteValue()
		: settings.getDefaultSpacingB();

	final int padding = store.getSettings().getSecondaryTextColor();

	return new Color2(ovB, ovA, padding);
    }

    public static Color2 createSize(final PreparedAnswer override, //
	    final AppSettings settings, //
	    final CustomizationManager store, //
	    final Profile profile)
    {
	final byte ovA = override != null && override.getLabelFontSize() != null ? override.getLabelFontSize().byteValue()
		: settings.getDefaultSizeA();
	final byte ovB = override != null && override.getLabelFontStyle() != null ? override.getLabelFontStyle().byteValue()
		: settings.getDefaultSizeB();

	// The colour is always the text colour, even when the override carries a label colour.
	// createPlacement reads the same label font fields but uses that colour when it is set.
	final int defaultBounds = store.getSettings().getTextColor();

	return new Color2(ovB, ovA, defaultBounds);
    }

    public static Color2 createMargin(final PreparedAnswer override, //
	    final AppSettings settings, //
	    final CustomizationManager store, //
	    final Profile profile)
    {
	// With no override, the flag value 8 is tested instead, so a null override still goes through
	// ByteCodeRules.isReturnCode.
	final byte extFlags = override != null ? override.getExtFlags() : (byte) 8;
	final boolean temporal = ByteCodeRules.isReturnCode(extFlags);

	// One temporal test selects both the colour and the byte defaults: true gives getColor593 with
	// the margin defaults, and false gives the text colour with the size defaults.
	final int defaultBounds = temporal ? store.getSettings().getColor593()
		: store.getSettings().getTextColor();

	final byte defaultA = temporal ? settings.getDefaultMarginA() : settings.getDefaultSizeA();
	final byte defaultB = temporal ? settings.getDefaultMarginB() : settings.getDefaultSizeB();

	// Explicit font fields replace only the bytes; the colour stays the one chosen from the flags
	// above.
	final byte ovA = override != null && override.getValueFontSize() != null ? override.getValueFontSize().byteValue() : defaultA;
	final byte ovB = override != null && override.getValueFontStyle() != null ? override.getValueFontStyle().byteValue() : defaultB;

	return new Color2(ovB, ovA, defaultBounds);
    }

    public static Color2 createPlacement(final PreparedAnswer override, //
	    final AppSettings settings, //
	    final CustomizationManager store, //
	    final Profile profile)
    {
	final byte ovA = override != null && override.getLabelFontSize() != null ? override.getLabelFontSize().byteValue()
		: settings.getDefaultPositionA();
	final byte ovB = override != null && override.getLabelFontStyle() != null ? override.getLabelFontStyle().byteValue()
		: settings.getDefaultPositionB();

	// Example: label colour 5 on a sealed profile gives ColorUtils.toArgb(5), and on an unsealed
	// profile gives 5. With no override, or no label colour, the result is the text colour.
	final int segments = override != null && override.getLabelColor() != null ? //
		(profile.isSealed() ? //
			ColorUtils.toArgb(override.getLabelColor().intValue()) : //
			override.getLabelColor().intValue())
		: //
		store.getSettings().getTextColor();

	return new Color2(ovB, ovA, segments);
    }

    public static int resolveIndex(final PreparedAnswer override, final AppSettings settings,
	    final CustomizationManager store, final Profile profile)
    {
	final int index;
	// Only a compact override can supply the index; a non-compact one always yields
	// the text colour, even when it has a count.
	if (override != null && override.isCompact())
	{
	    // Reached only with a non-null compact override. A compact override without a label colour
	    // still yields the text colour.
	    index = override != null && override.getLabelColor() != null
		    ? (profile.isSealed() ? //
			    ColorUtils.toArgb(override.getLabelColor().intValue()) : //
			    override.getLabelColor().intValue())
		    : //
		    store.getSettings().getTextColor();
	}
	else
	{
	    index = store.getSettings().getTextColor();
	}
	return index;
    }

    public static Color2 createPlacementAlt(final PreparedAnswer override, //
	    final AppSettings settings, //
	    final CustomizationManager store, //
	    final Profile profile)
    {
	// Falls back to the C and D position defaults rather than the A and B pair that
	// createPlacement uses.
	final byte ovA = override != null && override.getSubLabelFontSize() != null ? override.getSubLabelFontSize().byteValue()
		: settings.getDefaultPositionC();
	final byte ovB = override != null && override.getSubLabelFontStyle() != null ? override.getSubLabelFontStyle().byteValue()
		: settings.getDefaultPositionD();

	// Uses total here, not count, and falls back to the secondary text colour.
	final int segments = override != null && override.getSubLabelColor() != null //
		? (profile.isSealed() //
			? ColorUtils.toArgb(override.getSubLabelColor().intValue()) //
			: override.getSubLabelColor().intValue())
		: store.getSettings().getSecondaryTextColor();

	return new Color2(ovB, ovA, segments);
    }

    public static app.model2.Color2 createBaseOffset(final PreparedAnswer override, //
	    final AppSettings settings, //
	    final app.customization.CustomizationManager store, //
	    final Profile profile)
    {
	final byte ovA = override != null && override.getValueFontSize() != null ? override.getValueFontSize().byteValue()
		: settings.getDefaultTimingA();
	final byte ovB = override != null && override.getValueFontStyle() != null ? override.getValueFontStyle().byteValue()
		: settings.getDefaultTimingB();

	// A null override maps to type 0, which takes the default branch. The cases below that call
	// override.getExtFlags therefore only run with a non-null override.
	final byte type = override != null ? override.getAnswerType() : (byte) 0;

	final boolean temporal;
	switch (type)
	{
	// These seven answer types always count as temporal, whatever the flags hold.
	case 3:
	case 20:
	case 21:
	case 22:
	case 23:
	case 24:
	case 25:
	{
	    temporal = true;
	    break;
	}
	// For these three types the flags decide, through the same isReturnCode test that createMargin
	// uses.
	case 5:
	case 9:
	case 36:
	{
	    temporal = ByteCodeRules.isReturnCode(override.getExtFlags());
	    break;
	}
	default:
	    temporal = false;
	}

	// A weight override wins over both defaults; only without it does temporal choose
	// the colour of customizing id 593 over the text colour.
	final int effectiveDepth = override != null && override.getValueColor() != null //
		? (profile.isSealed() //
			? ColorUtils.toArgb(override.getValueColor().intValue()) //
			: override.getValueColor().intValue()) : //
		(temporal //
			? store.getSettings().getColor593() //
			: store.getSettings().getTextColor());

	return new app.model2.Color2(ovB, ovA, effectiveDepth);
    }

    public static app.model2.Color2 createBaseOffsetAlt(final PreparedAnswer override, //
	    final AppSettings settings, //
	    final app.customization.CustomizationManager store, //
	    final Profile profile)
    {
	// The bytes fall back to the offset defaults, while the font fields match those createPadding
	// reads.
	final byte ovA = override != null && override.getValueInfoFontSize() != null ? override.getValueInfoFontSize().byteValue()
		: settings.getDefaultOffsetA();
	final byte ovB = override != null && override.getValueInfoFontStyle() != null ? override.getValueInfoFontStyle().byteValue()
		: settings.getDefaultOffsetB();
	// A tally override is converted with toArgb only while sealed; otherwise it is used as given,
	// and a null override falls back to the secondary text colour.
	final int effectiveDepth = override != null && override.getValueInfoColor() != null //
		? (profile.isSealed() //
			? ColorUtils.toArgb(override.getValueInfoColor().intValue()) //
			: override.getValueInfoColor().intValue())
		: //
		store.getSettings().getSecondaryTextColor();

	return new app.model2.Color2(ovB, ovA, effectiveDepth);
    }
}
