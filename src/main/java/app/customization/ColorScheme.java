/*
 * Holds a table of 91 packed color ints and five gradient ColorPair entries, and serves them
 * through the Canvas2 getters plus many numbered getters and setters. The constructor fills both
 * tables from byte arrays. An empty array takes the hard-coded defaults, and each default can be
 * replaced by a StartupHooks value under keys such as "color-7" or "gradient-2-start". The byte
 * form is a run of big-endian ints read with DataInputStream, and toBytes writes the color table
 * back in the same layout. Getters pass the stored value through colorAt, while setters store raw
 * values. Many getters alias one slot, so one setter can change several of them.
 */
package app.customization;

import app.error.ProtocolException;
import app.events3.StartupHooks;
import app.model2.Canvas2;
import app.model2.ColorPair;
import app.util.ColorUtils;
import app.util.DataUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;

public class ColorScheme implements Canvas2 {
	/**
	 * Slots 0 to 90. Every loop, default list and fallback switch assumes exactly this length, so
	 * adding a slot means changing all of them together.
	 */
	private final int[] colors = new int[91];
	/**
	 * Indices 0 to 4 back getBackgroundColors, getCardColorPair, getToolBarColorPair,
	 * getSeparatorColors and getHeaderBackground, in that order.
	 */
	private final ColorPair[] gradients = new ColorPair[5];
	/**
	 * May be null. Each lookup checks for null first, so a null settings object just leaves the
	 * hard-coded defaults in place.
	 */
	private final StartupHooks settings;
	/**
	 * Fixed at construction. It decides whether colorAt converts on read, and it is also handed to
	 * every ColorPair built here.
	 */
	private final boolean converted;

	/**
	 * Both fields must be assigned before the two loaders run, because loadColor and loadGradient
	 * read settings and converted while they fill the tables.
	 */
	public ColorScheme(final byte[] colorBytes, final byte[] gradientBytes, final StartupHooks settings, final boolean converted) {
		this.settings = settings;
		this.converted = converted;
		loadColors(colorBytes);
		loadGradients(gradientBytes);
	}

	/**
	 * The conversion happens on each read and never changes the array, so toBytes always writes
	 * the raw values. An index outside 0 to 90 throws ArrayIndexOutOfBoundsException.
	 */
	private int colorAt(final int index) {
		final var value = colors[index];
		return converted ? ColorUtils.toArgb(value) : value;
	}

	/**
	 * The key is built from the index; for example, index 12 gives "color-12". The lookup result
	 * goes to parseColorOrDefault together with the default. It is null when there are no settings
	 * or the key is absent.
	 */
	private void loadColor(final byte index, final int defaultValue) {
		var color = settings != null ? settings.lookupValue("color-" + index, null) : null;
		colors[index] = ColorUtils.parseColorOrDefault(color, defaultValue);
	}

	/**
	 * Only defaultValues[0] and defaultValues[1] are read, for the start and end. The orientation
	 * comes from settings or stays 0.
	 */
	private void loadGradient(final byte index, final int[] defaultValues) {
		var startText = settings != null ? settings.lookupValue("gradient-" + index + "-start", null) : null;
		var gradientStart = ColorUtils.parseColorOrDefault(startText, defaultValues[0]);
		var endText = settings != null ? settings.lookupValue("gradient-" + index + "-end", null) : null;
		var gradientEnd = ColorUtils.parseColorOrDefault(endText, defaultValues[1]);
		byte gradientType = 0;

		if (settings != null) {
			var orientationText = settings.lookupValue("gradient-" + index + "-orientation", null);

			if (orientationText != null) {
				try {
					gradientType = Byte.parseByte(orientationText);

					// Only 0, 1 and 2 pass this check. For example, "2" is kept, "5" is rejected
					// here, and "abc" or "300" makes parseByte throw. Each rejected case lands in
					// the catch and resets the type to 0.
					if (gradientType != 0 && gradientType != 1 && gradientType != 2) throw new Exception();
				} catch (final Exception e) {
					gradientType = 0;
				}
			}
		}

		// The pair built from defaults and settings replaces whatever this slot held before,
		// including a value read earlier from data.
		gradients[index] = new ColorPair(gradientStart, gradientEnd, gradientType, converted);
	}

	@Override
	public int getDividerColor() {
		return colorAt(5);
	}

