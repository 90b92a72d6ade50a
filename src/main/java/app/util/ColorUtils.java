/*
 * Converts between packed RGB ints (red in bits 16-23, green in 8-15, blue in 0-7) and "#RGB" or
 * "#RRGGBB" text, and adds or flips alpha. parseColorOrDefault runs isValidColor first, so text
 * that fails that check yields the default instead of an exception.
 */
package app.util;

public class ColorUtils {
	private static String toHexByte(int i) {
		// Masking keeps only the low byte, and padding turns 5 into "05", so each channel always
		// takes two digits.
		String is = Integer.toHexString(i & 0x00ff);
		StringBuilder is2 = new StringBuilder(is);
		while(is2.length() < 2) {
			is2.insert(0, "0");
		}
		return is2.toString().toUpperCase();
	}
	public static int toArgb(int rgb) {
		// Sets alpha to 0xFF above the low 24 bits of rgb; any bits above those are dropped.
		return 0xff000000 | (getRed(rgb) << 16) | (getGreen(rgb) << 8) | (getBlue(rgb));
	}
	public static int parseColor(String colorString) throws RuntimeException {
		int r,g,b;
		try {
			if( colorString.length() == 4 ) { // #RGB
				// Each #RGB digit is doubled: "#F80" gives FF, 88 and 00.
				r = Integer.parseInt(colorString.substring(1, 2) + colorString.substring(1, 2), 16);
				g = Integer.parseInt(colorString.substring(2, 3) + colorString.substring(2, 3), 16);
				b = Integer.parseInt(colorString.substring(3) + colorString.substring(3), 16);
			} else { // #RRGGBB
				r = Integer.parseInt(colorString.substring(1, 3),16);
				g = Integer.parseInt(colorString.substring(3, 5),16);
				b = Integer.parseInt(colorString.substring(5),16);
			}
			// The result carries no alpha; toArgb adds 0xFF.
			return (r << 16)|(g << 8)|b;
		} catch (NumberFormatException nfe) {
			throw new RuntimeException("The specified color format is not correct (" + colorString +  "). Colors must be defined in the format #RRGGBB");
		} 
	}
	public static int parseColorOrDefault(String colorString, int defaultColor) throws RuntimeException {
		if(colorString != null && isValidColor(colorString)) {
			return parseColor(colorString);
		} else {
			return defaultColor;
		}
	}
	public static boolean isValidColor(String colorString) {
		// Null counts as valid here; parseColorOrDefault screens out null itself before calling
		// this.
		if(colorString == null) return true;
		if(colorString.length()!=7 && colorString.length()!=4) return false;
		if(!colorString.startsWith("#")) return false;
		try {
			// Parsing the whole hex part at once rejects any non-hex character.
			Integer.parseInt(colorString.substring(1), 16);
		} catch(Exception ex) {
			return false;
		}
		return true;
	}
	public static String toHexString(int rgb) {
		String hexString = "#";
		int rr = getRed(rgb);
		int gg = getGreen(rgb);
		int bb = getBlue(rgb);
		// Alpha is dropped: 0xFF0A0B0C gives "#0A0B0C".
		hexString+=(toHexByte(rr));
		hexString+=(toHexByte(gg));
		hexString+=(toHexByte(bb));	
		return hexString;
	}
	public static int getBlue(int rgb) {
		return ((rgb>>0) & 0xff);
	}
	public static int getGreen(int rgb) {
		return ((rgb>>8) & 0xff);
	}
	public static int getRed(int rgb) {
		return ((rgb>>16) & 0xff);
	}

	/**
	 * The colour with its red, green and blue channels inverted and its alpha kept, as inverted
	 * themes show it.
	 */
	public static int invert(int argb) {
		// 0xFF102030 becomes 0xFFEFDFCF.
		return (argb & 0xFF000000) | (~argb & 0x00FFFFFF);
	}
}
