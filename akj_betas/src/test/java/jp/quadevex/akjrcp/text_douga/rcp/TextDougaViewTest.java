/*
 * Runs TextDougaView end to end. setUp fills just enough of the Eclipse workbench by reflection
 * for the view to get a display and its icons. It then makes media files with ffmpeg in a temp
 * folder and loads a script into the view. Each test sets the export mode, type and output folder;
 * exec runs the job and pumps SWT events until it stops, and ffprobe then checks duration, width
 * and streams. The view, shell, store and folder are static and shared, so tests act on the same
 * view in turn, and slideShowFromSubtitle replaces its text.
 */
package jp.quadevex.akjrcp.text_douga.rcp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import jp.quadevex.akjrcp.TestUtils;
import jp.quadevex.akjrcp.commons.ui.EditableFileList;
import jp.quadevex.akjrcp.commons.ui.FileDirChoicer;
import jp.quadevex.akjrcp.text_douga.views.syncsubimages.SyncSubImageView;
import jp.quadevex.akjrcp.ui.RCPFileApplication;
import jp.quadevex.akjrcp.util.SimpleProcessPrinter;

import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.internal.SharedImages;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.io.TempDir;

/**
 * The view's own run (exec button path) on Xvfb, with a stand-in workbench that only gives the display.
 */
public class TextDougaViewTest {
	/**
	 * Fixed path for ffmpeg; probeText runs ffprobe by name from the PATH.
	 */
	static final String FFMPEG = "/usr/bin/ffmpeg";
	/**
	 * Static, so one folder serves the whole class, and setUp points user.dir at it.
	 */
	@TempDir
	static File dir;
	static Display display;
	static Shell shell;
	/**
	 * Handed to the plugin in setUp; scriptToFiles changes the video codec preference through it.
	 */
	static PreferenceStore store = new PreferenceStore();
	static TextDougaView view;

	@BeforeAll
	static void setUp() throws Exception {
		TestUtils.setPlugin(store, new SimpleProcessPrinter());
		new PreferenceInitializer().initializeDefaultPreferences();
		display = Display.getDefault();
		// PlatformUI.getWorkbench().getDisplay() is all the view and ExecutingControler ask for
		Field uf = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		uf.setAccessible(true);
		sun.misc.Unsafe unsafe = (sun.misc.Unsafe) uf.get(null);
		// allocateInstance makes a Workbench without running its constructor, so only the fields
		// set below hold values.
		Workbench wb = (Workbench) unsafe.allocateInstance(Workbench.class);
		set(wb, Workbench.class, "display", display);
		set(wb, Workbench.class, "runEventLoop", true);
		set(null, Workbench.class, "instance", wb);
		// icons looked up through the workbench's shared images, read from the bundle folder
		final File bundle = new File(System.getProperty("user.dir")).getName().equals("akj_betas")
				? new File(System.getProperty("user.dir")) : new File("akj_betas");
		// Also built without a constructor; its shared images resolve each icon path inside the
		// bundle folder worked out above.
		WorkbenchPlugin plugin = (WorkbenchPlugin) unsafe.allocateInstance(WorkbenchPlugin.class);
		set(plugin, WorkbenchPlugin.class, "sharedImages", new SharedImages() {
			public ImageDescriptor getImageDescriptor(String path) {
				return ImageDescriptor.createFromFile(null, new File(bundle, path).getAbsolutePath());
			}
		});
		set(null, WorkbenchPlugin.class, "inst", plugin);

		// Must come after the bundle lookup, which reads the original user.dir.
		System.setProperty("user.dir", dir.getAbsolutePath());
		String text = script();
		shell = new Shell(display);
		view = new TextDougaView();
		// The view is built on a plain shell with no site set.
		view.createPartControl(shell);
		// With baseName "out", results appear as out.avi, out.wav and an out folder, the names
		// scriptToFiles checks.
		view.setText(text);
		((Text) get(view, "baseName")).setText("out");
	}

	@AfterAll
	static void tearDown() {
		shell.dispose();
	}

	static void run(String... cmd) throws Exception {
		// Output is discarded so a full pipe cannot stall waitFor; a non-zero exit fails with the
		// command line as the message.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals(0, p.waitFor(), String.join(" ", cmd));
	}

