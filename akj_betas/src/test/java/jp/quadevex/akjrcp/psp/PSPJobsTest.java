/*
 * Exercises PSP conversion and PSP sync in a temporary folder. A PreferenceStore installed through
 * TestUtils and filled by PSPPreferenceInitializer supplies the saved movie settings. These are
 * turned into FFMpegExecuter preferences, run on a 4-second test clip made with /usr/bin/ffmpeg,
 * and probed back with FFMpegFLVParser. Other tests check the ffmpeg argument lists per setting
 * and the round trip of the settings store string. The sync test builds a PSPSyncView's state by
 * reflection over a folder laid out as a memory stick. It then selects thumbnails, checks the
 * space totals and the Sync button, runs the resulting commands and checks the files on both
 * sides.
 */
package jp.quadevex.akjrcp.psp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import jp.quadevex.akjrcp.TestUtils;
import jp.quadevex.akjrcp.dropsomething.PSPConvertTabBuilder;
import jp.quadevex.akjrcp.ffmpeg.FFMpegExecuter;
import jp.quadevex.akjrcp.ffmpeg.FFMpegFLVParser;
import jp.quadevex.akjrcp.ffmpeg.FLVInfomation;
import jp.quadevex.akjrcp.ffmpeg.PSPFFMpegPreference;
import jp.quadevex.akjrcp.flvtools.explorer.ThumbnailManager;
import jp.quadevex.akjrcp.psp.PSPSyncView.MP4ThumbnailFigure;
import jp.quadevex.akjrcp.util.SimpleProcessPrinter;

import org.eclipse.draw2d.Figure;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * PSP conversion with the saved settings and the PSP sync, against /usr/bin/ffmpeg and a folder
 * laid out as the PSP.
 */
public class PSPJobsTest {
	static final String FFMPEG = "/usr/bin/ffmpeg";
	/**
	 * Static so that setUp and all tests share one folder; each test works in its own subfolder.
	 */
	@TempDir
	static File dir;
	static PreferenceStore store = new PreferenceStore();
	static Shell shell;

	@BeforeAll
	static void setUp() throws Exception {
		// The store is installed before the initializer runs, and saved() later reads the movie
		// settings from it.
		TestUtils.setPlugin(store, new SimpleProcessPrinter());
		new PSPPreferenceInitializer().initializeDefaultPreferences();
		shell = new Shell(Display.getDefault());
	}

	static File clip(File f) throws Exception {
		f.getParentFile().mkdirs();
		// lavfi sources give a 640x480, 30 fps test pattern and a 440 Hz tone, both 4 seconds
		// long, encoded as MPEG-4 video and AC-3 audio. -y overwrites an existing file, and
		// -shortest ends at the shorter stream.
		Process p = new ProcessBuilder(FFMPEG, "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=640x480:rate=30:duration=4", "-f", "lavfi",
				"-i", "sine=frequency=440:duration=4", "-c:v", "mpeg4", "-c:a", "ac3", "-shortest", f.getAbsolutePath())
				.inheritIO().start();
		assertEquals(0, p.waitFor());
		return f;
	}

	static PSPMovieSetting saved(int index) {
		// Parses the stored settings list on every call and casts the chosen row; an index past
		// the end of the list throws.
		return (PSPMovieSetting) PSPMovieSettingTableViewer.loadList(store.getString("pspsetting.movie_settings")).get(index);
	}

