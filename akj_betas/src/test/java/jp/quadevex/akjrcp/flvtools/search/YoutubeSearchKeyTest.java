/*
 * Checks that a search keyword record survives toFormat and setFormat. Fields are joined with NUL
 * characters in the order keyword, label, type, and a null label is written as empty and read back
 * as null. toString shows the label with the keyword in parentheses when there is a label, and the
 * keyword alone otherwise.
 */
package jp.quadevex.akjrcp.flvtools.search;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * The record SearchView stores per keyword (one line each under search_view.search_keys).
 */
public class YoutubeSearchKeyTest {
	@Test
	public void recordRoundTrip() {
		YoutubeSearchKey key = new YoutubeSearchKey("cat video", null);
		assertEquals("cat video\0\0" + "0", key.toFormat());
		YoutubeSearchKey back = new YoutubeSearchKey();
		back.setFormat(key.toFormat());
		assertEquals("cat video", back.getKeyword());
		assertNull(back.getLabel());
		assertEquals("cat video", back.toString());

		YoutubeSearchKey labeled = new YoutubeSearchKey("猫", "Cats");
		labeled.setType(2);
		back.setFormat(labeled.toFormat());
		assertEquals("Cats", back.getLabel());
		assertEquals(2, back.getType());
		assertEquals("Cats (猫 )", back.toString());
	}
}
