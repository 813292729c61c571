/*
 * Burns an SRT cue into an FLV with MuxSubtitleView and detects it by counting near-white pixels
 * in the lower third of frames taken before, during and after the cue. A second test checks how
 * SubtitleFLVFileEffector looks up a cue by time in milliseconds.
 */
package jp.quadevex.akjrcp.videotools.muxsubtitle;

import static jp.quadevex.akjrcp.videotools.VideoToolsJobs.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import jp.quadevex.akjrcp.ui.FileDirChoicer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MuxSubtitleViewTest {
	@TempDir
	static File dir;

	@BeforeAll
	static void setUpAll() throws Exception {
		setUp();
	}

	/** white pixels in the lower third of the frame at this time */
	static int whites(File flv, String time) throws Exception {
		File png = new File(dir, "f" + time + ".png");
		run(FFMPEG, "-y", "-ss", time, "-i", flv.getPath(), "-frames:v", "1", png.getPath());
		BufferedImage img = ImageIO.read(png);
		int n = 0;
		// Scanning starts at two thirds of the height; for 240 rows that is row 160.
		for (int y = img.getHeight() * 2 / 3; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				int rgb = img.getRGB(x, y);
				// A pixel counts as white only when all three channels exceed 200.
				if (((rgb >> 16) & 255) > 200 && ((rgb >> 8) & 255) > 200 && (rgb & 255) > 200) {
					n++;
				}
			}
		}
		return n;
	}

	@Test
	void srtBurnedIntoFlv() throws Exception {
		File in = new File(dir, "in.flv");
		File srt = new File(dir, "a.srt");
		File out = new File(dir, "out.flv");
		// Plain blue frames, so any white pixel found later comes from the subtitle.
		run(FFMPEG, "-y", "-f", "lavfi", "-i", "color=blue:s=320x240:r=10", "-f", "lavfi", "-i", "sine", "-t", "3",
				"-c:v", "flv", "-c:a", "libmp3lame", "-ar", "44100", in.getPath());
		// CRLF line ends and Japanese text in a single cue shown from 1 s to 2 s.
		Files.writeString(srt.toPath(), "1\r\n00:00:01,000 --> 00:00:02,000\r\n字幕 Test\r\n\r\n");
		MuxSubtitleView view = new MuxSubtitleView();
		init(view);
		view.createPartControl(shell);
		((FileDirChoicer) get(view, "inputFileChooser")).setFilePath(in.getPath());
		((FileDirChoicer) get(view, "srtFileChooser")).setFilePath(srt.getPath());
		((FileDirChoicer) get(view, "outputFileChooser")).setFilePath(out.getPath());
		view.muxSubtitle();
		assertEquals(3.0, Double.parseDouble(probe(out, "format=duration")), 0.3);
		assertTrue(probe(out, "stream=codec_name").contains("mp3"));
		// 0.5 s and 2.5 s fall outside the cue; 1.5 s falls inside it.
		assertEquals(0, whites(out, "0.5"));
		assertTrue(whites(out, "1.5") > 100);
		assertEquals(0, whites(out, "2.5"));
	}

	@Test
	void textOfTime() throws Exception {
		File srt = new File(dir, "b.srt");
		Files.writeString(srt.toPath(), "1\n00:00:01,000 --> 00:00:02,500\nA\n\n2\n00:00:03,000 --> 00:00:04,000\nB\n");
		File flv = new File(dir, "b.flv");
		run(FFMPEG, "-y", "-f", "lavfi", "-i", "color=blue:s=32x24:r=25", "-t", "1", "-c:v", "flv", flv.getPath());
		SubtitleFLVFileEffector e = new SubtitleFLVFileEffector(FFMPEG, flv, new File(dir, "c.flv"));
		e.setSrtFile(srt);
		// The cue covers 1000 ms up to 2500 ms with the end excluded: 999 is before it, 2499
		// inside, 2500 after, and 3500 falls in the second cue.
		assertNull(e.getText(999));
		assertEquals("A", e.getText(1000));
		assertEquals("A", e.getText(2499));
		assertNull(e.getText(2500));
		assertEquals("B", e.getText(3500));
	}
}
