/*
 * Tests subtitle reading and writing. SUBParser reads a frame-numbered .sub file into
 * StandardSubObject entries. SubUtils.saveAsSrt writes entries as SRT in start order, and
 * SubtitleUtils.loadSrt reads them back into an SRTList. Time overlap and the TimeData text form
 * are checked too. Every test writes into the shared @TempDir folder.
 */
package jp.quadevex.akjrcp.subtitle;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import jp.quadevex.akjrcp.subtitle.srt.SRTList;
import jp.quadevex.akjrcp.subtitle.srt.TimeData;
import jp.quadevex.akjrcp.subtitle.sub.SUBParser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SubtitleModelTest {
	@TempDir
	Path dir;

	@Test
	public void subFileWithCrlfKeepsTextAndImages() throws Exception {
		File file = dir.resolve("a.sub").toFile();
		// With FrameRate=25, frame 25 is 1000 ms, frame 50 is 2000 ms and frame 100 is 4000 ms
		// (4.0 s). The CRLF line ends must not reach the text.
		Files.write(file.toPath(), "FrameRate=25\r\n{25}{50}{Hello|World}\r\n{50}{100}{pic.PNG}\r\n".getBytes(StandardCharsets.UTF_8));
		SUBParser parser = new SUBParser();
		parser.parse(file);
		List list = parser.getSubDataList();
		assertEquals(2, list.size());
		StandardSubObject text = (StandardSubObject) list.get(0);
		assertEquals(1000, text.getStartTime());
		assertEquals(2000, text.getEndTime());
		// The | inside the text braces becomes the platform line separator.
		assertEquals("Hello" + System.lineSeparator() + "World", text.getText());
		StandardSubObject image = (StandardSubObject) list.get(1);
		// A text that names an image file is kept as an image path, with the case of its extension
		// unchanged.
		assertEquals("pic.PNG", image.getImagePath());
		assertEquals(4.0, image.getEndTimeAsDouble());
	}

	@Test
	public void srtSavedAndLoadedBackInStartOrder() throws Exception {
		List<StandardSubObject> subs = new ArrayList<StandardSubObject>();
		// 3723004 ms is 1 h 2 min 3 s 4 ms. This entry is added first so the file shows that
		// saving sorts by start time.
		subs.add(sub(3723004, 3724000, "二行目\nline"));
		subs.add(sub(500, 1500, "first"));
		File file = dir.resolve("a.srt").toFile();
		SubUtils.saveAsSrt(subs, file);
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// The expected output is numbered from 1 in start order, uses CRLF and writes a comma
		// before the milliseconds.
		assertTrue(text.startsWith("1\r\n00:00:00,500 --> 00:00:01,500\r\nfirst\r\n\r\n2\r\n01:02:03,004 --> "), text);

		SRTList list = SubtitleUtils.loadSrt(file, "UTF-8");
		assertEquals(2, list.size());
		// Index 1 is the later entry. Its embedded \n and its non-ASCII text survive the UTF-8
		// round trip.
		assertEquals("二行目\nline", list.getSRTObjectAt(1).getText());
		assertEquals(3723004, list.getSRTObjectAt(1).getStart().getTime());
		assertEquals(1500, list.convertStandardSubtitleDataList().get(0).getEndTime());
	}

	@Test
	public void intersectAndTimeText() {
		StandardSubObject s = sub(1000, 2000, "");
		assertTrue(s.intersect(1500, 2500));
		// The end is exclusive, so [1000, 2000) and [2000, 3000) only touch and do not intersect.
		assertFalse(s.intersect(2000, 3000));
		assertEquals("00:01:01,050", new TimeData(61050).toString());
		// 61050 ms is 1 min 1 s 50 ms. parse accepts a dot before the milliseconds, while toString
		// writes a comma.
		assertEquals(61050, TimeData.parse("00:01:01.050").getTime());
	}

	private StandardSubObject sub(long s, long e, String text) {
		StandardSubObject sub = new StandardSubObject();
		sub.setStartTime(s);
		sub.setEndTime(e);
		sub.setText(text);
		return sub;
	}
}
