/*
 * Checks that YoutubeDLFmtFieldEditor.parseFormat gives 18 for fmts[3], 0 for fmts[1] and 22 for
 * the plain string "22", and throws NumberFormatException on text that is no number.
 */
package jp.quadevex.akjrcp.youtubedl;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * The stored format label to the number passed to youtube-dl -f.
 */
public class YoutubeDLFmtFieldEditorTest {
	@Test
	public void parseFormat() {
		assertEquals(18, YoutubeDLFmtFieldEditor.parseFormat(YoutubeDLFmtFieldEditor.fmts[3]));
		assertEquals(0, YoutubeDLFmtFieldEditor.parseFormat(YoutubeDLFmtFieldEditor.fmts[1]));
		assertEquals(22, YoutubeDLFmtFieldEditor.parseFormat("22"));
		assertThrows(NumberFormatException.class, () -> YoutubeDLFmtFieldEditor.parseFormat("hd"));
	}
}