	/**
	 * Writes the 91 slots in index order as 4-byte ints, 364 bytes in all. This is the exact
	 * layout loadColors reads, so its output can be fed straight back in.
	 */
	public byte[] toBytes() {
		try {
			final var baos = new ByteArrayOutputStream();
			final var dos2 = (DataOutput) new DataOutputStream(baos);

			for (var i = 0; i < 91; ++i) {
				dos2.writeInt(colors[i]);
			}

			return baos.toByteArray();
		} catch (final Exception e) {
			// Writing to an in-memory stream leaves little to fail. Any exception that does occur
			// is wrapped in the same ProtocolException code used by the load paths.
			throw new ProtocolException((short) 415, this, e);
		}
	}

	/**
	 * Slot 32, which getHintColor reads. Setter and getter numbers do not match, so pair them by
	 * slot index, not by name.
	 */
	public void setColor585(final int value) {
		colors[32] = value;
	}

	/**
	 * Slot 68, which getOffsetX reads. The value is stored raw, and conversion happens only when a
	 * getter runs colorAt.
	 */
	public void setColor1226(final int value) {
		colors[68] = value;
	}

	/**
	 * Reads slot 87, set by setColor1252, and converts it like every other colorAt getter.
	 */
	@Override
	public int getWidth() {
		return colorAt(87);
	}

	public int getColor1254() {
		return colorAt(89);
	}

	public void setColor523(final int value) {
		colors[9] = value;
	}

	public void setColor1225(final int value) {
		colors[67] = value;
	}

	@Override
	public int getHeight() {
		return colorAt(76);
	}

	public int getColor1237() {
		return colorAt(79);
	}

	public void setColor522(final int value) {
		colors[8] = value;
	}

	public void setColor556(final int value) {
		colors[23] = value;
	}

	@Override
	public int getDepth() {
		return colorAt(22);
	}

	public int getColor1235() {
		return colorAt(77);
	}

	public void setColor524(final int value) {
		colors[10] = value;
	}

	public void setColor521(final int value) {
		colors[7] = value;
	}

	@Override
	public int getInvalidColor() {
		return colorAt(83);
	}

	public int getColor1236() {
		return colorAt(78);
	}

	public void setColor515(final int value) {
		colors[1] = value;
	}

	public void setColor531(final int value) {
		colors[17] = value;
	}

	@Override
	public int getOffsetX() {
		return colorAt(68);
	}

	public int getColor1238() {
		return colorAt(80);
	}

	public void setColor514(final int value) {
		colors[0] = value;
	}

	public void setColor553(final int value) {
		colors[22] = value;
	}

	@Override
	public int getFocusColor() {
		return colorAt(9);
	}

	public int getColor1242() {
		return colorAt(84);
	}

	public void setColor1019(final int value) {
		colors[44] = value;
	}

	public void setColor516(final int value) {
		colors[2] = value;
	}

	@Override
	public int getAccentColor() {
		return colorAt(6);
	}

	public int getColor1229() {
		return colorAt(71);
	}

	public void setColor593(final int value) {
		colors[39] = value;
	}

	public void setColor564(final int value) {
		colors[26] = value;
	}

	@Override
	public int getOffsetY() {
		return colorAt(85);
	}

	public int getColor1228() {
		return colorAt(70);
	}

	public void setColor596(final int value) {
		colors[40] = value;
	}

	public void setColor1027(final int value) {
		colors[49] = value;
	}

	@Override
	public int getStrokeColor() {
		return colorAt(33);
	}

	public int getColor1246() {
		return colorAt(86);
	}

	public void setColor518(final int value) {
		colors[4] = value;
	}

	public void setColor1029(final int value) {
		colors[51] = value;
	}

	/**
	 * Slot 4, which is also returned by getColor518, getSlot4Alias and getSlot4Copy. setColor518
	 * changes all four.
	 */
	@Override
	public int getSecondaryTextColor() {
		return getColor518();
	}

	public int getColor1232() {
		return colorAt(74);
	}

	public void setColor1200(final int value) {
		colors[52] = value;
	}

	public void setColor1025(final int value) {
		colors[47] = value;
	}

	/**
	 * Resolves through getAxisB and getAnchorA to slot 5, so setColor519 changes all three.
	 */
	@Override
	public int getBaseColor() {
		// The call goes to getSelectedTextColor, then to getDividerColor, which ends at
		// colorAt(5), so the conversion is applied once, at the end of the chain.
		return getSelectedTextColor();
	}

	public int getColor1233() {
		return colorAt(75);
	}

	public void setColor520(final int value) {
		colors[6] = value;
	}

	public void setColor1026(final int value) {
		colors[48] = value;
	}