	@Test
	void convertsClipToPSPMp4WithTwoSavedSettings() throws Exception {
		File in = clip(new File(dir, "conv/clip.avi"));
		// row 2: h264 368x272 HQ stereo 48k; row 3: xvid 320x240 mono 24k
		int[][] expect = { { 2, 368, 272, 48000, 2 }, { 3, 320, 240, 24000, 1 } };
		String[] codec = { "h264", "mpeg4" };
		// Each row of expect is {saved index, width, height, audio rate, channels}, and codec[i]
		// is the expected video codec. Each setting writes into its own out folder, so the two
		// runs never clash.
		for (int i = 0; i < expect.length; i++) {
			File out = new File(dir, "out" + i);
			out.mkdirs();
			// what PSPConvertTab.beforeConvert/inconvert/endConvert run
			FFMpegExecuter executer = new FFMpegExecuter();
			// toPreference turns the stored row into the ffmpeg preference the executer runs with.
			executer.setFfmpegPreference(PSPConvertTabBuilder.toPreference(saved(expect[i][0])));
			executer.setSameDirectory(false);
			executer.setExportDir(out.getAbsolutePath());
			executer.execute(new File[] { in });
			File mp4 = new File(out, "clip.mp4");
			// The output keeps the input's base name, with an mp4 extension, inside the export
			// folder.
			assertEquals(mp4, executer.getCurrentOutputFile());
			File jpg = new File(out, "clip.jpg");
			// The thumbnail is taken at position 3 of the 4-second clip and written to clip.jpg.
			ThumbnailManager.makeThumbnail(in, 3, jpg);

			FLVInfomation info = new FFMpegFLVParser(FFMPEG).parseFile(mp4);
			assertEquals(codec[i], info.getVideoCodec());
			assertEquals(expect[i][1], info.getVideoWidth());
			assertEquals(expect[i][2], info.getVideoHeight());
			// Both settings must produce AAC audio on track 0, whatever the video codec.
			assertEquals("aac", info.getAudioCodec(0));
			assertEquals(expect[i][3], info.getAudioRate(0));
			assertEquals(expect[i][4], info.getAudioChannel(0));
			assertTrue(jpg.length() > 0);
		}
	}

	/**
	 * The 60-second timeout turns a hang into a failure instead of a blocked build.
	 */
	@Test
	@Timeout(60)
	void thumbnailReplacesAnOldJpg() throws Exception {
		// converting a clip again: ffmpeg must not stop at its overwrite prompt
		File in = clip(new File(dir, "thumb/clip.avi"));
		File jpg = new File(dir, "thumb/clip.jpg");
		// A one-byte file takes the place of a jpg from an earlier conversion; the test passes
		// only if it gets replaced by something larger.
		Files.write(jpg.toPath(), new byte[] { 1 });
		ThumbnailManager.makeThumbnail(in, 3, jpg);
		assertTrue(jpg.length() > 1);
	}

	@Test
	void commandPerSetting() {
		// h264 at a level-30 size: level 30, 768 lifts max rate and buffer to 4000, HQ options
		List<String> hq = Arrays.asList(PSPConvertTabBuilder.toPreference(saved(2)).toCommand("in.avi", null, "o.mp4"));
		// Values are looked up by the argument that follows each flag, so the checks do not depend
		// on argument positions. lastIndexOf checks the final -f in the list, which must be psp.
		assertEquals("psp", hq.get(hq.lastIndexOf("-f") + 1));
		assertEquals("760k", hq.get(hq.indexOf("-b") + 1));
		assertEquals("4000k", hq.get(hq.indexOf("-maxrate") + 1));
		assertEquals("30", hq.get(hq.indexOf("-level") + 1));
		assertTrue(hq.contains("-crf"));
		// h264 320x240 not HQ: level 21, cap = setting
		List<String> low = Arrays.asList(PSPConvertTabBuilder.toPreference(saved(0)).toCommand("in.avi", null, "o.mp4"));
		assertEquals("21", low.get(low.indexOf("-level") + 1));
		assertEquals("768k", low.get(low.indexOf("-maxrate") + 1));
		assertFalse(low.contains("-crf"));
		// 1536 at 368x272 lifts to 10000
		PSPFFMpegPreference tv = PSPConvertTabBuilder.toPreference(saved(4));
		// saved(4) is checked through getBufSize rather than through a command line.
		assertEquals(10000, tv.getBufSize());
		// xvid: today's encoder name, mp4v tag
		List<String> xvid = Arrays.asList(PSPConvertTabBuilder.toPreference(saved(3)).toCommand("in.avi", null, "o.mp4"));
		assertEquals("libxvid", xvid.get(xvid.indexOf("-vcodec") + 1));
		assertEquals("mp4v", xvid.get(xvid.indexOf("-vtag") + 1));
		assertEquals("24000", xvid.get(xvid.indexOf("-ar") + 1));
	}

