/*
 * Tests the text-douga script language. ParserUtils.parseDataLines sorts raw lines into comment,
 * colour, property, empty, file and text lines. SimpleParser builds timed items from those lines,
 * with defaults, pending properties and limits on length. parse() makes a new parser and
 * DougaPreference for each call, so nothing carries over between scripts.
 */
package jp.quadevex.akjrcp.text_douga.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import jp.quadevex.akjrcp.text_douga.DougaPreference;
import jp.quadevex.akjrcp.text_douga.DougaSystem;
import jp.quadevex.akjrcp.text_douga.ItemData;
import jp.quadevex.akjrcp.text_douga.item.ColorItem;
import jp.quadevex.akjrcp.text_douga.item.TextItem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Line kinds, defaults and length rules of the script language. */
public class SimpleParserTest {

	DougaSystem parse(String text, File dir) throws IOException {
		return new SimpleParser("/usr/bin/ffmpeg").parseTextDouga(text, dir, new DougaPreference());
	}

	@Test
	void lineKinds(@TempDir Path tmp) throws Exception {
		File dir = tmp.toFile();
		new File(dir, "a.png").createNewFile();
		// ";" starts a comment and "#rrggbb" is a colour. "#key=…" is a property, a blank line is
		// empty, and an existing file name is a file line. Anything else is text. The blank line
		// between the properties and a.png is kept; those after Hello are dropped.
		DataLine[] lines = ParserUtils.parseDataLines(dir, ";note\r\n#00ff00\n#Start=1,noprogress\n\na.png\nb.png\nHello\n\n\n");
		assertEquals(7, lines.length, "trailing empty lines dropped");
		assertTrue(lines[0] instanceof CommentLine);
		assertEquals(0x00ff00, ((ColorLine) lines[1]).getColor());
		PropertyLine p = (PropertyLine) lines[2];
		// "Start" is stored under "start", and a bare key such as noprogress is stored with value
		// "1".
		assertEquals("1", p.getValue("start"), "keys lower-cased");
		assertEquals("1", p.getValue("noprogress"), "flag stored as 1");
		assertTrue(lines[3] instanceof EmptyLine);
		// A file name is resolved against the script folder.
		assertEquals(new File(dir, "a.png").getAbsolutePath(), ((FileLine) lines[4]).getAbsolutePath());
		// b.png was never created, so its line is plain text.
		assertTrue(lines[5] instanceof TextLine, "missing file is text");
		assertEquals("Hello", ((TextLine) lines[6]).getText());
	}

	@Test
	void backgroundImageByRelativeAndAbsolutePath(@TempDir Path tmp) throws Exception {
		File dir = new File(tmp.toFile(), "script");
		dir.mkdir();
		new File(dir, "bg.png").createNewFile();
		File abs = new File(tmp.toFile(), "abs.png");
		abs.createNewFile();
		// A relative name is resolved against the script folder, and an absolute path is used as
		// it is. A name that resolves to nothing throws IOException.
		parse("#video=bg.png,duration=1\n", dir);
		parse("#video=" + abs.getAbsolutePath() + ",duration=1\n", dir);
		assertThrows(IOException.class, () -> parse("#video=none.png,duration=1\n", dir));
	}

	@Test
	void textLinesAdvanceByLineFpsAndDefaultsApplyLater(@TempDir Path tmp) throws Exception {
		// Trace with a step of 3: One starts at 0 and the cursor moves to 3. The empty line moves
		// it to 6. Two starts at 6 and the cursor moves to 9. Three takes its explicit 0.5 and
		// leaves the cursor at 9. Four starts at 9 and ends at 12.
		DougaSystem s = parse("#default,line_fps=3,font_size=30\nOne\n\nTwo\n#start=0.5\nThree\nFour\n", tmp.toFile());
		ItemData[] items = s.getVideoSystem().getSortedItemDatas();
		assertEquals(4, items.length);
		TextItem one = (TextItem) items[0], two = (TextItem) items[1], three = (TextItem) items[2], four = (TextItem) items[3];
		assertEquals(0, one.getStartTime());
		assertEquals(3, one.getDuration(), "duration = line_fps");
		assertEquals(6, two.getStartTime(), "empty line advances one step");
		assertEquals(0.5, three.getStartTime(), "explicit start");
		assertEquals(9, four.getStartTime(), "explicit start does not move the cursor");
		assertEquals(30, four.getFont().getSize(), "#default reaches later lines");
		// only items: a black background up to the last item end
		assertEquals(12, s.getVideoSystem().getMaxTime());
	}

	@Test
	void imageLineAdvancesOneStepAndTextKeepsTextFades(@TempDir Path tmp) throws Exception {
		File dir = tmp.toFile();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", new File(dir, "pic.png"));
		// The image starts at 0 and moves the cursor to 3, where the text starts. The text gets
		// the text fade defaults, not the image ones.
		ItemData[] items = parse("#default,line_fps=3\npic.png\nText\n", dir).getVideoSystem().getSortedItemDatas();
		TextItem text = (TextItem) items[1];
		assertEquals(3, text.getStartTime());
		assertEquals(0, text.getFadeInTime(), "default_text_fadein");
		assertEquals(0.05, text.getFadeOutTime(), 0.001, "default_text_fadeout");
	}

	@Test
	void colourLineDefaultsAndPendingProperties(@TempDir Path tmp) throws Exception {
		// Trace: the first colour takes the pending duration 4 and transparent 50, read as 0.5.
		// The second falls back to 0.85 and a 2 s duration. It starts at 2 because the cursor
		// moved by the default step of 2, not by the first item's 4 s.
		DougaSystem s = parse("#duration=4,transparent=50\n#ff0000\n#00ff00\n", tmp.toFile());
		ItemData[] items = s.getVideoSystem().getSortedItemDatas();
		ColorItem first = (ColorItem) items[0], second = (ColorItem) items[1];
		assertEquals(4, first.getDuration());
		assertEquals(0.5f, first.getTransparent(), 0.001, "transparent is a percent");
		assertEquals(0.85f, second.getTransparent(), 0.001, "properties apply to the next line only");
		assertEquals(2, second.getDuration());
		assertEquals(2, second.getStartTime(), "cursor moves by line_fps");
	}

	@Test
	void lengthRules(@TempDir Path tmp) throws Exception {
		File dir = tmp.toFile();
		// A "forever" background takes its length from the 5 s audio. Alone, it has no bound and
		// parsing throws. So does an explicit 3601 s.
		DougaSystem s = parse("#video=000000,duration=forever\n#audio=silence,duration=5\n#start=0,duration=1\nHi\n", dir);
		assertEquals(5, s.getVideoSystem().getMaxTime(), "forever video capped by the audio");
		assertThrows(IOException.class, () -> parse("#video=000000,duration=forever\n", dir), "nothing bounds it");
		assertThrows(IOException.class, () -> parse("#video=000000,duration=3601\n", dir), "over one hour");
		// Export fps and size reach the preferences of both the video and the audio system, and
		// "copy" is accepted as a video source.
		s = parse("#export_fps=15,export_size=640x360\n#video=copy,duration=1\n", dir);
		assertEquals(15, s.getVideoSystem().getDougaPreference().getFps());
		assertEquals(360, s.getAudioSystem().getDougaPreference().getHeight());
	}
}
