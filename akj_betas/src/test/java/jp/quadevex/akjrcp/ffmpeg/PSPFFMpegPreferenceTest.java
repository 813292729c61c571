/*
 * Builds the PSP preference's H.264 high-quality command and runs it on one second of a lavfi test
 * pattern with audio off. The x264 settings summary in the log shows the options were taken and
 * none went unused. A second test checks size parsing on progress lines with "N/A" and with an
 * Lsize field.
 */
package jp.quadevex.akjrcp.ffmpeg;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The PSP H.264 HQ options against Debian's /usr/bin/ffmpeg (libx264).
 */
public class PSPFFMpegPreferenceTest {
	@TempDir
	File dir;

	@Test
	void hqOptionsAcceptedByTodaysFFMpeg() throws Exception {
		PSPFFMpegPreference pref = new PSPFFMpegPreference();
		pref.setFfmpegPath("/usr/bin/ffmpeg");
		pref.setVideoCodec("libx264");
		pref.setEnableAudio(false);
		pref.setVideoSize(PSPFFMpegPreference.SIZE_320x240);
		pref.setH264HQ(true);
		File out = new File(dir, "psp.mp4");
		String[] command = pref.toCommand(new FFMpegInput[] { new FFMpegInput("testsrc=duration=1:rate=25", "lavfi") },
				out.getAbsolutePath());
		// -deblock is one of the high-quality options, so its presence shows the HQ flag reached
		// the command.
		assertTrue(Arrays.asList(command).contains("-deblock"));
		// Merging stderr into stdout puts x264's settings summary into log, which also serves as
		// each assertion's message.
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String log = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), log);
		// x264 reports the settings it took
		assertTrue(log.contains("me=umh subme=7"), log);
		assertTrue(log.contains("slices=2"), log);
		assertFalse(log.contains("has not been used"), log);
		assertTrue(out.length() > 0);
	}

	@Test
	void progressSizeOfTodaysLines() {
		// A size of "N/A" parses as 0, while a final line's Lsize field is read like size.
		assertEquals(0, FFMpegUtils.getProgressSize("size=N/A time=00:00:01.00 bitrate=N/A speed=2.0x"));
		assertEquals(1024, FFMpegUtils.getProgressSize("frame=   50 fps=0.0 q=-1.0 Lsize=    1024kB time=00:00:02.00 bitrate=4194.3kbits/s"));
	}
}