	@Override
	public int getFrameColor() {
		// Slot 12 through getColor526. Changing it with setColor526 also changes the frame color.
		return getColor526();
	}

	public int getColor1227() {
		return colorAt(69);
	}

	public void setColor519(final int value) {
		colors[5] = value;
	}

	public void setColor1028(final int value) {
		colors[50] = value;
	}

	@Override
	public int getSelectionFrameColor() {
		return colorAt(21);
	}

	public int getColor1225() {
		return colorAt(67);
	}

	public void setColor529(final int value) {
		colors[15] = value;
	}

	public void setColor1255(final int value) {
		colors[90] = value;
	}

	/**
	 * Slot 9 is shared by getAnchorG, getAnchorO, getSpanP and getAnchorGCopy. setColor523 changes
	 * every one of them.
	 */
	@Override
	public int getTodayColor() {
		// getFocusColor reads colorAt(9). getSelectedFrameColor and getAnchorGCopy reach the same
		// slot by the same call.
		return getFocusColor();
	}

	public int getColor521() {
		return colorAt(7);
	}

	public void setColor530(final int value) {
		colors[16] = value;
	}

	public void setColor537(final int value) {
		colors[18] = value;
	}

	@Override
	public int getAnchorP() {
		return colorAt(31);
	}

	/**
	 * Each pair serializes itself. loadGradients reads an entry back as two ints and a byte, 9
	 * bytes, so the two agree only while ColorPair.write emits that shape. Every slot is filled
	 * during construction, so no entry here is null.
	 */
	public byte[] gradientsToBytes() {
		try {
			final var baos = new ByteArrayOutputStream();
			final var dos2 = new DataOutputStream(baos);

			for (var i = 0; i < 5; ++i) {
				gradients[i].write(dos2);
			}

			return baos.toByteArray();
		} catch (final Exception e) {
			throw new ProtocolException((short) 415, this, e);
		}
	}

	public void setColor517(final int value) {
		colors[3] = value;
	}

	public void setColor538(final int value) {
		colors[19] = value;
	}

	@Override
	public int getHeaderColor() {
		return colorAt(19);
	}

	/**
	 * Averages gradient 1, the pair that getCardColorPair returns.
	 */
	public int getColorPairKAverage() {
		return getCardColorPair().average();
	}

	public void setColor591(final int value) {
		colors[37] = value;
	}

	public void setColor540(final int value) {
		colors[20] = value;
	}

	@Override
	public ColorPair getSeparatorColors() {
		return gradients[3];
	}

	public int getColor516() {
		return colorAt(2);
	}

	public void setColor1201(final int value) {
		colors[53] = value;
	}

	public void setColor1212(final int value) {
		colors[64] = value;
	}

	@Override
	public int getSpacing() {
		return colorAt(72);
	}

	public int getColor564() {
		return colorAt(26);
	}

	public void setColor1202(final int value) {
		colors[54] = value;
	}

	public void setColor587(final int value) {
		colors[34] = value;
	}

	@Override
	public int getHeaderTextColor() {
		// Slot 3, shared with getTextColor, getCheckedTextColor and getColor517. setColor517
		// changes all of them.
		return getColor517();
	}

	public int getColor1027() {
		return colorAt(49);
	}

	public void setColor592(final int value) {
		colors[38] = value;
	}

	public void setColor588(final int value) {
		colors[35] = value;
	}

	public int getColor1029() {
		return colorAt(51);
	}

	public void setColor525(final int value) {
		colors[11] = value;
	}

	public void setColor586(final int value) {
		colors[33] = value;
	}

	public int getColor1025() {
		return colorAt(47);
	}

	public void setColor526(final int value) {
		colors[12] = value;
	}

	public void setColor1203(final int value) {
		colors[55] = value;
	}

	public int getColor1026() {
		return colorAt(48);
	}

	public void setColor583(final int value) {
		colors[30] = value;
	}

	public void setColor1204(final int value) {
		colors[56] = value;
	}

	public int getColor560() {
		return colorAt(25);
	}

	public int getColor1028() {
		return colorAt(50);
	}

	public void setColor584(final int value) {
		colors[31] = value;
	}

	public void setColor1210(final int value) {
		colors[62] = value;
	}

	public int getColor559() {
		return colorAt(24);
	}

	@Override
	public ColorPair getHeaderBackground() {
		return gradients[4];
	}

	public void setColor582(final int value) {
		colors[29] = value;
	}

