/*
 * Opens a generated VCD clip in BitrateViewer and reads the plotted points back from its canvas. A
 * second test feeds ffmpeg-style progress lines straight to ProgressCheck to check both time
 * forms. Both tests share one view built once in setUpAll, so readsBothTimeForms resets series 0
 * before adding its lines.
 */
package jp.quadevex.akjrcp.videotools;

import static jp.quadevex.akjrcp.videotools.VideoToolsJobs.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;

import org.eclipse.swt.widgets.Button;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class BitrateViewerTest {
	@TempDir
	static File dir;
	static BitrateViewer view;

	@BeforeAll
	static void setUpAll() throws Exception {
		setUp();
		view = new BitrateViewer();
		init(view);
		view.createPartControl(shell);
	}

	static BitrateViewCanvas canvas() throws Exception {
		return (BitrateViewCanvas) get(view, "canvas");
	}

	@Test
	void plotsClip() throws Exception {
		File mpg = new File(dir, "a.mpg");
		// The ntsc-vcd target sets video at 1150 kbit/s and audio at 224 kbit/s, so the last point
		// should sit near their sum at about 20 s.
		run(FFMPEG, "-y", "-f", "lavfi", "-i", "testsrc=size=352x240:rate=30", "-f", "lavfi", "-i", "sine", "-t", "20", "-target", "ntsc-vcd", mpg.getPath());
		java.lang.reflect.Method open = BitrateViewer.class.getDeclaredMethod("openFile", String.class);
		open.setAccessible(true);
		open.invoke(view, mpg.getPath());
		Button button = (Button) get(view, "openButton");
		// The open button stays disabled while the file is read; pump waits up to 60 s for it to
		// come back.
		assertFalse(button.isEnabled());
		pump(() -> button.isEnabled(), 60000);
		List<double[]> data = canvas().getData(0);
		assertFalse(data.isEmpty());
		double[] last = data.get(data.size() - 1);
		assertEquals(20, last[0], 1.0);
		assertEquals(1150 + 224, last[1], 200);
	}

	@Test
	void readsBothTimeForms() throws Exception {
		canvas().init(0);
		BitrateViewer.ProgressCheck check = view.new ProgressCheck();
		check.progress("frame=  150 fps=0.0 q=-1.0 size=     802kB time=00:01:05.25 bitrate=1313.6kbits/s speed= 259x");
		check.progress("frame=  300 q=0.0 size=  1024kB time=12.34 bitrate= 512.0kbits/s");
		List<double[]> data = canvas().getData(0);
		// 00:01:05.25 becomes 60 + 5.25 = 65.25 s, a bare 12.34 is taken as seconds, and the
		// kbits/s figure is stored unchanged.
		assertArrayEquals(new double[] { 65.25, 1313.6 }, data.get(0), 1e-9);
		assertArrayEquals(new double[] { 12.34, 512.0 }, data.get(1), 1e-9);
	}
}
