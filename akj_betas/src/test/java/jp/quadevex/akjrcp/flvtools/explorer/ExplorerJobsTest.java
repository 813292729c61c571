/*
 * Runs the explorer's jobs with ffmpeg and ImageMagick on generated FLV clips, and checks its
 * rules for names and sort orders. setUp creates the default display and installs a fresh
 * preference store and process printer. It also points ThumbnailManager's static base folder into
 * the class temp dir, so cached thumbnails and frame grabs are written there. The first test makes
 * a thumbnail, six frame grabs, a 3x2 sheet and a GIF. The others check ImageMagick argument
 * lists, the thumbnail cache key, free output names, odd sizes and the six sort orders of
 * getFLVFiles.
 */
package jp.quadevex.akjrcp.flvtools.explorer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.Arrays;

import jp.quadevex.akjrcp.TestUtils;
import jp.quadevex.akjrcp.akj_betas.imagemagick.ImageMagickCommandUtils;
import jp.quadevex.akjrcp.ffmpeg.SimpleCommandExecuter;
import jp.quadevex.akjrcp.flvtools.basic.FLVUtil;
import jp.quadevex.akjrcp.util.SimpleProcessPrinter;

import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Explorer jobs against /usr/bin/ffmpeg and ImageMagick: thumbnails, frame sheet and GIF, and the
 * rules for names and sort orders.
 */
public class ExplorerJobsTest {
	static final String FFMPEG = "/usr/bin/ffmpeg";
	@TempDir
	static File dir;

	@BeforeAll
	static void setUp() throws Exception {
		// Creating the default display here lets SWT images be built later in the tests.
		Display.getDefault();
		TestUtils.setPlugin(new PreferenceStore(), new SimpleProcessPrinter());
		// A static field, so every test in this class shares the folder.
		ThumbnailManager.baseDirectory = new File(dir, "thumbs");
	}

	/**
	 * Video-only FLV1 in an FLV container, with the length in seconds; -y overwrites a clip of the
	 * same name.
	 */
	static File clip(String name, int seconds) throws Exception {
		File f = new File(dir, name);
		Process p = new ProcessBuilder(FFMPEG, "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=" + seconds,
				"-c:v", "flv1", "-f", "flv", f.getAbsolutePath()).inheritIO().start();
		assertEquals(0, p.waitFor());
		return f;
	}

	static void run(String[] command) throws Exception {
		SimpleCommandExecuter executer = new SimpleCommandExecuter(command);
		executer.execute();
	}

	@Test
	void makesThumbnailSheetAndGifFromClip() throws Exception {
		File video = clip("movie.flv", 6);
		assertTrue(FLVUtil.isFLVFileFormat(video));
		// thumbnail as the explorer shows it, cached under len_mtime_md5.jpg in a folder made on demand
		Image img = ThumbnailManager.loadThumbnail(video);
		assertNotNull(img);
		assertEquals(160, img.getBounds().width);
		img.dispose();
		assertTrue(ThumbnailManager.isExistThumbnail(video));

		File[] frames = new File[6];
		String[] inputs = new String[frames.length];
		// One frame grab per index 0 to 5 of the 6 second clip; each path is also collected as an
		// ImageMagick input.
		for (int i = 0; i < frames.length; i++) {
			frames[i] = new File(ThumbnailManager.baseDirectory, "f" + i + ".jpg");
			ThumbnailManager.makeThumbnail(video, i, frames[i]);
			inputs[i] = frames[i].getAbsolutePath();
		}
		File sheet = new File(dir, "movie.jpg");
		// Six 80x60 cells in 3 columns and 2 rows give a 240x120 sheet.
		run(ImageMagickCommandUtils.makeMontageCommand("/usr/bin/montage", inputs, sheet.getAbsolutePath(), 80, 60, 3, 2));
		Image s = new Image(Display.getDefault(), sheet.getAbsolutePath());
		assertEquals(240, s.getBounds().width);
		assertEquals(120, s.getBounds().height);
		s.dispose();

		File gif = new File(dir, "movie.gif");
		// Delay 100 and loop 0; the six input frames must come out as six GIF frames.
		run(ImageMagickCommandUtils.makeGifAnimeCommand("/usr/bin/convert", inputs, gif.getAbsolutePath(), 80, 60, 100, 0));
		assertTrue(gif.length() > 0);
		assertEquals(6, countGifFrames(gif));
	}

	static int countGifFrames(File gif) throws Exception {
		javax.imageio.ImageReader r = javax.imageio.ImageIO.getImageReadersByFormatName("gif").next();
		r.setInput(javax.imageio.ImageIO.createImageInputStream(gif));
		// Passing true lets the reader scan the whole stream to count its frames.
		return r.getNumImages(true);
	}

