/*
 * Captures a whole web page as one PNG file: an Eclipse view hosts an SWT Browser with fields for
 * output width, export path and address, and the capture button stitches screen grabs taken while
 * scrolling the page. Loading a page disables capture until the location listener fires; that
 * listener re-enables it and asks the page for its scroll size through window.status, which the
 * status listener parses into windowHeight and windowWidth. createPicture then probes for a border
 * with hasEdge, sets the margins, calls widthChange to resize the browser and reread the page
 * size, and copies viewport-sized strips into one image.
 */
package jp.quadevex.akjrcp.image.url2image;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.commons.ui.FileDirChoicer;
import jp.quadevex.akjrcp.commons.ui.widget.WidgetBuilder;
import jp.quadevex.akjrcp.ui.param.LayoutDataBuilder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.StatusTextEvent;
import org.eclipse.swt.browser.StatusTextListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

public class URLToImageViewer extends ViewPart {

	public static Log log = LogFactory.getLog(URLToImageViewer.class);

	public static final String ID = URLToImageViewer.class.getName();

	private Browser browser;
	private Composite browserComposite;

	private Text addressText;
	private Text widthText;
	/**
	 * Added to the browser's width hint for the vertical scrollbar, and subtracted again when
	 * browserToImage copies pixels.
	 */
	private int scrollBarPlusWidth = 17;
	private int defaultWidth = 640;
	private int picturewidth = defaultWidth;
	/**
	 * Page scroll height in pixels; it sets the output image height and the number of strips
	 * createPicture copies.
	 */
	private int windowHeight;
	private FileDirChoicer exportPath;
	private Button captureButton;

	/**
	 * Border offsets chosen by createPicture: 2 left, 2 top and 4 right when hasEdge finds the
	 * border, else all 0.
	 */
	private int marginTop;
	private int marginLeft;
	private int marginRight;
	private int marginBottom;

	// expected top-left corner pixels of a browser drawn with a border
	private final int edgeData[][] = toEdgeData();

	public static final int SCROLL_MARGIN = 17;
	/**
	 * Rows at the bottom of the browser left out of each strip: createPicture sets 1 when the page
	 * fits horizontally, else SCROLL_MARGIN.
	 */
	private int scrollBarPlusHeight = 17; // default

	protected int windowWidth;

	/**
	 * Capture is disabled so it cannot run on a half-loaded page; the location listener turns it
	 * back on.
	 */
	public void openURL(String url) {
		captureButton.setEnabled(false);
		browser.setUrl(url);
	}

	/**
	 * Table indexed [x][y]; only cells with x < 2 or y < 2 are set, which is exactly the L-shaped
	 * region hasEdge compares, so the other cells stay 0 and are never read.
	 */
	public static int[][] toEdgeData() {
		int[][] check = new int[4][4];
		// 第一行
		check[0][0] = 0x99A8AC00;
		check[1][0] = 0x99A8AC00;
		check[2][0] = 0x99A8AC00;
		check[3][0] = 0x99A8AC00;
		check[0][1] = 0x99A8AC00;
		check[1][1] = 0x646F7100;
		check[2][1] = 0x646F7100;
		check[3][1] = 0x646F7100;
		check[0][2] = 0x99A8AC00;
		check[1][2] = 0x646F7100;
		check[0][3] = 0x99A8AC00;
		check[1][3] = 0x646F7100;
		return check;
	}

	/**
	 * A non-numeric width falls back to defaultWidth and the normalised value is written back to
	 * the field; for "800" with no border the browser hint becomes 800 + 17 = 817.
	 */
	public void widthChange() {
		int picWidth = defaultWidth;
		try {
			picWidth = Integer.parseInt(widthText.getText());
		} catch (Exception e) {
		}
		widthText.setText("" + picWidth);
		browser.setLayoutData(LayoutDataBuilder.hintGridData(picWidth + scrollBarPlusWidth + marginLeft + marginRight, -1));
		browser.getParent().layout();

		picturewidth = picWidth;
		Shell shell = getSite().getShell();
		int size = shell.getSize().x;
		System.out.println(size);
		// The shell is widened to at least the picture width plus 58 pixels, e.g. 698 for 640, so
		// the browser hint can take effect.
		int padding = 58;
		if (size < picWidth + padding) {
			shell.setSize(picWidth + padding, shell.getSize().y);
		}
		// WebKit does not pass window.status on, so the scroll sizes are read back directly
		windowHeight = ((Number) browser.evaluate("return document.body.scrollHeight;")).intValue();
		windowWidth = ((Number) browser.evaluate("return document.body.scrollWidth;")).intValue();

	}

