/*
 * Builds a two-title NTSC DVD folder once with ffmpeg and dvdauthor, then drives the chapter view,
 * the mplayer output parser, title-set grouping in DVDData, the Xvid conversion view and the VOB
 * merge. setUpAll also installs a WorkbenchPlugin whose shared images are read from files on disk,
 * so views that need the folder icon can be built without a running workbench. groupTitleSets
 * makes its own empty files; the other disc tests share the dvd folder.
 */
package jp.quadevex.akjrcp.videotools;

import static jp.quadevex.akjrcp.videotools.VideoToolsJobs.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import jp.quadevex.akjrcp.videotools.dvdchapter.DVDChapterView;
import jp.quadevex.akjrcp.videotools.dvdchapter.DVDInfomation;
import jp.quadevex.akjrcp.videotools.dvdchapter.MPlayerDVDParser;
import jp.quadevex.akjrcp.videotools.dvdtoxvid.DVDData;
import jp.quadevex.akjrcp.videotools.dvdtoxvid.DVDTitleSet;
import jp.quadevex.akjrcp.videotools.dvdtoxvid.DVDTitleSetComposite;
import jp.quadevex.akjrcp.videotools.dvdtoxvid.DVDToXvidView;
import jp.quadevex.akjrcp.videotools.vobmerge.VOBCopyMergeView;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.SharedImages;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The DVD views on a disc folder made with ffmpeg and dvdauthor: two titles with chapters at 0 and 2 s.
 */
public class DVDToolsTest {
	@TempDir
	static File dir;
	static File dvd;

	@BeforeAll
	static void setUpAll() throws Exception {
		setUp();
		// opendir.gif through the workbench's shared images, read from the bundle folder
		set(PlatformUI.getWorkbench(), Workbench.class, "runEventLoop", true);
		Field uf = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		uf.setAccessible(true);
		// allocateInstance creates the plugin without running its constructor; its fields are then
		// filled by reflection.
		WorkbenchPlugin plugin = (WorkbenchPlugin) ((sun.misc.Unsafe) uf.get(null)).allocateInstance(WorkbenchPlugin.class);
		set(plugin, WorkbenchPlugin.class, "sharedImages", new SharedImages() {
			public ImageDescriptor getImageDescriptor(String path) {
				// Image paths resolve against the akj_betas folder when the tests start from its
				// parent, otherwise against the current directory.
				return ImageDescriptor.createFromFile(null, new File(new File("akj_betas").isDirectory() ? "akj_betas" : ".", path).getAbsolutePath());
			}
		});
		set(null, WorkbenchPlugin.class, "inst", plugin);
		dvd = new File(dir, "DVD");
		for (String name : new String[] { "a", "b" }) {
			run(FFMPEG, "-y", "-f", "lavfi", "-i", "testsrc=size=720x480:rate=30000/1001", "-f", "lavfi", "-i", "sine",
					"-target", "ntsc-dvd", "-t", "4", new File(dir, name + ".mpg").getPath());
		}
		for (String name : new String[] { "a", "b" }) {
			// Each call adds one title with chapter marks at 0 and 2 s; VIDEO_FORMAT is passed
			// through env.
			run("env", "VIDEO_FORMAT=NTSC", "dvdauthor", "-o", dvd.getPath(), "-t", "-c", "0,2", new File(dir, name + ".mpg").getPath());
		}
		// -T writes the disc's table of contents once both titles exist.
		run("env", "VIDEO_FORMAT=NTSC", "dvdauthor", "-o", dvd.getPath(), "-T");
		// The chapter view runs mplayer from this path.
		store.setValue(VideoToolsSettingPage.PATH_MPLAYER, "/usr/bin/mplayer");
	}

	@Test
	void listChapters() throws Exception {
		DVDChapterView view = new DVDChapterView();
		init(view);
		view.createPartControl(new Composite(shell, 0));
		view.openDir(dvd.getPath());
		Control[] rows = ((Composite) get(view, "composite")).getChildren();
		// Each title set gives a Label followed by a Text, so two sets make 4 rows: even indexes
		// hold labels and odd ones hold chapter lists.
		assertEquals(4, rows.length);
		assertEquals("Titleset 2", ((Label) rows[2]).getText());
		for (int i = 1; i < 4; i += 2) {
			// The first mark must be zero; the second is accepted anywhere in 1 or 2 s.
			assertTrue(((Text) rows[i]).getText().matches("00:00:00.000,00:00:0[12]\\.\\d+"), ((Text) rows[i]).getText());
		}
	}

