/*
 * Loads a local page, whose 1200-pixel red-to-blue gradient is taller than the 800x600 shell, into
 * the viewer. It then waits until the capture button turns on, fires that button and checks the
 * PNG it writes. The view gets a proxy site, and its private export path and capture button are
 * reached by reflection. The PNG must be 640 by 1200, with red near the top and blue near the
 * bottom.
 */
package jp.quadevex.akjrcp.image.url2image;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import jp.quadevex.akjrcp.commons.ui.FileDirChoicer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewSite;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Captures a local page (WebKitGTK on Xvfb) into one PNG taller than the view.
 */
public class URLToImageViewerTest {
	@TempDir
	File dir;

	/**
	 * Reads a declared field of URLToImageViewer by name with access checks bypassed; a misspelt
	 * name throws NoSuchFieldException and fails the test.
	 */
	static Object field(Object o, String name) throws Exception {
		Field f = URLToImageViewer.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	void capturesLocalPageToPng() throws Exception {
		File page = new File(dir, "page.html");
		Files.write(page.toPath(), ("<html><body style='margin:0'><div style='height:1200px;"
				+ "background:linear-gradient(#ff0000,#0000ff)'>capture</div></body></html>").getBytes());
		File png = new File(dir, "capture.png");
		Display display = Display.getDefault();
		final Shell shell = new Shell(display);
		shell.setLayout(new FillLayout());
		shell.setSize(800, 600);
		// The proxy answers getShell with the test shell and returns null for every other site
		// method.
		final IViewSite site = (IViewSite) Proxy.newProxyInstance(IViewSite.class.getClassLoader(), new Class[] { IViewSite.class },
				(p, m, a) -> m.getName().equals("getShell") ? shell : null);
		URLToImageViewer view = new URLToImageViewer() {{ setSite(site); }};
		view.createPartControl(shell);
		shell.open();
		((FileDirChoicer) field(view, "exportPath")).setFilePath(png.getAbsolutePath());
		view.openURL(page.toURI().toString());
		Button capture = (Button) field(view, "captureButton");
		// Pumps SWT events until the button enables or 20 seconds pass, sleeping 10 ms whenever no
		// event is waiting. Running out of time does not fail the test here; the PNG read or its
		// assertions fail instead.
		long end = System.currentTimeMillis() + 20000;
		while (!capture.getEnabled() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) Thread.sleep(10);
		}
		// Up to 50 more dispatch rounds let work queued after the button enabled finish before the
		// capture starts.
		for (int i = 0; i < 50; i++) if (!display.readAndDispatch()) Thread.sleep(10);
		capture.notifyListeners(SWT.Selection, new Event());

		// Reading the file right after notifyListeners relies on the capture listener having
		// written it before it returns.
		BufferedImage image = ImageIO.read(png);
		assertEquals(640, image.getWidth());
		assertEquals(1200, image.getHeight());
		// x 300 at y 30 and at y 1170 samples 30 pixels inside the top and the bottom of the
		// 1200-pixel gradient.
		int top = image.getRGB(300, 30), bottom = image.getRGB(300, 1170);
		assertTrue((top >> 16 & 0xff) > 200 && (top & 0xff) < 60, Integer.toHexString(top));
		assertTrue((bottom & 0xff) > 200 && (bottom >> 16 & 0xff) < 60, Integer.toHexString(bottom));
		shell.dispose();
	}
}
