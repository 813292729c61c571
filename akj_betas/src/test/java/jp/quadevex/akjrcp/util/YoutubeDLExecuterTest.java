/*
 * Tests YoutubeDLExecuter with the youtube-dl script found under stubs/. It covers downloads into
 * the temp folder with listener events and progress, renaming by title, an unknown id, the command
 * built for each setting, and progress-line parsing. executer() sets the script path and the
 * export folder before each use.
 */
package jp.quadevex.akjrcp.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.quadevex.akjrcp.ui.URLBasedExecuterListener;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * youtube-dl through the stand-in in stubs/ (videos served from stubs/youtube/videos).
 */
public class YoutubeDLExecuterTest {
	@TempDir
	Path dir;

	static String stub() {
		// Walks up from the working directory to the root, so the tests run from any subfolder. If
		// no such script exists, it throws.
		for (File d = new File("").getAbsoluteFile(); d != null; d = d.getParentFile()) {
			File f = new File(d, "stubs/youtube-dl");
			if (f.exists()) {
				return f.getAbsolutePath();
			}
		}
		throw new IllegalStateException("stubs/youtube-dl not found");
	}

	YoutubeDLExecuter executer() {
		YoutubeDLExecuter ex = new YoutubeDLExecuter();
		ex.setYoutubeDLPath(stub());
		ex.setExportDir(dir.toString());
		return ex;
	}

	@Test
	public void downloadsTwoVideosWithProgress() throws Exception {
		List<String> events = new ArrayList<String>();
		List<Integer> progress = new ArrayList<Integer>();
		YoutubeDLExecuter ex = executer();
		ex.setExecuteListener(new URLBasedExecuterListener() {
			public void beforeConvert() {}
			public void afterConvert() {}
			public void startConvert(URL url) { events.add("start"); }
			public void endConvert(URL url) { events.add("end"); }
			public void faildConvert(URL url, String message) { events.add("faild"); }
			public void printProcess(String line) {
				if (YoutubeDLExecuter.isProgressLine(line)) {
					progress.add(YoutubeDLExecuter.getProgressPersent(line));
				}
			}
		});
		// Each execute call takes one URL and fires start, then end. The jp. host and an extra
		// query parameter are both accepted.
		ex.execute(new URL[] { new URL("http://jp.youtube.com/watch?v=akjSample01") });
		ex.execute(new URL[] { new URL("http://www.youtube.com/watch?v=akjSample02&feature=x") });
		assertEquals(Arrays.asList("start", "end", "start", "end"), events);
		assertTrue(new File(dir.toFile(), "akjSample01.flv").length() > 0);
		assertTrue(new File(dir.toFile(), "akjSample02.flv").length() > 0);
		// After both runs, getCurrentOutputFile names the last download.
		assertEquals(new File(dir.toFile(), "akjSample02.flv"), ex.getCurrentOutputFile());
		// Progress is reported through printProcess lines, and the reported values include 10 and
		// 100.
		assertTrue(progress.contains(10) && progress.contains(100));
	}

	@Test
	public void renameUsesTitleAndUnknownIdFails() throws Exception {
		List<String> events = new ArrayList<String>();
		YoutubeDLExecuter ex = executer();
		ex.setRenameFile(true);
		ex.setExecuteListener(new URLBasedExecuterListener() {
			public void beforeConvert() {}
			public void afterConvert() {}
			public void startConvert(URL url) {}
			public void endConvert(URL url) { events.add("end"); }
			public void faildConvert(URL url, String message) { events.add("faild:" + message); }
			public void printProcess(String line) {}
		});
		ex.execute(new URL[] { new URL("http://www.youtube.com/watch?v=akjSample01") });
		// With renaming on, the file is named after the video's title, not its id.
		assertTrue(new File(dir.toFile(), "Test pattern one.flv").exists());
		ex.execute(new URL[] { new URL("http://www.youtube.com/watch?v=noSuchVideo") });
		// An unknown id fires faildConvert with the message "1" and no end event.
		assertEquals(Arrays.asList("end", "faild:1"), events);
	}

	@Test
	public void commandPerSetting() throws Exception {
		URL url = new URL("http://jp.youtube.com/watch?v=abc_DEF-123");
		YoutubeDLExecuter ex = executer();
		String out = new File(dir.toFile(), "abc_DEF-123").getPath();
		assertEquals(Arrays.asList(stub(), "-o", out + ".flv", "http://www.youtube.com/watch?v=abc_DEF-123"),
				Arrays.asList(ex.toCommand(url)));
		// Format 18 adds "-f 18" and the extension .mp4, and format 17 gives .3gp. For 17 the
		// output path sits at index 4, after -f, 17 and -o.
		ex.setFormat(18);
		assertEquals(Arrays.asList(stub(), "-f", "18", "-o", out + ".mp4", "http://www.youtube.com/watch?v=abc_DEF-123"),
				Arrays.asList(ex.toCommand(url)));
		ex.setFormat(17);
		assertEquals(out + ".3gp", ex.toCommand(url)[4]);
		// Best quality replaces the format with "best" and writes .mp4. A Python path goes in
		// front of the script.
		ex.setBestQuarity(true);
		ex.setPythonPath("/usr/bin/python3");
		assertEquals(Arrays.asList("/usr/bin/python3", stub(), "-f", "best", "-o", out + ".mp4",
				"http://www.youtube.com/watch?v=abc_DEF-123"), Arrays.asList(ex.toCommand(url)));
		// A URL without a watch id gives no command.
		assertNull(ex.toCommand(new URL("http://www.youtube.com/results?search_query=a")));
	}

	@Test
	public void progressLines() {
		assertTrue(YoutubeDLExecuter.isProgressLine("[download]  45.7% of 1.23MiB at 500.00KiB/s ETA 00:02\n"));
		// 45.7 is cut to 45. "100%" has no decimals and reads as 100. Destination lines and other
		// tags are not progress lines.
		assertEquals(45, YoutubeDLExecuter.getProgressPersent("[download]  45.7% of 1.23MiB at 500.00KiB/s ETA 00:02\n"));
		assertEquals(100, YoutubeDLExecuter.getProgressPersent("[download] 100% of 1.23MiB in 00:03\n"));
		assertFalse(YoutubeDLExecuter.isProgressLine("[download] Destination: /tmp/a.flv\n"));
		assertFalse(YoutubeDLExecuter.isProgressLine("[youtube] abc: Downloading webpage\n"));
	}
}
