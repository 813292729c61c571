/*
 * Runs ffmpeg on a one-second test source with null output, and feeds both of its streams to
 * FFMpegShowStatusProcessPrinter.printOutput. It checks that the log keeps stream information but
 * drops "frame=" progress lines, and that clear empties the log.
 */
package jp.quadevex.akjrcp.util;

import static org.junit.jupiter.api.Assertions.*;



import org.junit.jupiter.api.Test;

public class FFMpegShowStatusProcessPrinterTest {
	@Test
	void logKeepsCommandOutputButDropsProgress() throws Exception {
		FFMpegShowStatusProcessPrinter printer = new FFMpegShowStatusProcessPrinter();
		Process p = Runtime.getRuntime().exec(new String[] { "/usr/bin/ffmpeg", "-hide_banner", "-f", "lavfi", "-i",
				"testsrc=duration=1", "-f", "null", "-" });
		ProcessMonitor monitor = new ProcessMonitor(p, new ProcessPrinter() {
			public void printOutput(String s) { printer.printOutput(s); }
			public void printError(String s) { printer.printOutput(s); }
		});
		monitor.startMonitor();
		p.waitFor();
		// p.waitFor can return before the monitor has read the last stderr lines, so the test also
		// waits for the error stream to close.
		while (!monitor.isErrorClosed()) {
			Thread.sleep(50);
		}
		String log = printer.getLog();
		assertTrue(log.contains("Stream #0:0: Video: rawvideo"), log);
		assertFalse(log.contains("frame="), log);
		printer.clear();
		assertEquals("", printer.getLog());
	}
}