	@Test
	void imageMagickCommands() {
		// The tile argument is columns x rows, and the geometry gives each cell's size with no
		// spacing.
		assertEquals(Arrays.asList("montage", "-geometry", "160x120+0+0", "-tile", "4x8", "a.jpg", "b.jpg", "out.jpg"),
				Arrays.asList(ImageMagickCommandUtils.makeMontageCommand("montage", new String[] { "a.jpg", "b.jpg" }, "out.jpg", 160, 120, 4, 8)));
		// 150 ms between frames is 15 hundredths
		assertEquals(Arrays.asList("convert", "-delay", "15", "-loop", "2", "a.jpg", "-resize", "80x40", "out.gif"),
				Arrays.asList(ImageMagickCommandUtils.makeGifAnimeCommand("convert", new String[] { "a.jpg" }, "out.gif", 80, 40, 150, 2)));
	}

	@Test
	void thumbnailKeyFollowsLengthTimeAndContent() throws Exception {
		File f = new File(dir, "key.bin");
		try (FileWriter w = new FileWriter(f)) { w.write("FLV one"); }
		// The mtime is fixed so that only the content differs between the two names.
		f.setLastModified(1200000000000L);
		String first = ThumbnailManager.toThumbnailPath(f).getName();
		// "FLV one" is 7 bytes, so the name begins with the length and mtime; "FLV two" has the
		// same length and time, so the different name shows the content is part of the key.
		assertTrue(first.startsWith("7_1200000000000_"), first);
		assertTrue(first.endsWith(".jpg"));
		try (FileWriter w = new FileWriter(f)) { w.write("FLV two"); }
		f.setLastModified(1200000000000L);
		assertNotEquals(first, ThumbnailManager.toThumbnailPath(f).getName());
		// A file that does not exist has no thumbnail path.
		assertNull(ThumbnailManager.toThumbnailPath(new File(dir, "missing.flv")));
		// 3725 s is 1 h 2 min 5 s.
		assertEquals("01:02:05", ThumbnailManager.toTimeString(3725));
	}

	@Test
	void outputNames() throws Exception {
		File a = new File(dir, "names/a.flv");
		a.getParentFile().mkdirs();
		// A free name comes back unchanged; once it is taken, a counter (1), (2) is put before the
		// extension.
		assertEquals(a, ExplorerView.getEmptyFileName(a));
		a.createNewFile();
		assertEquals("a(1).flv", ExplorerView.getEmptyFileName(a).getName());
		new File(dir, "names/a(1).flv").createNewFile();
		assertEquals("a(2).flv", ExplorerView.getEmptyFileName(a).getName());
		// wmv needs even sizes
		FFMpegExplorerExecuter x = new FFMpegExplorerExecuter(null);
		// isOdd is true when either dimension is odd; the second method lowers 321x241 to 320x240
		// and gives null for a zero width.
		assertTrue(x.isOdd(321, 240));
		assertFalse(x.isOdd(320, 240));
		assertEquals("320x240", x.fixOddSize(321, 241));
		assertNull(x.fixOddSize(0, 240));
	}

	@Test
	void sortOrders() throws Exception {
		File d = new File(dir, "sort");
		d.mkdirs();
		// Each entry is name, size in bytes, and mtime in units of 1000000 ms.
		String[][] files = { { "b.flv", "3000", "30" }, { "A.flv", "2000", "10" }, { "c.flv", "1500", "20" } };
		for (String[] f : files) {
			File file = new File(d, f[0]);
			java.nio.file.Files.write(file.toPath(), new byte[Integer.parseInt(f[1])]);
			file.setLastModified(1000000L * Integer.parseInt(f[2]));
		}
		new File(d, "small.flv").createNewFile(); // under 1 KiB: not listed
		ExplorerView view = new ExplorerView();
		// sortType is private, so reflection sets it.
		Field sortType = ExplorerView.class.getDeclaredField("sortType");
		sortType.setAccessible(true);
		String[][] expect = {
				{ "A.flv", "b.flv", "c.flv" }, // A-Z, case-sensitive
				{ "c.flv", "b.flv", "A.flv" },
				{ "b.flv", "c.flv", "A.flv" }, // newest first
				{ "A.flv", "c.flv", "b.flv" },
				{ "b.flv", "A.flv", "c.flv" }, // biggest first
				{ "c.flv", "A.flv", "b.flv" } };
		// Indexes 0 and 1 sort by name in each direction, 2 and 3 by time, and 4 and 5 by size, as
		// the expect table lists.
		for (int i = 0; i < expect.length; i++) {
			sortType.setInt(view, i);
			String[] paths = view.getFLVFiles(d);
			String[] names = new String[paths.length];
			for (int j = 0; j < paths.length; j++) names[j] = new File(paths[j]).getName();
			assertArrayEquals(expect[i], names, "sort " + i);
		}
	}
}