	@Test
	void parseChapters() {
		DVDInfomation info = new DVDInfomation();
		// The trailing comma after the last chapter is not kept in the stored string.
		MPlayerDVDParser.parse("ID_DVD_TITLES=2\nID_DVD_TITLE_1_CHAPTERS=3\nCHAPTERS: 00:00:00.000,00:00:04.200,00:00:07.800,\n", info);
		// A chunk with none of the expected keys leaves the earlier title count and chapters in
		// place.
		MPlayerDVDParser.parse("libdvdread: Couldn't find device name.\nID_EXIT=EOF\n", info);
		assertEquals(2, info.getTitles());
		assertArrayEquals(new String[] { "00:00:00.000,00:00:04.200,00:00:07.800" }, info.getChapters());
	}

	@Test
	void groupTitleSets() throws Exception {
		File ts = new File(dir, "disc/VIDEO_TS");
		ts.mkdirs();
		// Names are given out of order and include VIDEO_TS.VOB and an IFO file. Only VTS_nn_m.VOB
		// files are expected, grouped by nn and sorted by m, with the _0 file first.
		for (String name : new String[] { "VTS_02_1.VOB", "VTS_01_2.VOB", "VIDEO_TS.VOB", "VTS_01_0.VOB", "VTS_01_1.VOB", "VTS_01_0.IFO" }) {
			new File(ts, name).createNewFile();
		}
		DVDData data = new DVDData();
		data.open(ts.getParentFile());
		DVDTitleSet[] sets = data.getTitleSets();
		assertEquals(2, sets.length);
		assertArrayEquals(new File[] { new File(ts, "VTS_01_0.VOB"), new File(ts, "VTS_01_1.VOB"), new File(ts, "VTS_01_2.VOB") }, sets[0].getFiles());
		assertArrayEquals(new File[] { new File(ts, "VTS_02_1.VOB") }, sets[1].getFiles());
	}

	@Test
	void convertTitleToXvid() throws Exception {
		DVDToXvidView view = new DVDToXvidView();
		init(view);
		view.createPartControl(new Composite(shell, 0));
		view.openDir(dvd.getPath());
		// The first title set's composite; its first label should already hold a thumbnail.
		DVDTitleSetComposite title = ((DVDTitleSetComposite[]) get(view, "titleSetComposits"))[0];
		// the thumbnail of VTS_01_1.VOB
		assertNotNull(((Label) ((java.util.List<?>) get(title, "labels")).get(0)).getImage());
		File avi = new File(dir, "title1.avi");
		view.exec(title.getEncodingFile(), avi);
		// The converted file must have mpeg4 video and mp3 audio.
		assertEquals("mpeg4\nmp3", probe(avi, "stream=codec_name"));
	}

	@Test
	void mergeVobs() throws Exception {
		VOBCopyMergeView view = new VOBCopyMergeView();
		init(view);
		view.createPartControl(new Composite(shell, 0));
		// The anonymous subclass calls open in its initializer, so the chain of calls stays a
		// single expression.
		File[] vobs = new DVDData() {{ open(dvd); }}.getTitleSets()[0].getFiles();
		// Merging the same VOB twice makes the expected output exactly two copies of it, which the
		// length and second-half checks confirm.
		File[] twice = { vobs[0], vobs[0] };
		File out = new File(dir, "merged.vob");
		new VOBCopyMergeView.MergeFiles(view, twice, out).run();
		byte[] one = Files.readAllBytes(vobs[0].toPath());
		byte[] merged = Files.readAllBytes(out.toPath());
		assertEquals(2 * one.length, merged.length);
		assertArrayEquals(one, java.util.Arrays.copyOfRange(merged, one.length, merged.length));
	}
}
