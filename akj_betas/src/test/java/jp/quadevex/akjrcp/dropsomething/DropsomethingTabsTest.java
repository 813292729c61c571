/*
 * Drives the drop tabs' conversions with real ffmpeg runs on short generated clips. All tests
 * share one in-memory preference store, one process printer, the display and a shell. setUp
 * installs the store and printer through TestUtils, then loads the plugin's default preferences.
 * Tabs therefore read defaults unless a test writes a key, and such writes stay in the static
 * store for later tests. Each tab is built by its builder into a fresh CTabFolder with a proxy
 * view site. The MP3 conversion is run through the executer directly, the expand bar test checks
 * widget sizes after deferred layout is released, and the FLV test feeds drops and pumps the
 * display until each batch ends.
 */
package jp.quadevex.akjrcp.dropsomething;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.quadevex.akjrcp.TestUtils;
import jp.quadevex.akjrcp.akj_betas.BetasPreferenceInitializer;
import jp.quadevex.akjrcp.audio.MP3AudioSettingComposite;
import jp.quadevex.akjrcp.ffmpeg.FFMpegExecuter;
import jp.quadevex.akjrcp.ffmpeg.FFMpegFLVParser;
import jp.quadevex.akjrcp.ffmpeg.MP3FFMpegPreference;
import jp.quadevex.akjrcp.ffmpeg.FLVInfomation;
import jp.quadevex.akjrcp.util.SimpleProcessPrinter;

import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.part.ViewPart;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The drop tabs against Debian's /usr/bin/ffmpeg, with in-memory preference stores.
 */
public class DropsomethingTabsTest {
	/**
	 * Absolute path; every conversion and probe here assumes ffmpeg is installed at this location.
	 */
	static final String FFMPEG = "/usr/bin/ffmpeg";
	/**
	 * A static temp folder is created once before setUp and shared by every test in the class, so
	 * clips and outputs from different tests sit side by side.
	 */
	@TempDir
	static File dir;
	static Display display;
	static Shell shell;
	/**
	 * Shared by every tab built here; a value set in one test is still set in the tests after it.
	 */
	static PreferenceStore store = new PreferenceStore();
	static SimpleProcessPrinter printer = new SimpleProcessPrinter();

	@BeforeAll
	static void setUp() throws Exception {
		// Runs before the default initialiser and before any tab is built.
		TestUtils.setPlugin(store, printer);
		new BetasPreferenceInitializer().initializeDefaultPreferences();
		display = Display.getDefault();
		shell = new Shell(display);
	}

	@AfterAll
	static void tearDown() {
		shell.dispose();
	}

	/**
	 * Generates 1 s of a 320x240, 25 fps test pattern with a 440 Hz tone at 44100 Hz, as MPEG-4
	 * and AAC; -y overwrites an earlier clip of the same name, and the parent folder is made first
	 * so names such as "mpeg/a.mp4" work.
	 */
	static File clip(String name) throws Exception {
		File clip = new File(dir, name);
		clip.getParentFile().mkdirs();
		Process p = new ProcessBuilder(FFMPEG, "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=1",
				"-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100:duration=1", "-c:v", "mpeg4", "-c:a", "aac",
				"-shortest", clip.getAbsolutePath()).inheritIO().start();
		assertEquals(0, p.waitFor());
		return clip;
	}

	/**
	 * Builds into a new folder on each call, so a tab made after a store change sees the new
	 * settings; the first item's control is the tab body, returned as Object for the caller to
	 * cast.
	 */
	static Object tab(IDropSomething builder) {
		CTabFolder folder = new CTabFolder(shell, 0);
		builder.createTab(view(), folder);
		CTabItem item = folder.getItem(0);
		assertNotNull(item.getControl(), "tab body is built");
		return item.getControl();
	}

	/** a view part whose site gives the test shell */
	static ViewPart view() {
		// The dynamic proxy answers getShell with the test shell and every other site method with
		// null.
		final IViewSite site = (IViewSite) Proxy.newProxyInstance(IViewSite.class.getClassLoader(), new Class[] { IViewSite.class },
				(p, m, a) -> m.getName().equals("getShell") ? shell : null);
		// The instance initialiser sets the proxy site during construction, before the view is
		// handed to createTab.
		return new ViewPart() {
			{ setSite(site); }
			public void createPartControl(org.eclipse.swt.widgets.Composite parent) {}
			public void setFocus() {}
		};
	}

	/**
	 * Fails with the file name if the output is missing or empty, before ffmpeg is asked to parse
	 * it.
	 */
	static FLVInfomation probe(File f) {
		assertTrue(f.length() > 0, f + " missing");
		return new FFMpegFLVParser(FFMPEG).parseFile(f);
	}