	public void setColor1205(final int value) {
		colors[57] = value;
	}

	public int getColor527() {
		return colorAt(13);
	}

	public int getSlot4Alias() {
		return getColor518();
	}

	public void setColor580(final int value) {
		colors[27] = value;
	}

	public void setColor1207(final int value) {
		colors[59] = value;
	}

	@Override
	public int getAxisA() {
		// Slot 6 through getAccentColor, the same slot read by getAnchorHCopy and
		// getFooterSeparatorStyle. setColor520 changes all four.
		return getAccentColor();
	}

	public int getColor1006() {
		return colorAt(42);
	}

	public int getSlot4Copy() {
		return getColor518();
	}

	public void setColor581(final int value) {
		colors[28] = value;
	}

	public void setColor1206(final int value) {
		colors[58] = value;
	}

	@Override
	public int getSelectedTextColor() {
		return getDividerColor();
	}

	public int getColor1007() {
		return colorAt(43);
	}

	public int getAnchorHCopy() {
		return getAccentColor();
	}

	public void setColor1024(final int value) {
		colors[46] = value;
	}

	public void setColor1211(final int value) {
		colors[63] = value;
	}

	@Override
	public int getTextColor() {
		return getColor517();
	}

	public int getColor1005() {
		return colorAt(41);
	}

	public int getSlot35Copy() {
		return colorAt(35);
	}

	public void setColor1223(final int value) {
		colors[65] = value;
	}

	public void setColor1208(final int value) {
		colors[60] = value;
	}

	@Override
	public int getPadding() {
		return colorAt(73);
	}

	public int getColor589() {
		return colorAt(36);
	}

	public int getAnchorGCopy() {
		return getFocusColor();
	}

	public void setColor1023(final int value) {
		colors[45] = value;
	}

	public void setColor1209(final int value) {
		colors[61] = value;
	}

	@Override
	public int getHintColor() {
		return colorAt(32);
	}

	public int getColor528() {
		return colorAt(14);
	}

	/**
	 * Another route to the gradient 1 average, with no state of its own.
	 */
	public int getColorPairKAverageCopy() {
		return getColorPairKAverage();
	}

	public void setColor1253(final int value) {
		colors[88] = value;
	}

	@Override
	public int getBackgroundColor() {
		return colorAt(18);
	}

	public int getSlot8Alias() {
		return colorAt(8);
	}

	public int getSlot55Alias() {
		return colorAt(55);
	}

	public void setColor1254(final int value) {
		colors[89] = value;
	}

	@Override
	public int getInactiveColor() {
		return colorAt(34);
	}

	public int getColor515() {
		return colorAt(1);
	}

	public int getColor1204() {
		return colorAt(56);
	}

	public void setColor1224(final int value) {
		colors[66] = value;
	}

	@Override
	public int getFooterSeparatorStyle() {
		return getAccentColor();
	}

	public int getColor514() {
		return colorAt(0);
	}

	public int getColor1210() {
		return colorAt(62);
	}

	public void setColor1237(final int value) {
		colors[79] = value;
	}

	@Override
	public int getAnchorColor() {
		return colorAt(88);
	}

	public int getColor1019() {
		return colorAt(44);
	}

	public int getColor1205() {
		return colorAt(57);
	}

	public void setColor1235(final int value) {
		colors[77] = value;
	}

	@Override
	public ColorPair getToolBarColorPair() {
		return gradients[2];
	}

	public int getColor593() {
		return colorAt(39);
	}

	public int getColor1207() {
		return colorAt(59);
	}

	public void setColor1236(final int value) {
		colors[78] = value;
	}

	@Override
	public ColorPair getCardColorPair() {
		return gradients[1];
	}

	public int getColor596() {
		return colorAt(40);
	}

	public int getColor1206() {
		return colorAt(58);
	}

	public void setColor1238(final int value) {
		colors[80] = value;
	}

	@Override
	public int getMargin() {
		return colorAt(81);
	}

	public int getColor518() {
		return colorAt(4);
	}

	public int getColor1211() {
		return colorAt(63);
	}

	public void setColor1239(final int value) {
		colors[81] = value;
	}

	@Override
	public int getStride() {
		return colorAt(66);
	}

	public int getColor1200() {
		return colorAt(52);
	}

	public int getColor1208() {
		return colorAt(60);
	}

	public void setColor1241(final int value) {
		colors[83] = value;
	}

	@Override
	public ColorPair getBackgroundColors() {
		return gradients[0];
	}

	public int getColor529() {
		return colorAt(15);
	}