	@Test
	void settingsStoreRoundTrip() {
		// Parses the default store string straight into an array, where saved() builds a list.
		PSPMovieSetting[] defaults = PSPMovieSettingTableViewer.toPSPMovieSettings(store.getString("pspsetting.movie_settings"));
		assertEquals(1523, defaults.length);
		assertEquals("ニコニコ高品質", defaults[2].getComment());
		// A setting with a fractional frame rate, a comma in its comment and the HQ flag, stored
		// together with default row 3.
		PSPMovieSetting s = new PSPMovieSetting();
		s.setVideoCodec(1);
		s.setVideoSize("480x272");
		s.setVideoBitrate(1024);
		s.setVideoRate(14.985);
		s.setAudioBitrate(48);
		s.setAudioChannel(1);
		s.setAudioRate(24000);
		s.setHighQuality(true);
		s.setComment("a, b");
		PSPMovieSetting[] back = PSPMovieSettingTableViewer
				.toPSPMovieSettings(PSPMovieSettingEditor.toStoreString(new PSPMovieSetting[] { defaults[3], s }));
		assertEquals(2, back.length);
		// Storing the parsed settings again must give the same string, so nothing is lost or
		// reordered on the round trip.
		assertEquals(PSPMovieSettingEditor.toStoreString(new PSPMovieSetting[] { defaults[3], s }),
				PSPMovieSettingEditor.toStoreString(back));
		assertEquals(14.985, back[1].getVideoRate());
		assertEquals("a, b", back[1].getComment());
		assertTrue(back[1].isHighQuality());
		// Row 3 keeps video codec 0 after the round trip.
		assertEquals(0, back[0].getVideoCodec());
	}

