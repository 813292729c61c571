/*
 * Shared static setup for the video tool tests. setUp installs a preference store and process
 * printer through TestUtils, sets the mplex and spumux paths, and plants a Workbench singleton
 * holding the default display. init gives a view a proxy site, pump drives the SWT event loop
 * while background jobs run, run and probe call ffmpeg and ffprobe, and set and get reach private
 * fields by reflection.
 */
package jp.quadevex.akjrcp.videotools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import jp.quadevex.akjrcp.TestUtils;
import jp.quadevex.akjrcp.util.SimpleProcessPrinter;

import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.part.ViewPart;

/**
 * Stand-in workbench for the video tool views on Xvfb: a display, the plug-in's stores and
 * printer, a view site giving the shell; clips made with ffmpeg.
 */
public class VideoToolsJobs {
	public static final String FFMPEG = "/usr/bin/ffmpeg";
	public static PreferenceStore store = new PreferenceStore();
	public static SimpleProcessPrinter printer = new SimpleProcessPrinter();
	public static Display display;
	public static Shell shell;

	public static void setUp() throws Exception {
		TestUtils.setPlugin(store, printer);
		store.setValue(VideoToolsSettingPage.PATH_MPLEX, "/usr/bin/mplex");
		store.setValue(VideoToolsSettingPage.PATH_SPUMUX, "/usr/bin/spumux");
		display = Display.getDefault();
		Field uf = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		uf.setAccessible(true);
		// allocateInstance builds the Workbench without running its constructor; only display and
		// the static instance are filled in.
		Workbench wb = (Workbench) ((sun.misc.Unsafe) uf.get(null)).allocateInstance(Workbench.class);
		set(wb, Workbench.class, "display", display);
		set(null, Workbench.class, "instance", wb);
		// setUp runs in the BeforeAll of each test class, so the shell is created once and reused
		// afterwards.
		if (shell == null) {
			shell = new Shell(display);
		}
	}

	/** a site whose only answers are the shell and a page that ignores listeners */
	public static void init(ViewPart view) throws Exception {
		final Object page = Proxy.newProxyInstance(VideoToolsJobs.class.getClassLoader(),
				new Class[] { IWorkbenchPage.class }, (p, m, a) -> null);
		view.init((IViewSite) Proxy.newProxyInstance(VideoToolsJobs.class.getClassLoader(),
				new Class[] { IViewSite.class }, (p, m, a) -> m.getName().equals("getShell") ? shell
						: m.getName().equals("getPage") ? page : null));
	}

	/** runs the UI thread until done says so; the status line (no window here) fails quietly */
	public static void pump(java.util.function.BooleanSupplier done, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// Stops on the condition or after the timeout; callers assert the condition again
		// afterwards.
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			try {
				// readAndDispatch returns false when no event is waiting; the sleep keeps the loop
				// from spinning.
				if (!display.readAndDispatch()) {
					Thread.sleep(20);
				}
			} catch (RuntimeException e) {
				// status bar runnables
			}
		}
	}

	public static void run(String... cmd) throws Exception {
		// Output is discarded, so a chatty tool cannot stall on a full pipe; the assertion message
		// is the command line.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals(0, p.waitFor(), String.join(" ", cmd));
	}

	public static String probe(File f, String entry) throws Exception {
		assertTrue(f.exists(), f + " missing");
		// nw=1:nk=1 prints bare values, one per line, with no section or key names.
		Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entry, "-of", "default=nw=1:nk=1", f.getAbsolutePath()).start();
		String out = new String(p.getInputStream().readAllBytes()).trim();
		p.waitFor();
		return out;
	}

	public static void set(Object o, Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	public static Object get(Object o, String name) throws Exception {
		// Looks the field up on the runtime class only; a field declared in a superclass needs the
		// three-argument form.
		return get(o, o.getClass(), name);
	}

	public static Object get(Object o, Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