	public int getColor1209() {
		return colorAt(61);
	}

	public void setColor1240(final int value) {
		colors[82] = value;
	}

	@Override
	public int getBorderColor() {
		return colorAt(64);
	}

	public int getColor530() {
		return colorAt(16);
	}

	/**
	 * Passing null drops every setter change and every value read from data. The tables go back to
	 * defaults with settings applied, but only if isEmptyBytes treats null as empty.
	 */
	public void reset() {
		loadColors(null);
		loadGradients(null);
	}

	public void setColor1242(final int value) {
		colors[84] = value;
	}

	@Override
	public int getSelectedFrameColor() {
		return getFocusColor();
	}

	public int getColor517() {
		return colorAt(3);
	}

	/**
	 * On the default path each of the 91 indices gets an explicit call, so every slot is written,
	 * whatever it held before.
	 */
	public void loadColors(final byte[] colorBytes) {
		if (DataUtils.isEmptyBytes(colorBytes)) {
			loadColor((byte) 0, 0xFFFF00);
			loadColor((byte) 1, 0xFF0000);
			loadColor((byte) 2, 0x000000);
			loadColor((byte) 3, 0x333333);
			loadColor((byte) 4, 0x858585);
			loadColor((byte) 5, 0xD4D4D4);
			loadColor((byte) 6, 0xD4D4D4);
			loadColor((byte) 7, 0xFFAA00);
			loadColor((byte) 8, 0x333333);
			loadColor((byte) 9, 0xFC9200);
			loadColor((byte) 10, 0xD4D4D4);
			loadColor((byte) 11, 0xA4DE52);
			loadColor((byte) 12, 0x858585);
			loadColor((byte) 13, 0xD4D4D4);
			loadColor((byte) 14, 0x333333);
			loadColor((byte) 15, 0xD4D4D4);
			loadColor((byte) 16, 0x333333);
			loadColor((byte) 17, 0xDF3D04);
			loadColor((byte) 18, 0xFFFFFF);
			loadColor((byte) 19, 0xEFEBEF);
			loadColor((byte) 20, 0xD4D4D4);
			loadColor((byte) 21, 0xFF0000);
			loadColor((byte) 22, 0x000000);
			loadColor((byte) 23, 0xFFAA00);
			loadColor((byte) 24, 0xD4D4D4);
			loadColor((byte) 25, 0xFFAA00);
			loadColor((byte) 26, 0xD4D4D4);
			loadColor((byte) 27, 0xD4D4D4);
			loadColor((byte) 28, 0xD4D4D4);
			loadColor((byte) 29, 0x858585);
			loadColor((byte) 30, 0xD4D4D4);
			loadColor((byte) 31, 0xD4D4D4);
			loadColor((byte) 32, 0xC7C7C7);
			loadColor((byte) 33, 0xD4D4D4);
			loadColor((byte) 34, 0x858585);
			loadColor((byte) 35, 0xFFFFFF);
			loadColor((byte) 36, 0xADADAD);
			loadColor((byte) 37, 0xADADAD);
			loadColor((byte) 38, 0xADADAD);
			loadColor((byte) 39, 0x000000);
			loadColor((byte) 40, 0x858585);
			loadColor((byte) 41, 0xBFBFBF);
			loadColor((byte) 42, 0xE6E6E6);
			loadColor((byte) 43, 0xCCCCCC);
			loadColor((byte) 44, 0xCCCCCC);
			loadColor((byte) 45, 0xCCCCCC);
			loadColor((byte) 46, 0xD4D4D4);
			loadColor((byte) 47, 0xF5F5F5);
			loadColor((byte) 48, 0x707070);
			loadColor((byte) 49, 0x000000);
			loadColor((byte) 50, 0x707070);
			loadColor((byte) 51, 0x0000FF);
			loadColor((byte) 52, 0xFF0000);
			loadColor((byte) 53, 0x1792E5);
			loadColor((byte) 54, 0xB0B0B0);
			loadColor((byte) 55, 0xEDEDED);
			loadColor((byte) 56, 0xC0C0C0);
			loadColor((byte) 57, 0xFC9200);
			loadColor((byte) 58, 0x000000);
			loadColor((byte) 59, 0xADADAD);
			loadColor((byte) 60, 0x707171);
			loadColor((byte) 61, 0xADADAD);
			loadColor((byte) 62, 0xEEBA28);
			loadColor((byte) 63, 0xADADAD);
			loadColor((byte) 64, 0xADADAD);
			loadColor((byte) 65, 0x000000);
			loadColor((byte) 66, 0xF5F5F5);
			loadColor((byte) 67, 0x707171);
			loadColor((byte) 68, 0xE0E0E0);
			loadColor((byte) 69, 0x333333);
			loadColor((byte) 70, 0x333333);
			loadColor((byte) 71, 0xADADAD);
			loadColor((byte) 72, 0xD4D4D4);
			loadColor((byte) 73, 0xD4D4D4);
			loadColor((byte) 74, 0xA2A2A2);
			loadColor((byte) 75, 0xDBDBDB);
			loadColor((byte) 76, 0xADADAD);
			loadColor((byte) 77, 0xA2A2A2);
			loadColor((byte) 78, 0x707171);
			loadColor((byte) 79, 0xA2A2A2);
			loadColor((byte) 80, 0xFFFFFF);
			loadColor((byte) 81, 0xE0E0E0);
			loadColor((byte) 82, 0xA2A2A2);
			loadColor((byte) 83, 0xFF0000);
			loadColor((byte) 84, 0x333333);
			loadColor((byte) 85, 0x707171);
			loadColor((byte) 86, 0xFF0000);
			loadColor((byte) 87, 0xFF0000);
			loadColor((byte) 88, 0x858585);
			loadColor((byte) 89, 0xFFFFFF);
			loadColor((byte) 90, 0xFF0000);

			// Returning here keeps the parse below from running on empty input.
			return;
		}

		// Slots read from data are used as they are, with no settings lookup. Settings count only
		// for slots that fall back to defaults.
		try {
			final var bais = new ByteArrayInputStream(colorBytes);
			final DataInput input = new DataInputStream(bais);

			for (int i = 0; i < 91; ++i) {
				try {
					// Each readInt takes 4 bytes. For example, 84 bytes fill slots 0 to 20, then
					// slot 21 hits the end of data, and every later index throws and falls back
					// too. Bytes past the 364th are never read.
					colors[i] = input.readInt();
				}
				// shorter data: entries from 21 on fall back to their defaults
				catch (final Exception weDidNotGetIngInts) {
					switch (i) {
						case 21: loadColor((byte) 21, 0xFF0000); break;
						case 22: loadColor((byte) 22, 0x000000); break;
						case 23: loadColor((byte) 23, 0xFFAA00); break;
						case 24: loadColor((byte) 24, 0xD4D4D4); break;
						case 25: loadColor((byte) 25, 0xFFAA00); break;
						case 26: loadColor((byte) 26, 0xD4D4D4); break;
						case 27: loadColor((byte) 27, 0xD4D4D4); break;
						case 28: loadColor((byte) 28, 0xD4D4D4); break;
						case 29: loadColor((byte) 29, 0x858585); break;
						case 30: loadColor((byte) 30, 0xD4D4D4); break;
						case 31: loadColor((byte) 31, 0xD4D4D4); break;
						case 32: loadColor((byte) 32, 0xC7C7C7); break;
						case 33: loadColor((byte) 33, 0xD4D4D4); break;
						case 34: loadColor((byte) 34, 0x858585); break;
						case 35: loadColor((byte) 35, 0xFFFFFF); break;
						case 36: loadColor((byte) 36, 0xADADAD); break;
						case 37: loadColor((byte) 37, 0xADADAD); break;
						case 38: loadColor((byte) 38, 0xADADAD); break;
						case 39: loadColor((byte) 39, 0x000000); break;
						case 40: loadColor((byte) 40, 0x858585); break;
						case 41: loadColor((byte) 41, 0xBFBFBF); break;
						case 42: loadColor((byte) 42, 0xE6E6E6); break;
						case 43: loadColor((byte) 43, 0xCCCCCC); break;
						case 44: loadColor((byte) 44, 0xCCCCCC); break;
						case 45: loadColor((byte) 45, 0xCCCCCC); break;
						case 46: loadColor((byte) 46, 0xD4D4D4); break;
						case 47: loadColor((byte) 47, 0xF5F5F5); break;
						case 48: loadColor((byte) 48, 0x707070); break;
						case 49: loadColor((byte) 49, 0x000000); break;
						case 50: loadColor((byte) 50, 0x707070); break;
						case 51: loadColor((byte) 51, 0x0000FF); break;
						case 52: loadColor((byte) 52, 0xFF0000); break;
						case 53: loadColor((byte) 53, 0x1792E5); break;
						case 54: loadColor((byte) 54, 0xB0B0B0); break;
						case 55: loadColor((byte) 55, 0xEDEDED); break;
						case 56: loadColor((byte) 56, 0xC0C0C0); break;
						case 57: loadColor((byte) 57, 0xFC9200); break;
						case 58: loadColor((byte) 58, 0x000000); break;
						case 59: loadColor((byte) 59, 0xADADAD); break;
						case 60: loadColor((byte) 60, 0x707171); break;
						case 61: loadColor((byte) 61, 0xADADAD); break;
						case 62: loadColor((byte) 62, 0xEEBA28); break;
						case 63: loadColor((byte) 63, 0xADADAD); break;
						case 64: loadColor((byte) 64, 0xADADAD); break;
						case 65: loadColor((byte) 65, 0x000000); break;
						case 66: loadColor((byte) 66, 0xF5F5F5); break;
						case 67: loadColor((byte) 67, 0x707171); break;
						case 68: loadColor((byte) 68, 0xE0E0E0); break;
						case 69: loadColor((byte) 69, 0x333333); break;
						case 70: loadColor((byte) 70, 0x333333); break;
						case 71: loadColor((byte) 71, 0xADADAD); break;
						case 72: loadColor((byte) 72, 0xD4D4D4); break;
						case 73: loadColor((byte) 73, 0xD4D4D4); break;
						case 74: loadColor((byte) 74, 0xA2A2A2); break;
						case 75: loadColor((byte) 75, 0xDBDBDB); break;
						case 76: loadColor((byte) 76, 0xADADAD); break;
						case 77: loadColor((byte) 77, 0xA2A2A2); break;
						case 78: loadColor((byte) 78, 0x707171); break;
						case 79: loadColor((byte) 79, 0xA2A2A2); break;
						case 80: loadColor((byte) 80, 0xFFFFFF); break;
						case 81: loadColor((byte) 81, 0xE0E0E0); break;
						case 82: loadColor((byte) 82, 0xA2A2A2); break;
						case 83: loadColor((byte) 83, 0xFF0000); break;
						case 84: loadColor((byte) 84, 0x333333); break;
						case 85: loadColor((byte) 85, 0x707171); break;
						case 86: loadColor((byte) 86, 0xFF0000); break;
						case 87: loadColor((byte) 87, 0xFF0000); break;
						case 88: loadColor((byte) 88, 0x858585); break;
						case 89: loadColor((byte) 89, 0xFFFFFF); break;
						case 90: loadColor((byte) 90, 0xFF0000); break;
					}
				}
			}
		} catch (final Exception e) {
			// The streams themselves do not throw on construction, so this mainly wraps unexpected
			// runtime failures in the shared ProtocolException code.
			throw new ProtocolException((short) 415, this, e);
		}
	}

