/*
 * Makes a one-frame PNG and a 3 s WAV, fills SingleImageToMovie's widgets by reflection, runs its
 * execute job and checks the logged command and the AVI with ffprobe.
 */
package jp.quadevex.akjrcp.videotools.imagetomovie;

import static jp.quadevex.akjrcp.videotools.VideoToolsJobs.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import jp.quadevex.akjrcp.commons.ui.FileDirChoicer;
import jp.quadevex.akjrcp.ui.param.ParamCombo;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SingleImageToMovieTest {
	@TempDir
	static File dir;

	@BeforeAll
	static void setUpAll() throws Exception {
		setUp();
	}

	@Test
	void imageAndWavToAvi() throws Exception {
		File png = new File(dir, "a.png");
		File wav = new File(dir, "a.wav");
		File avi = new File(dir, "out.avi");
		// An odd 321x241 size; the expected output is 322x242.
		run(FFMPEG, "-y", "-f", "lavfi", "-i", "testsrc=size=321x241", "-frames:v", "1", png.getPath());
		run(FFMPEG, "-y", "-f", "lavfi", "-i", "sine=d=3", wav.getPath());
		SingleImageToMovie view = new SingleImageToMovie();
		init(view);
		view.createPartControl(shell);
		((ParamCombo) get(view, "frameRate")).setValue("5");
		((FileDirChoicer) get(view, "imageFileChooser")).setFilePath(png.getPath());
		((FileDirChoicer) get(view, "audioFileChooser")).setFilePath(wav.getPath());
		((FileDirChoicer) get(view, "outputFileChooser")).setFilePath(avi.getPath());
		SingleImageToMovie.SingleImageToMovieExecute execute = (SingleImageToMovie.SingleImageToMovieExecute) get(view, "singleImageToMovieExecute");
		assertTrue(execute.canExecute());
		execute.execute();
		pump(() -> !execute.isExecuting(), 60000);
		assertFalse(execute.isExecuting());
		// The image is looped as an image2 input and followed by the WAV as a second input.
		assertTrue(printer.getLog().contains("-loop 1 -f image2 -i " + png + " -i " + wav), printer.getLog());
		// Blank lines are collapsed and the audio stream's 0/0 frame rate is dropped, leaving
		// video codec, size, a 5/1 rate and then the audio codec.
		assertEquals("mpeg4\n322\n242\n5/1\npcm_s16le", probe(avi, "stream=codec_name,width,height,r_frame_rate").replaceAll("\n+", "\n").replace("\n0/0", ""));
		// Duration follows the 3 s WAV, within 0.3 s.
		assertEquals(3.0, Double.parseDouble(probe(avi, "format=duration")), 0.3);
	}
}
