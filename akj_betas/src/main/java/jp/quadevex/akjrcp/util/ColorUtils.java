package jp.quadevex.akjrcp.util;

import org.eclipse.swt.graphics.RGB;

/**
 * "#rrggbb" colour strings.
 */
public class ColorUtils {

	public static String rgbToHex(RGB rgb) {
		// Always lower case with two digits per channel. For example, RGB(255, 8, 0) gives
		// "#ff0800".
		return String.format("#%02x%02x%02x", rgb.red, rgb.green, rgb.blue);
	}

	/**
	 * @return null for "" or a value that is not hex
	 */
	public static RGB hexToRGB(String hex) {
		try {
			int v = hexToInt(hex);
			// Bits above the low 24 are dropped. For example, 0x1ff0000 gives red 255.
			return new RGB(v >> 16 & 0xff, v >> 8 & 0xff, v & 0xff);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * "#ff0000" or "ff0000" gives 0xff0000.
	 */
	public static int hexToInt(String hex) {
		return Integer.parseInt(hex.startsWith("#") ? hex.substring(1) : hex, 16);
	}
}