	public void setColor1252(final int value) {
		colors[87] = value;
	}

	@Override
	public int getCount() {
		return colorAt(20);
	}

	public int getColor591() {
		return colorAt(37);
	}

	/**
	 * Same shape as loadColors: empty input takes the defaults with settings applied, and
	 * otherwise entries are read in order until the data ends.
	 */
	public void loadGradients(final byte[] gradientBytes) {
		if (DataUtils.isEmptyBytes(gradientBytes)) {
			// Each default gives the start and end colors. loadGradient reads no element beyond
			// the first two.
			loadGradient((byte) 0, new int[] { 0xFFAA00, 0xFFAA00, 0x000000 });
			loadGradient((byte) 1, new int[] { 0xFFFFFF, 0xFFFFFF, 0x000000 });
			loadGradient((byte) 2, new int[] { 0x000000, 0x000000, 0x000000 });
			loadGradient((byte) 3, new int[] { 0xFFFFFF, 0xFFFFFF, 0x000000 });
			loadGradient((byte) 4, new int[] { 0xFFAA00, 0xFFAA00, 0x000000 });

			return;
		}

		final DataInput input;

		try {
			final var bais = new ByteArrayInputStream(gradientBytes);
			input = new DataInputStream(bais);
		} catch (final Exception e) {
			// Building a DataInputStream over a byte array does not read any data, so read errors
			// surface in the loop, not in this catch.
			throw new ProtocolException((short) 415, this, e);
		}

		// A failed entry falls back to its default over settings, and later entries fail as well
		// once the data runs out. With 18 bytes, only gradients 0 and 1 are read from the data.
		for (int i = 0; i < 5; ++i) {
			try {
				// An entry takes 9 bytes (4 + 4 + 1), so 45 bytes fill all five. With 20 bytes,
				// entry 2 finds only 2 bytes left, and the partial read is not rewound.
				final var start = input.readInt();
				final var end = input.readInt();
				final var type = input.readByte();
				// The type byte is stored as read. The 0 to 2 check applies only to values that
				// come from settings.
				gradients[i] = new ColorPair(start, end, type, converted);
			} catch (final Exception e) {
				switch (i) {
					case 0: loadGradient((byte) 0, new int[] { 0xFFAA00, 0xFFAA00, 0x000000 }); break;
					case 1: loadGradient((byte) 1, new int[] { 0xFFFFFF, 0xFFFFFF, 0x000000 }); break;
					case 2: loadGradient((byte) 2, new int[] { 0x000000, 0x000000, 0x000000 }); break;
					case 3: loadGradient((byte) 3, new int[] { 0xFFFFFF, 0xFFFFFF, 0x000000 }); break;
					case 4: loadGradient((byte) 4, new int[] { 0xFFAA00, 0xFFAA00, 0x000000 }); break;
				}
			}
		}
	}