	static void set(Object o, String name, Object value) throws Exception {
		// Writes a private PSPSyncView field by name, with access checks bypassed.
		Field f = PSPSyncView.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	static MP4ThumbnailFigure figure(PSPSyncView view, Figure list, File mp4, boolean onHD) {
		// Each figure shows noImage, is flagged as lying on the HD side or the PSP side, and is
		// added to the given list figure.
		MP4ThumbnailFigure f = new MP4ThumbnailFigure(view, mp4, PSPSyncView.noImage);
		f.setOnHD(onHD);
		list.add(f);
		return f;
	}

	static File file(File f, int size) throws Exception {
		f.getParentFile().mkdirs();
		// A zero-filled file of exactly size bytes; only the sizes matter for the space checks.
		Files.write(f.toPath(), new byte[size]);
		return f;
	}

	@Test
	void syncCopiesMovesAndDeletesOnThePSPFolder() throws Exception {
		File psp = new File(dir, "memstick");
		// The memstick root gets an empty PSP folder; VIDEO is created only by the pspC file
		// below.
		new File(psp, "PSP").mkdirs();
		File video = new File(psp, "VIDEO");
		File hd = new File(dir, "hd");
		// HD holds a (3000 bytes, with a.jpg beside it), d (2000) and c (1000); the PSP's VIDEO
		// folder holds its own c of 1000.
		File a = file(new File(hd, "a.mp4"), 3000);
		file(new File(hd, "a.jpg"), 100);
		File d = file(new File(hd, "d.mp4"), 2000);
		File c = file(new File(hd, "c.mp4"), 1000);
		File pspC = file(new File(video, "c.mp4"), 1000);
		// psp.roots lists a folder that does not exist before the memstick root, joined with the
		// platform path separator. The lookup must pass over the first entry and return the
		// second.
		System.setProperty("psp.roots", new File(dir, "none").getAbsolutePath() + File.pathSeparator + psp.getAbsolutePath());
		assertEquals(psp, PSPUtils.findPSPDrive());
		assertEquals(video, PSPUtils.findVideoFolder());

		// the view's state as updatePSPDir/openHDDirectory leave it
		PSPSyncView view = new PSPSyncView();
		set(view, "hdDir", hd);
		set(view, "pspDir", video);
		// The file arrays are fields the test fills directly from the two folders.
		view.hdMP4Files = view.getMP4Files(hd);
		view.pspMP4Files = view.getMP4Files(video);
		Figure hdList = new Figure(), pspList = new Figure();
		set(view, "hdListFigure", hdList);
		set(view, "pspListFigure", pspList);
		PSPSyncView.DirectoryInfomation hdInfo = new PSPSyncView.DirectoryInfomation(view, shell, SWT.NONE);
		PSPSyncView.DirectoryInfomation pspInfo = new PSPSyncView.DirectoryInfomation(view, shell, SWT.NONE);
		// Both sides start with 1,000,000 bytes free, enough for every planned action.
		hdInfo.setFreeSpace(1000000);
		pspInfo.setFreeSpace(1000000);
		set(view, "hdInfo", hdInfo);
		set(view, "pspInfo", pspInfo);
		Button syncButton = new Button(shell, SWT.PUSH);
		set(view, "syncButton", syncButton);

		MP4ThumbnailFigure fa = figure(view, hdList, a, true);
		MP4ThumbnailFigure fd = figure(view, hdList, d, true);
		figure(view, hdList, c, true);
		// Only this figure is on the PSP side; the c on HD is added but never selected.
		MP4ThumbnailFigure fc = figure(view, pspList, pspC, false);
		// default actions: HD -> copy, PSP file also on HD -> delete
		fa.setSelection(true);
		assertEquals(PSPSyncView.ACTION_COPY, fa.getAction());
		fc.setSelection(true);
		assertEquals(PSPSyncView.ACTION_DELETE, fc.getAction());
		fd.setSelection(true);
		// d is switched from the default copy to a move.
		fd.setAction(PSPSyncView.ACTION_MOVE);
		assertTrue(syncButton.isEnabled());
		// PSP side: +3000 for copying a, +2000 for moving d and -1000 for deleting its c, giving
		// 4000. HD side: only the move takes d away, giving -2000.
		assertEquals(3000 + 2000 - 1000, pspInfo.getAdditionalSpace());
		assertEquals(-2000, hdInfo.getAdditionalSpace());

		PSPIOCommand[] commands = view.getCommands();
		// Three commands, one for each selected figure.
		assertEquals(3, commands.length);
		assertFalse(view.commandAvailable(1024 * 1024, 2500, commands), "a does not fit in 2500 bytes");
		// With 1 byte free, the 4000-byte gain no longer fits, and updateSelection must switch the
		// Sync button off.
		pspInfo.setFreeSpace(1);
		view.updateSelection();
		assertFalse(syncButton.isEnabled(), "over the PSP's free space");

		// what Sync.run executes
		for (int i = 0; i < commands.length; i++) {
			// Commands run in the order getCommands returns them. Each must exit with 0, and its
			// toString names it if it does not.
			assertEquals(0, commands[i].execCommand(), commands[i].toString());
		}
		// The copy leaves a on HD, brings a.jpg along and writes all 3000 bytes.
		assertTrue(new File(video, "a.mp4").length() == 3000 && new File(video, "a.jpg").exists() && a.exists());
		// The move leaves d only on the PSP.
		assertTrue(new File(video, "d.mp4").exists() && !d.exists());
		// The delete removes only the PSP's c; the HD copy stays.
		assertFalse(pspC.exists());
		assertTrue(c.exists());
	}
}