	@Test
	void mpegTabConvertsByTypeSetting() throws Exception {
		File in = clip("mpeg/a.mp4");
		// With the default settings the tab writes a.mpg beside the input as MPEG-2 video, 720
		// wide, with AC-3 audio.
		DropsomethingTab tab = (DropsomethingTab) tab(new MPEGConvertTabBuilder());
		assertTrue(tab.isCanConvert());
		tab.beforeConvert();
		tab.inconvert(in);
		FLVInfomation info = probe(new File(in.getParentFile(), "a.mpg"));
		assertEquals("mpeg2video", info.getVideoCodec());
		assertEquals(720, info.getVideoWidth());
		assertEquals("ac3", info.getAudioCodec());

		// MPEG-1 352x240 with mp2, written to the export folder
		File export = new File(dir, "mpegout");
		export.mkdirs();
		// The type setting holds the localised label text, so the value is looked up through
		// Messages rather than written as a literal.
		store.setValue("mpegconvert.type_select", jp.quadevex.akjrcp.akj_betas.Messages.getString("dvd_352x240_mpeg1_mp2"));
		// Turning samefolder off is what makes the directory key below take effect.
		store.setValue("mpegconvert.directoryinfo.samefolder", false);
		store.setValue("mpegconvert.directoryinfo.directory", export.getAbsolutePath());
		// A new tab is built so that it reads the changed settings.
		tab = (DropsomethingTab) tab(new MPEGConvertTabBuilder());
		tab.beforeConvert();
		tab.inconvert(in);
		info = probe(new File(export, "a.mpg"));
		assertEquals("mpeg1video", info.getVideoCodec());
		assertEquals(352, info.getVideoWidth());
		assertEquals("mp2", info.getAudioCodec());
	}

	/** what MP3ConvertTab.beforeConvert/inconvert run (the tab's CLabel icon needs the OSGi bundle) */
	static File mp3(File in, boolean force, int bitrate, int rate, int channel) {
		// Sets up the executer the same way the tab does: same folder, backups on, default bitrate
		// 128 and copying allowed, with rate, channels and bitrate taken from the arguments.
		FFMpegExecuter ex = new FFMpegExecuter();
		MP3FFMpegPreference pref = new MP3FFMpegPreference();
		ex.setFfmpegPreference(pref);
		ex.setUseAvisynth(true);
		pref.setFfmpegPath(FFMPEG);
		pref.setExtension("mp3");
		ex.setSameDirectory(true);
		ex.setBackup(true);
		pref.setForceConvert(force);
		pref.setUseCopy(true);
		pref.setDefaultBitrate(128);
		pref.setConvertBitrate(bitrate);
		pref.setConvertFramerate(rate);
		pref.setConvertChannel(channel);
		ex.execute(new File[] { in });
		// The output name is the input's name with its last extension replaced, for example b.mp4
		// becomes b.mp3.
		return new File(in.getParentFile(), in.getName().replaceAll("\\.[^.]*$", ".mp3"));
	}

	@Test
	void mp3TabSettingsDecideTheEncoding() throws Exception {
		File in = clip("mp3/b.mp4");
		// Without force the source's 44100 Hz mono tone is kept even though 2 channels are asked
		// for, and the video stream is dropped.
		FLVInfomation info = probe(mp3(in, false, 128, 44100, 2));
		assertEquals("mp3", info.getAudioCodec());
		assertFalse(info.isHaveVideo());
		assertEquals(44100, info.getAudioRate());
		assertEquals(1, info.getAudioChannel());

		// forced: the tab's rate/channel/bitrate; bitrate snapped to the MP3 table
		info = probe(mp3(in, true, 130, 22050, 2));
		assertEquals(22050, info.getAudioRate());
		assertEquals(2, info.getAudioChannel());
		assertEquals(128, info.getAudioBitrate());
		// The second run finds b.mp3 already there and, with backups on, the earlier file becomes
		// b.backup(0001).mp3.
		assertTrue(new File(dir, "mp3/b.backup(0001).mp3").exists());
	}