	public void setColor1229(final int value) {
		colors[71] = value;
	}

	@Override
	public int getSpanR() {
		// Slot 30, which setColor583 writes.
		return colorAt(30);
	}

	public int getColor1201() {
		return colorAt(53);
	}

	public void setColor560(final int value) {
		colors[25] = value;
	}

	public void setColor1230(final int value) {
		colors[72] = value;
	}

	@Override
	public int getPressedBackgroundColor() {
		// Slot 27, which setColor580 writes. Its default is 0xD4D4D4, the same default shared by
		// many other slots.
		return colorAt(27);
	}

	public int getColor1202() {
		return colorAt(54);
	}

	public void setColor559(final int value) {
		colors[24] = value;
	}

	public void setColor1231(final int value) {
		colors[73] = value;
	}

	@Override
	public int getSpanT() {
		// Slot 17, which setColor531 writes.
		return colorAt(17);
	}

	public int getColor592() {
		return colorAt(38);
	}

	public void setColor527(final int value) {
		colors[13] = value;
	}

	public void setColor1228(final int value) {
		colors[70] = value;
	}

	@Override
	public int getSpanU() {
		// Slot 90, the last index. setColor1255 writes it, and it is the last case in the fallback
		// switch.
		return colorAt(90);
	}

	public int getColor525() {
		return colorAt(11);
	}