	/**
	 * Copies the top-left 4x4 pixels of the composite and returns false at the first pixel in the
	 * L-shaped region that differs from edgeData.
	 */
	public boolean hasEdge(Composite composite) {
		GC gc = new GC(composite);

		Image im = new Image(composite.getDisplay(), 4, 4);
		gc.copyArea(im, 0, 0);
		gc.dispose();

		for (int k = 0; k < 4; k++) {
			for (int x = 0; x < 4; x++) {
				if ((x < 2 || k < 2)) {
					if (im.getImageData().getPixel(x, k) != edgeData[x][k]) {
						return false;
					}

				}
			}
		}
		return true;

	}

	/**
	 * The copy starts at (marginLeft, marginTop) and drops the scrollbar allowances; a 657x500
	 * composite with no border and scrollBarPlusHeight 17 gives a 640x483 image.
	 */
	public Image browserToImage(Composite composite) {
		GC gc = new GC(composite);

		Image im = new Image(composite.getDisplay(), composite.getSize().x - scrollBarPlusWidth - marginLeft, composite.getSize().y - scrollBarPlusHeight - marginTop);
		gc.copyArea(im, marginLeft, marginTop);
		gc.dispose();
		return im;

	}

	/**
	 * Copies the whole composite, scrollbars included; only the debug dumps use it.
	 */
	public Image compositeToImage(Composite composite) {
		GC gc = new GC(composite);

		Image im = new Image(composite.getDisplay(), composite.getSize().x, composite.getSize().y);
		gc.copyArea(im, 0, 0);
		gc.dispose();
		return im;

	}

	/**
	 * After scrolling, events are pumped for 200 ms, sleeping 10 ms whenever the queue is empty,
	 * so the repaint lands before the next pixel copy.
	 */
	public void scrollY(int x, int y) {
		browser.execute("window.scrollTo(" + x + "," + y + ")");
		// WebKit paints in its own process: let the events run before pixels are read
		long end = System.currentTimeMillis() + 200;
		while (System.currentTimeMillis() < end) {
			if (!browser.getDisplay().readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Writes the image as a single-frame PNG at the given path.
	 */
	private void savePNGImage(Image img, String filePath) {
		ImageLoader imageLoader = new ImageLoader();
		imageLoader.data = new ImageData[] { img.getImageData() };
		imageLoader.save(filePath, SWT.IMAGE_PNG);

	}

	/**
	 * Builds the control row (capture, width, export path), the address field, back and forward
	 * buttons and the browser; Enter in the width field calls widthChange and Enter in the address
	 * field calls openURL.
	 */
	public void createPartControl(Composite parent) {

		parent.setLayout(new GridLayout());

		Composite controlPanel = new Composite(parent, SWT.NONE);
		controlPanel.setLayout(new GridLayout(4, false));
		controlPanel.setLayoutData(LayoutDataBuilder.fillHorizontalGridData());

		captureButton = new Button(controlPanel, SWT.NONE);
		captureButton.setText("capture");
		captureButton.setEnabled(false);
		captureButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				createPicture();
			}
		});

		WidgetBuilder.createLabel(controlPanel, Messages.getString("url2image.width"));
		widthText = WidgetBuilder.createBorderText(controlPanel, defaultWidth + "");
		widthText.setLayoutData(LayoutDataBuilder.hintGridData(40, 0));
		widthText.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				widthChange();
			}