	/** the settings sit in a collapsed ExpandItem built while the workbench defers layout */
	@Test
	void mp3TabConvertSettingsShowWhenExpanded() throws Exception {
		Shell s = new Shell(display);
		s.setLayout(new FillLayout());
		// Deferred layout imitates the workbench while the expand bar and its contents are
		// created.
		s.setLayoutDeferred(true);
		ExpandBar bar = new ExpandBar(s, SWT.V_SCROLL);
		Composite base = new Composite(bar, SWT.NONE);
		base.setLayout(new GridLayout());
		Composite row = new Composite(base, SWT.NONE);
		row.setLayout(new RowLayout());
		MP3AudioSettingComposite setting = new MP3AudioSettingComposite(row, SWT.NONE, false, "mp3converttab");
		ExpandItem item = new ExpandItem(bar, SWT.NONE);
		// The item height is computed from the still unlaid content before the item gets its
		// control.
		item.setHeight(base.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
		item.setControl(base);
		s.setSize(600, 300);
		s.open();
		// Deferral is released before the item is expanded, matching the order the workbench uses.
		s.setLayoutDeferred(false);
		item.setExpanded(true);
		// Pumps pending events about 20 times with 20 ms pauses, roughly 400 ms, so queued layout
		// and resize work is processed before sizes are read.
		for (int i = 0; i < 20; i++) {
			while (display.readAndDispatch());
			Thread.sleep(20);
		}
		// Every child of the settings composite must end up with a non-zero width.
		for (Control c : setting.getChildren()) {
			assertTrue(c.getSize().x > 0, c + " laid out");
		}
		s.dispose();
	}

	static void drop(FLVConvertTab tab, File in, File last) throws Exception {
		// The expected last output is deleted first, so a file left by an earlier drop cannot end
		// the wait early.
		last.delete();
		tab.addDragAndDropFile(in.getAbsolutePath());
		long end = System.currentTimeMillis() + 60000;
		// The private stack layout and controller are read by reflection; the wait ends when the
		// file exists and the controller is the top control again, or after 60 s.
		java.lang.reflect.Field stack = FLVConvertTab.class.getDeclaredField("stack");
		java.lang.reflect.Field controler = FLVConvertTab.class.getDeclaredField("controler");
		stack.setAccessible(true);
		controler.setAccessible(true);
		// until the settings panel is back (the batch has ended)
		while ((!last.exists() || ((org.eclipse.swt.custom.StackLayout) stack.get(tab)).topControl != controler.get(tab))
				&& System.currentTimeMillis() < end) {
			// Sleeps only when no event was pending, so queued work is drained without delay.
			if (!display.readAndDispatch()) Thread.sleep(20);
		}
	}

	static void select(FLVConvertTab tab, String field, boolean on) throws Exception {
		// Sets a private button's selection directly; SWT's setSelection does not send Selection
		// events.
		java.lang.reflect.Field f = FLVConvertTab.class.getDeclaredField(field);
		f.setAccessible(true);
		((org.eclipse.swt.widgets.Button) f.get(tab)).setSelection(on);
	}

	@Test
	void flvTabWritesFlvOrSwfWithHtmlOnDrop() throws Exception {
		File in = clip("flv/c.mp4");
		// With default settings a drop writes c.flv and a c.html page beside the input.
		FLVConvertTab tab = (FLVConvertTab) tab(new FLVConvertTabBuilder());
		File flv = new File(in.getParentFile(), "c.flv");
		File html = new File(in.getParentFile(), "c.html");
		drop(tab, in, html);
		FLVInfomation info = probe(flv);
		assertEquals("flv1", info.getVideoCodec());
		assertEquals(320, info.getVideoWidth());
		assertEquals(44100, info.getAudioRate());
		String page = new String(Files.readAllBytes(html.toPath()), StandardCharsets.ISO_8859_1);
		// The page must refer to the FLV by its bare file name.
		assertTrue(page.contains("videoFile=c.flv"), page);

		// dropped again: a free name is taken, the first output stays
		drop(tab, in, new File(in.getParentFile(), "c(1).html"));
		// The second run wrote c(1).flv, and the first c.flv must still be there.
		probe(new File(in.getParentFile(), "c(1).flv"));
		assertTrue(flv.exists());

		// a cancel does not stop the batches after it
		java.lang.reflect.Field plist = FLVConvertTab.class.getDeclaredField("plist");
		// Fires the cancel button's Selection listeners with an empty event, as a click would; the
		// drop after it must still produce output.
		plist.setAccessible(true);
		((ProgressAndList) plist.get(tab)).getCancelButton().notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
		// Switches from FLV to SWF output with an HTML page; drop deletes c.html first, so the
		// name is free again for the SWF's page.
		select(tab, "exportFLV", false);
		select(tab, "exportSWF", true);
		select(tab, "swfHtml", true);
		drop(tab, in, html);
		info = probe(new File(in.getParentFile(), "c.swf"));
		assertEquals("flv1", info.getVideoCodec());
		page = new String(Files.readAllBytes(html.toPath()), StandardCharsets.ISO_8859_1);
		// The SWF page embeds c.swf at the clip's own 320x240 size.
		assertTrue(page.contains("data=\"c.swf\" width=\"320\" height=\"240\""), page);
	}
}