	public void setColor1006(final int value) {
		colors[42] = value;
	}

	public void setColor1243(final int value) {
		colors[85] = value;
	}

	@Override
	public int getHighlightColor() {
		// Slot 10, which setColor524 writes.
		return colorAt(10);
	}

	public int getColor526() {
		return colorAt(12);
	}

	public void setColor1007(final int value) {
		colors[43] = value;
	}

	public void setColor1246(final int value) {
		colors[86] = value;
	}

	@Override
	public int getHeaderSeparatorStyle() {
		// Slot 28, written by setColor581, read through colorAt like the color getters.
		return colorAt(28);
	}

	public int getColor582() {
		return colorAt(29);
	}

	public void setColor1005(final int value) {
		colors[41] = value;
	}

	public void setColor1234(final int value) {
		colors[76] = value;
	}

	@Override
	public int getCheckedTextColor() {
		// A fourth reader of slot 3, so it always matches getTextColor and getHeaderTextColor.
		return getColor517();
	}

	public int getColor1024() {
		return colorAt(46);
	}

	public void setColor589(final int value) {
		colors[36] = value;
	}

	public void setColor1232(final int value) {
		colors[74] = value;
	}

	@Override
	public int getSelectionColor() {
		// Slot 23, which setColor556 writes.
		return colorAt(23);
	}

	public int getColor1223() {
		return colorAt(65);
	}

	public void setColor528(final int value) {
		colors[14] = value;
	}

	public void setColor1233(final int value) {
		colors[75] = value;
	}

	@Override
	public int getScrollbarColor() {
		// Slot 82, which setColor1240 writes.
		return colorAt(82);
	}

	public int getColor1023() {
		return colorAt(45);
	}

	/**
	 * Slot 21, read by getSelectionFrameColor. It is also the first slot the fallback switch can
	 * restore when color data runs short.
	 */
	public void setColor552(final int value) {
		colors[21] = value;
	}

	/**
	 * Slot 69, read back through getColor1227.
	 */
	public void setColor1227(final int value) {
		colors[69] = value;
	}
}
