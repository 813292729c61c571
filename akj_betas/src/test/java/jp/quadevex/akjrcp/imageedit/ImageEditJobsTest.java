/*
 * Runs the image list, image edit and clipboard save views on one test shell, with user.home
 * pointed at a temporary folder so that every file the views save lands where the tests can check
 * it. A proxy site returns the shell for getShell, a proxy page that answers null to everything
 * for getPage, and null otherwise. The first test opens a folder of two pictures, picks one
 * thumbnail, marks an oval with a double click and presses both save buttons. The second puts a
 * picture on the system clipboard while monitoring is on and checks that it is saved exactly once.
 */
package jp.quadevex.akjrcp.imageedit;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;

import javax.imageio.ImageIO;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The image edit perspective's views on a test shell; the home folder is a temp dir.
 */
public class ImageEditJobsTest {
	@TempDir
	static File home;
	static Display display;
	static Shell shell;
	static IViewSite site;

	@BeforeAll
	static void setUp() {
		// Set before any view is built, because the saved files are looked up under this home.
		System.setProperty("user.home", home.getAbsolutePath());
		display = Display.getDefault();
		shell = new Shell(display);
		final IWorkbenchPage page = (IWorkbenchPage) Proxy.newProxyInstance(IWorkbenchPage.class.getClassLoader(),
				new Class[] { IWorkbenchPage.class }, (p, m, a) -> null);
		site = (IViewSite) Proxy.newProxyInstance(IViewSite.class.getClassLoader(), new Class[] { IViewSite.class },
				(p, m, a) -> m.getName().equals("getShell") ? shell : m.getName().equals("getPage") ? page : null);
	}

	/**
	 * Depth-first search of the control tree for the first Button whose text equals the given
	 * text; returns null when none matches.
	 */
	static Button button(Control c, String text) {
		if (c instanceof Button && text.equals(((Button) c).getText())) return (Button) c;
		if (c instanceof Composite) {
			for (Control child : ((Composite) c).getChildren()) {
				Button b = button(child, text);
				if (b != null) return b;
			}
		}
		return null;
	}

	static void press(Composite root, String text) {
		Button b = button(root, text);
		// Selection is set before the event so that toggle buttons report the pressed state to
		// their listeners. A label that is not found fails here with a NullPointerException.
		b.setSelection(true);
		b.notifyListeners(SWT.Selection, new Event());
	}

	@Test
	void browseFolderMarkAndSaveClips() throws Exception {
		File folder = new File(home, "shots");
		folder.mkdirs();
		// A 200x150 white picture with a blue 100x100 square in its top-left corner, written once
		// as PNG and once as JPEG.
		BufferedImage img = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(java.awt.Color.WHITE);
		g.fillRect(0, 0, 200, 150);
		g.setColor(new java.awt.Color(0, 0, 255));
		g.fillRect(0, 0, 100, 100);
		ImageIO.write(img, "png", new File(folder, "a.png"));
		ImageIO.write(img, "jpg", new File(folder, "b.jpg"));

		Composite left = new Composite(shell, 0), right = new Composite(shell, 0);
		final ImageListView list = new ImageListView() {{ setSite(site); }};
		final ImageEditView edit = new ImageEditView() {{ setSite(site); }};
		list.createPartControl(left);
		edit.createPartControl(right);
		// the workbench selection service, as the perspective wires it
		list.addSelectionChangedListener(e -> edit.selectionChanged(list, e.getSelection()));
		list.doOpen(folder.getAbsolutePath());

		// two thumbnails; pressing the first opens a.png
		ImageListView.ImageButton thumb = null;
		// The thumbnails sit in the content of the fourth child of the list view's composite, a
		// ScrolledComposite, so this index follows the order in which the list view builds its
		// controls. Each thumbnail carries its file name as its tooltip.
		for (Control c : ((Composite) ((org.eclipse.swt.custom.ScrolledComposite) left.getChildren()[3]).getContent()).getChildren()) {
			if ("a.png".equals(c.getToolTipText())) thumb = (ImageListView.ImageButton) c;
		}
		assertNotNull(thumb);
		// The mouse-down opens a.png, and the listener wired above passes the resulting selection
		// to the edit view.
		thumb.notifyListeners(SWT.MouseDown, new Event());

		// a red oval at 150,120 (double click in oval mode), then both saves
		Control canvas = ((org.eclipse.swt.custom.ScrolledComposite) right.getChildren()[1]).getContent();
		Event dbl = new Event();
		dbl.x = 150;
		dbl.y = 120;
		dbl.button = 1;
		// The synthetic event carries the canvas coordinates and the left button directly; no real
		// mouse is involved.
		canvas.notifyListeners(SWT.MouseDoubleClick, dbl);
		press(right, "Selected Save");
		press(right, "All Save");

		File pictures = new File(home, "My Documents/My Pictures");
		// Saved files are named after the opened folder plus a four-digit counter: the selected
		// save writes 0001 and the full save writes 0002.
		BufferedImage clip = ImageIO.read(new File(pictures, "shots_0001.png"));
		assertEquals(100, clip.getWidth());
		// A width of 100 matches the blue square, and its centre pixel at 50,50 must still be pure
		// blue.
		assertEquals(0x0000ff, clip.getRGB(50, 50) & 0xffffff, "blue stays blue");
		BufferedImage all = ImageIO.read(new File(pictures, "shots_0002.png"));
		assertEquals(200, all.getWidth());
		assertEquals(0xffffff, all.getRGB(190, 10) & 0xffffff);
		// 150,106 lies 14 pixels above the double-click point and must show the drawn red.
		int oval = all.getRGB(150, 106);
		assertEquals(0xff0000, oval & 0xffffff, Integer.toHexString(oval));
	}

	@Test
	void clipboardImagesAreSavedOncePerPicture() throws Exception {
		Composite root = new Composite(shell, 0);
		ClipboardSaveView view = new ClipboardSaveView() {{ setSite(site); }};
		view.createPartControl(root);
		press(root, "monitorOn");
		// Only pixel 5,5 is green and the rest stays black, so the check below pins down that this
		// very picture was saved.
		final BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		img.setRGB(5, 5, 0x00ff00);
		// The clipboard content offers only the image flavor and always returns the same picture.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
			public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] { DataFlavor.imageFlavor }; }
			public boolean isDataFlavorSupported(DataFlavor f) { return DataFlavor.imageFlavor.equals(f); }
			public Object getTransferData(DataFlavor f) { return img; }
		}, null);
		// The expected path uses today's date in yyyyMMdd form, both for the folder and for the
		// file prefix.
		String day = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
		File first = new File(home, "My Documents/captures/" + day + "/" + day + "_0001.png");
		// Polls up to 50 times at 100 ms, about 5 seconds, for the first save.
		for (int i = 0; i < 50 && !first.exists(); i++) Thread.sleep(100);
		// The extra wait gives the monitor time to write a duplicate, if it would, before
		// monitoring stops and the absence of _0002 is checked.
		Thread.sleep(600);
		press(root, "monitorOff");
		assertEquals(0x00ff00, ImageIO.read(first).getRGB(5, 5) & 0xffffff);
		assertFalse(new File(first.getParentFile(), day + "_0002.png").exists(), "same picture saved once");
	}
}