			public void widgetSelected(SelectionEvent e) {
			}
		});

		exportPath = new FileDirChoicer(controlPanel, SWT.NONE, 0, Messages.getString("url2image.exportPath"));
		exportPath.setFilterExtensions(new String[] { "*.png" });
		// Default export target is capture.png in the working directory.
		exportPath.setFilePath(new java.io.File(System.getProperty("user.dir"), "capture.png").getPath());

		addressText = WidgetBuilder.createBorderText(parent, "http://wikipedia.jp");
		addressText.setLayoutData(LayoutDataBuilder.fillHorizontalGridData());
		addressText.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				openURL(addressText.getText());
			}

			public void widgetSelected(SelectionEvent e) {
			}
		});

		Composite panel = new Composite(parent, SWT.NONE);
		panel.setLayout(new GridLayout(2, false));
		panel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button back = new Button(panel, SWT.NONE);
		back.setText(Messages.getString("youtubeview.back"));
		back.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				browser.back();
			}
		});

		Button forward = new Button(panel, SWT.NONE);
		forward.setText(Messages.getString("youtubeview.foward"));
		forward.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				browser.forward();
			}
		});

		browserComposite = new Composite(parent, SWT.NONE);

		browserComposite.setLayoutData(LayoutDataBuilder.hintGridData(-1, -1));
		browserComposite.setLayout(new GridLayout(1, false));
		browser = new Browser(browserComposite, SWT.NONE);
		browser.setUrl(addressText.getText());

		// marginLeft is still 0 here, so the first hint is 640 + 17 = 657.
		browser.setLayoutData(LayoutDataBuilder.hintGridData(defaultWidth + scrollBarPlusWidth + marginLeft, -1));

		browser.addLocationListener(new LocationListener() {
			public void changed(LocationEvent event) {
				System.out.println(browser.getSize());
				System.out.println(browser.getClientArea());
				captureButton.setEnabled(true);
				// Each script sets window.status with a prefix that the status listener below
				// recognises, e.g. "HEIGHT=2400" sets windowHeight to 2400.
				browser.execute("window.status=\"HEIGHT=\"+document.body.scrollHeight");
				browser.execute("window.status=\"WIDTH=\"+document.body.scrollWidth");
			}

			public void changing(LocationEvent event) {
				String location = event.location;
			}

		});

		browser.addStatusTextListener(new StatusTextListener() {
			public void changed(StatusTextEvent e) {
				int height = 0;
				if (e.text.startsWith("HEIGHT=")) {
					try {
						height = Integer.parseInt(e.text.substring("HEIGHT=".length()));
					} catch (Exception e2) {
					}
					// Unparsable or non-positive values leave the previous size in place.
					if (height > 0) {
						windowHeight = height;
					}
				}
				int width = 0;
				if (e.text.startsWith("WIDTH=")) {
					try {
						width = Integer.parseInt(e.text.substring("WIDTH=".length()));
					} catch (Exception e2) {
					}
					if (width > 0) {
						windowWidth = width;
					}
				}
			}

		});

	}

	public void setFocus() {

	}

	/**
	 * Quotes each element, joins them with spaces, and sends the line to the log and to the
	 * plugin's process printer.
	 */
	public void debugArray(String[] array) {
		String v = "";
		for (int i = 0; i < array.length; i++) {
			v += "\"" + array[i] + "\"" + " ";
		}
		log.info(v);

		Akj_betasPlugin.getDefault().getProcessPrinter().printOutput(v + "\n");
	}

	private boolean debug = false;

	/**
	 * Scrolls to the top, fixes margins and scrollbar allowances, then copies the page strip by
	 * strip into one image and saves it to the export path.
	 */
	private void createPicture() {
		// スクロールバーのある無しで自動的に操作を変換
		scrollY(0, 0);

		captureButton.setEnabled(false);
		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		if (hasEdge(browser)) {
			marginLeft = 2;
			marginTop = 2;
			marginRight = 4;
			System.out.println("hasEdge");
		} else {
			marginLeft = 0;
			marginTop = 0;
			marginRight = 0;
		}
		widthChange();

		// The page counts as fitting horizontally when windowWidth is at most the browser width
		// minus 21; for a 657-wide browser the limit is 636.
		if (windowWidth <= browser.getSize().x - SCROLL_MARGIN - 4) {
			scrollBarPlusHeight = 1;
		} else {
			scrollBarPlusHeight = SCROLL_MARGIN;
		}

		System.out.println("scrollBarPlusHeight:" + scrollBarPlusHeight);

		Point result = browser.getSize();

		// captureArea is the number of page rows each strip adds; a 500-high browser with no
		// border and a horizontal scrollbar gives 500 - 17 = 483.
		int outSideArea = scrollBarPlusHeight + marginTop * 2;
		int captureArea = result.y - outSideArea;

		Image im = new Image(browser.getDisplay(), picturewidth, windowHeight - marginTop * 2);

		GC gc = new GC(im);

		// For windowHeight 2400 and captureArea 483, four full strips are copied and 468 rows
		// remain.
		int nums = windowHeight / captureArea;
		int mod = windowHeight % captureArea;

		int current = 0;
		// Each pass copies the current viewport at offset current, then scrolls down by one
		// captureArea so the next strip begins where this one ended.
		for (int i = 0; i < nums; i++) {
			Image image = browserToImage(browser);
			gc.drawImage(image, 0, current);
			int minus = 0;
			current += captureArea - minus;

			if (debug) savePNGImage(compositeToImage(browser), "c:\\tmp\\" + "browser" + i + ".png");

			scrollY(0, (i + 1) * captureArea - minus);

		}

		// The final strip is drawn captureArea - mod rows higher, so its bottom meets the image
		// bottom: 1932 - 15 = 1917, and 1917 + 483 = 2400; border margins shift it further.
		if (mod > 0) {

			current -= (captureArea - mod);

			current += marginTop;
			if (scrollBarPlusHeight == 1) {
				current += marginTop;
			}

			Image image = browserToImage(browser);
			gc.drawImage(image, 0, current);
			if (debug) savePNGImage(compositeToImage(browser), "c:\\tmp\\" + "browser" + "99.png");

		}

		// The GC is released before the image is saved, then the image is disposed, the page
		// returns to the top and capture is enabled again.
		gc.dispose();
		savePNGImage(im, exportPath.getAbsoluteFilePath());
		im.dispose();

		scrollY(0, 0);
		captureButton.setEnabled(true);
	}

}