	/** colour background, two text lines, an image, a wav and a clip with sound */
	static String script() throws Exception {
		// A one-frame 40x30 picture, a 1 s tone, and a 1 s 160x120 clip at 10 fps with MJPEG video
		// and PCM sound.
		run(FFMPEG, "-y", "-f", "lavfi", "-i", "color=red:s=40x30", "-frames:v", "1", new File(dir, "pic.png").getAbsolutePath());
		run(FFMPEG, "-y", "-f", "lavfi", "-i", "sine=f=440:d=1", new File(dir, "tone.wav").getAbsolutePath());
		run(FFMPEG, "-y", "-f", "lavfi", "-i", "testsrc=d=1:s=160x120:r=10", "-f", "lavfi", "-i", "sine=d=1",
				"-shortest", "-vcodec", "mjpeg", "-acodec", "pcm_s16le", new File(dir, "clip.avi").getAbsolutePath());
		// Export is 320x240 at 10 fps; scriptToFiles expects 3 s of video and 4 s of sound from
		// this script.
		return "#export_size=320x240,export_fps=10\n"
				+ "#video=000080,duration=2,audio=silence\n"
				+ "#start=0,duration=1,font_size=24,text_line_color=ffff00\n"
				+ "Hello\n"
				+ "#start=1,duration=1\n"
				+ "World\n"
				+ "#start=1,duration=1,x=10,y=10,fadein=0,fadeout=0\n"
				+ "pic.png\n"
				+ "tone.wav\n"
				+ "clip.avi\n";
	}

