/*
 * Tests the ffmpeg executer, the probe parser, the command builder and the helper functions
 * against the ffmpeg binary at a fixed path. makeClip runs once and writes a 2 s, 320x240 H.264
 * clip with mono AAC into src under a class-wide temp folder. Every test reads that clip, and both
 * conversion tests write next to it or into an export tree built from it. Listener keeps the last
 * failure message and refuses every overwrite prompt.
 */
package jp.quadevex.akjrcp.ffmpeg;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import jp.quadevex.akjrcp.ui.DirectryBasedExecuterListener;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galtazo.lib.standards.ffmpeg.executer.classic.FFMpegPreference;

/**
 * Against Debian's /usr/bin/ffmpeg.
 */
public class FFMpegExecuterTest {
	static final String FFMPEG = "/usr/bin/ffmpeg";
	@TempDir
	static File dir;
	static File clip;

	@BeforeAll
	static void makeClip() throws Exception {
		clip = new File(dir, "src/clip.mp4");
		clip.getParentFile().mkdirs();
		Process p = new ProcessBuilder(FFMPEG, "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=2",
				"-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100:duration=2", "-c:v", "libx264", "-b:v", "200k",
				"-c:a", "aac", "-ac", "1", "-shortest", clip.getAbsolutePath()).inheritIO().start();
		assertEquals(0, p.waitFor());
	}

	/**
	 * Shared AVI settings; the audio bitrate 64 appears in the built command as "-ab 64k".
	 */
	static FFMpegPreference avi() {
		FFMpegPreference pref = new FFMpegPreference();
		pref.setFfmpegPath(FFMPEG);
		pref.setExtension("avi");
		pref.setVideoCodec("mpeg4");
		pref.setAudioCodec("mp3");
		pref.setAudioBitrate(64);
		return pref;
	}

	static class Listener implements DirectryBasedExecuterListener {
		String failed;
		public void beforeConvert() {}
		public void afterConvert() {}
		public void startConvert(File f) {}
		public void endConvert(File f) {}
		/**
		 * Keeps only the most recent failure message.
		 */
		public void faildConvert(File f, String m) { failed = m; }
		public void printProcess(String l) {}
		/**
		 * Always refuses, so a conversion onto an existing output is reported through faildConvert
		 * instead.
		 */
		public boolean askOverwrite(File f) { return false; }
	}

	@Test
	void convertsBesideInputAndBacksUp() {
		FFMpegExecuter ex = new FFMpegExecuter();
		ex.setFfmpegPreference(avi());
		ex.setSameDirectory(true);
		ex.setBackup(true);
		ex.execute(new File[] { clip });
		File out = new File(clip.getParentFile(), "clip.avi");
		assertTrue(out.length() > 0);
		FLVInfomation info = new FFMpegFLVParser(FFMPEG).parseFile(out);
		assertEquals("mpeg4", info.getVideoCodec());
		assertEquals("mp3", info.getAudioCodec());
		// The second run onto the same output moves the first result to clip.backup(0001).avi.
		ex.execute(new File[] { clip });
		assertTrue(new File(clip.getParentFile(), "clip.backup(0001).avi").exists());
	}

	@Test
	void exportDirMirrorsTreeAndRefusedOverwriteFails() {
		File export = new File(dir, "export");
		FFMpegExecuter ex = new FFMpegExecuter();
		ex.setFfmpegPreference(avi());
		ex.setExportDir(export.getAbsolutePath());
		Listener l = new Listener();
		ex.setExecuteListener(l);
		// Given the src folder, the executer converts the clip inside it and mirrors the folder
		// under export, so src/clip.mp4 becomes export/src/clip.avi.
		ex.execute(new File[] { clip.getParentFile() });
		File out = new File(export, "src/clip.avi");
		assertTrue(out.length() > 0, out + " missing");
		// The second run reaches the refused overwrite prompt, and the listener records the
		// failure message.
		ex.execute(new File[] { clip.getParentFile() });
		assertEquals("file don't overwrite", l.failed);
	}

	@Test
	void probeReadsTodaysOutput() {
		FLVInfomation info = new FFMpegFLVParser(FFMPEG).parseFile(clip);
		// The duration string has the form hh:mm:ss.cc, so 2 s is "00:00:02.00", and timeToDouble
		// turns it back into 2.0.
		assertEquals("00:00:02.00", info.getDuration());
		assertEquals(320, info.getVideoWidth());
		assertEquals(240, info.getVideoHeight());
		assertEquals(25.0, info.getVideoRate());
		assertEquals("h264", info.getVideoCodec());
		assertTrue(info.getVideoBitrate() > 0);
		assertEquals("aac", info.getAudioCodec());
		assertEquals(44100, info.getAudioRate());
		assertEquals(1, info.getAudioChannel());
		assertEquals(1, info.countAudioTracks());
		assertEquals(2.0, FFMpegUtils.timeToDouble(info.getDuration()));
	}

	@Test
	void commandHasDashedOptions() {
		FFMpegPreference pref = avi();
		pref.setVideoSize(160, 120);
		pref.setDeinterlace(true);
		FFMpegInput image = new FFMpegInput("a.png", "image2");
		image.setLoop(true);
		// Expected order: path, -y, per-input options (-loop 1, -f image2) before -i, then audio,
		// video, size, the yadif filter for deinterlacing, and the output last.
		List<String> c = Arrays.asList(pref.toCommand(new FFMpegInput[] { image }, "out.avi"));
		assertEquals(Arrays.asList(FFMPEG, "-y", "-loop", "1", "-f", "image2", "-i", "a.png", "-acodec", "mp3", "-ab", "64k",
				"-vcodec", "mpeg4", "-s", "160x120", "-vf", "yadif", "out.avi"), c);
		String[] pass1 = pref.toCommandPass1(new FFMpegInput[] { new FFMpegInput("in.mp4") }, "log", "out.avi");
		// Only the last six tokens are compared: the first pass drops audio and writes its pass
		// log, leaving the input part of the command unchecked.
		assertEquals("-an -pass 1 -passlogfile log out.avi",
				String.join(" ", Arrays.copyOfRange(pass1, pass1.length - 6, pass1.length)));
	}

	@Test
	void progressAndHelpers() {
		String line = "frame=  120 fps= 60 q=31.0 size=     256kB time=00:00:04.80 bitrate= 436.9kbits/s speed=2.4x";
		assertTrue(FFMpegUtils.isProgressString(line));
		assertEquals(120, FFMpegUtils.getProgressFrame(line));
		assertEquals(256, FFMpegUtils.getProgressSize(line));
		assertTrue(FFMpegUtils.isFFMpegAvailable(FFMPEG));
		assertEquals(2, FFMpegUtils.getFFMpegGeneration(FFMPEG));
		assertArrayEquals(new int[] { 640, 480 }, FFMpegUtils.sizeToWidthHeight("640x480"));
		// 3723004 ms is 1 h 2 min 3 s and 4 ms, written as "01:02:03,0004" with the milliseconds
		// padded to four digits.
		assertEquals("01:02:03,0004", FFMpegUtils.toMillisecondLabel(3723004));
		// Only the argument that contains a space is quoted.
		assertEquals("ffmpeg -i \"a b.avi\"", FFMpegUtils.toPrintCommand(new String[] { "ffmpeg", "-i", "a b.avi" }));
	}
}
