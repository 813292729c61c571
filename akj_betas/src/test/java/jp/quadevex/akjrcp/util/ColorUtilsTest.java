/*
 * Checks ColorUtils conversions between "#rrggbb" text, SWT RGB and int. Hex is written lowercase
 * with two digits per channel, and an empty string gives null.
 */
package jp.quadevex.akjrcp.util;

import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.swt.graphics.RGB;
import org.junit.jupiter.api.Test;

public class ColorUtilsTest {
	@Test
	void hexRules() {
		assertEquals("#ff0a00", ColorUtils.rgbToHex(new RGB(255, 10, 0)));
		assertEquals(new RGB(255, 10, 0), ColorUtils.hexToRGB("#ff0a00"));
		assertEquals(0xffffff, ColorUtils.hexToInt("#ffffff"));
		// ParamColor shows "no colour" for an empty value
		assertNull(ColorUtils.hexToRGB(""));
	}
}