	/**
	 * With o null it writes a static field; c must be the declaring class, since getDeclaredField
	 * does not search superclasses.
	 */
	static void set(Object o, Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	static Object get(Object o, String name) throws Exception {
		// Looks only in the runtime class, so inherited fields need the three-argument form.
		return get(o, o.getClass(), name);
	}

	static Object get(Object o, Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** runs the job as the exec button does and waits for it, pumping the UI thread */
	static String exec() throws Exception {
		TextDougaView.TextDougaExecute execute = (TextDougaView.TextDougaExecute) get(view, "textDougaExecute");
		assertTrue(execute.canExecute());
		execute.execute();
		// Two-minute limit; on timeout the loop ends and the assertFalse below fails the test.
		long end = System.currentTimeMillis() + 120000;
		while (execute.isExecuting() && System.currentTimeMillis() < end) {
			// Runs the UI events the job posts, and sleeps only when none are pending.
			if (!display.readAndDispatch()) {
				Thread.sleep(20);
			}
		}
		assertFalse(execute.isExecuting(), "job finished");
		return ((Text) get(view, "logText")).getText();
	}

	static double probe(File f, String entry) throws Exception {
		assertTrue(f.exists(), f + " missing");
		// Only the first line is parsed; a stream entry prints one line per stream.
		return Double.parseDouble(probeText(f, entry).split("\n")[0]);
	}

	static String probeText(File f, String entry) throws Exception {
		Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entry, "-of", "default=nw=1:nk=1", f.getAbsolutePath()).start();
		// Reads all output before waitFor so the process cannot block on a full pipe.
		String out = new String(p.getInputStream().readAllBytes()).trim();
		p.waitFor();
		return out;
	}

	/** mode 0 mux, 1 video only, 2 audio only; type 0 AVI, 1 video+audio, 2 images+audio */
	@ParameterizedTest
	@CsvSource({ "0,0,copy", "0,1,mjpeg", "0,2,copy", "1,0,xvid", "2,0,copy" })
	void scriptToFiles(int mode, int type, String codec) throws Exception {
		// One folder per case; for example, mode 0 with type 1 writes to run01.
		File out = new File(dir, "run" + mode + type);
		out.mkdirs();
		view.setExportMode(mode);
		view.setExportType(type);
		store.setValue("textdouga.avisetting.video", codec);
		((jp.quadevex.akjrcp.ui.FileDirChoicer) get(view, "outputFileChooser")).setFilePath(out.getAbsolutePath());
		String log = exec();
		assertTrue(log.contains("time:"), log);

		File avi = new File(out, "out.avi");
		File wav = new File(out, "out.wav");
		File images = new File(out, "out");
		// An AVI is expected unless the mode is audio only or the type writes images.
		if (mode != 2 && type != 2) {
			// colour 2 s + clip 1 s
			assertEquals(3.0, probe(avi, "format=duration"), 0.3);
			assertEquals(320, probe(avi, "stream=width"));
			String streams = probeText(avi, "stream=codec_type");
			// Sound goes inside the AVI only for mux mode with type 0; type 1 puts it in the wav.
			assertEquals(mode == 0 && type == 0, streams.contains("audio"), streams);
			if (codec.equals("xvid")) {
				assertEquals("mpeg4,XVID", probeText(avi, "stream=codec_name,codec_tag_string").replace("\n", ","));
			}
		} else {
			assertFalse(avi.exists());
		}
		if (type == 2 && mode != 2) {
			// 3 s at 10 fps gives 3 × 10 = 30 image files.
			assertEquals(30, images.list().length);
		}
		// For the five cases: (0,0) and (1,0) give no wav; (0,1), (0,2) and (2,0) give one.
		if (mode != 1 && (type != 0 || mode == 2)) {
			// silence 2 s + wav 1 s + clip sound 1 s
			assertEquals(4.0, probe(wav, "format=duration"), 0.2);
		} else {
			assertFalse(wav.exists());
		}
	}

	@Test
	void saveThatCannotWriteFails() throws Exception {
		TextDougaView.TextDougaApplication app = (TextDougaView.TextDougaApplication) get(view, "textDougaApplication");
		// a folder by that name; the script's own folder stays dir
		File folder = new File(dir, "a.txtd");
		folder.mkdir();
		set(app, RCPFileApplication.class, "file", folder);
		// The current file is a folder, so writing there must end in IOException.
		assertThrows(IOException.class, app::execSave);
	}

	/** an .srt and images in the slide-show view give a script the view runs */
	@Test
	void slideShowFromSubtitle() throws Exception {
		File srt = new File(dir, "a.srt");
		java.nio.file.Files.writeString(srt.toPath(), "1\n00:00:01,000 --> 00:00:02,000\nOne\n\n2\n00:00:03,000 --> 00:00:04,000\nTwo\n");
		final Shell s2 = new Shell(display);
		// Answers getShell with s2 and null for every other call, which is all the view asks of
		// its site here.
		final IViewSite site = (IViewSite) Proxy.newProxyInstance(IViewSite.class.getClassLoader(), new Class[] { IViewSite.class },
				(p, m, a) -> m.getName().equals("getShell") ? s2 : null);
		// The instance initializer sets the site before createPartControl runs.
		SyncSubImageView sync = new SyncSubImageView() {
			{ setSite(site); }
		};
		sync.createPartControl(s2);
		((FileDirChoicer) get(sync, SyncSubImageView.class, "inputSubtitle")).setFilePath(srt.getAbsolutePath());
		((EditableFileList) get(sync, SyncSubImageView.class, "beforeFiles")).addFilePath(new File(dir, "pic.png").getAbsolutePath());
		Composite rows = (Composite) get(sync, SyncSubImageView.class, "composite");
		// One row per subtitle cue; the file has two.
		assertEquals(2, rows.getChildren().length);
		((SyncSubImageView.SubtitleData) rows.getChildren()[1]).getInsideFiles().addFilePath(new File(dir, "pic.png").getAbsolutePath());
		String text = "#export_size=" + sync.getSize() + "\n#export_fps=" + sync.getFps() + "\n" + sync.toTextDougaText();
		s2.dispose();
		// before: 0 to the start of cue 2; inside: cue 2, stretched by nothing further
		assertTrue(text.contains("#start=0.0,duration=3.0\n" + new File(dir, "pic.png").getAbsolutePath()), text);
		// Cue 2 runs from 00:00:03 to 00:00:04, which gives start 3.0 and duration 1.0.
		assertTrue(text.contains("#start=3.0,duration=1.0\n"), text);

		File out = new File(dir, "slides");
		out.mkdirs();
		view.setText(text);
		view.setExportMode(0);
		view.setExportType(0);
		((jp.quadevex.akjrcp.ui.FileDirChoicer) get(view, "outputFileChooser")).setFilePath(out.getAbsolutePath());
		exec();
		// items only: black background to the last item end, no audio
		assertEquals(4.0, probe(new File(out, "out.avi"), "format=duration"), 0.3);
		assertEquals(320, probe(new File(out, "out.avi"), "stream=width"));
	}
}
