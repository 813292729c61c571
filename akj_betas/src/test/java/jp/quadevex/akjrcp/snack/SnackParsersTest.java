/*
 * Tests the snack output parsers. ESPSParser reads lines of four numbers into ESPS records with
 * pitch, voicing and measurements, and FormantParser reads eight-number lines into Formant
 * objects. SpectrogramGifConverter turns a column of numbers into GIF tiles in an export folder.
 * Lines without the expected shape are skipped.
 */
package jp.quadevex.akjrcp.snack;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SnackParsersTest {
	@Test
	void espsLinesAreFourNumbersAndVoicingIsOneOrZero() throws Exception {
		Vector<?> v = (Vector<?>) new ESPSParser().parse(new StringReader(
				"220.0 1.0 3463.8 0.99998\nUnable to open mixer\n0.0 0.0 12.5 0.1\n"));
		// The mixer message between the two numeric lines gives no record, so three input lines
		// give two entries.
		assertEquals(2, v.size());
		ESPS first = (ESPS) v.get(0);
		assertEquals(220.0, first.getPitch());
		assertTrue(first.isVoicing());
		assertEquals(3463.8, first.getMeasurements());
		// Voicing is read from the second number: 1.0 on the first line is true and 0.0 on the
		// second is false.
		assertFalse(((ESPS) v.get(1)).isVoicing());
		ESPS copy = first.clone();
		assertNotSame(first, copy);
		assertEquals(first.toString(), copy.toString());
	}

	@Test
	void formantLinesAreFourFormantsThenFourBandwidths() throws Exception {
		Formant[] f = (Formant[]) new FormantParser().parse(new StringReader(
				"283.3 837.5 2360.7 3108.5 118.0 233.1 62.9 252.2\n1 2 3\n"));
		assertEquals(1, f.length);
		assertEquals(837.5, f[0].getFormant(1));
		assertEquals(252.2, f[0].getBandwidth(3));
		SmallFormant[] small = { new SmallFormant(f[0]), new SmallFormant(f[0]) };
		// After toMillisecond, the entry at index 1 reads 10.
		SmallFormant.toMillisecond(small);
		assertEquals(10, small[1].getTime());
	}

	@Test
	void spectrogramLinesAreDifferencesAndTilesCarryOn(@TempDir Path dir) throws Exception {
		// running value: prev -= line; grey = sin(|value| deg) * 1.1 * 256
		assertEquals(199, SpectrogramGifConverter.toValue256(-45));
		assertEquals(0, SpectrogramGifConverter.toValue256(180));
		SpectrogramGifConverter c = new SpectrogramGifConverter(48000, 4, 300);
		c.setImageWidth(2);
		c.setExportPath(dir.toString());
		StringBuilder lines = new StringBuilder();
		for (int i = 0; i < 12; i++) {
			lines.append(i == 0 ? "-45" : "0").append("\n");
		}
		assertEquals(0, c.parse(new StringReader(lines.toString())));
		// The converter keeps its file counter between parse calls, so the second input is written
		// under the next number instead of overwriting 00001.
		c.parse(new StringReader("x\n"));
		// 12 values = 1 full 2x4 tile + 1 partial; the second parse goes on at 00002
		assertTrue(new File(dir.toFile(), "00001.gif").exists());
		assertTrue(new File(dir.toFile(), "00002.gif").exists());
		// Both parses together leave three files in the folder.
		assertEquals(3, Files.list(dir).count());
	}
}
