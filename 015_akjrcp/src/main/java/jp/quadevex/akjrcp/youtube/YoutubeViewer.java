/*
 * Hosts an embedded browser for the YouTube site and passes each address the browser reaches to
 * the download view's URL field while that view is open. A StackLayout on the parent switches
 * between a start button, shown first, and a browser panel with back and forward buttons. Both the
 * button and openURL raise the panel, load an address and lay out the parent again. Every address
 * they load goes through toSiteURL, which can redirect site pages to local HTML files in a folder
 * named by a system property.
 */
package jp.quadevex.akjrcp.youtube;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.youtubedl.YoutubeDLView;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/*
 * youtubeを閲覧するためのビューア
 * 表示中のURLはYoutubeダウンロードのビューに渡される
 */
public class YoutubeViewer extends ViewPart {
	public static Log log = LogFactory.getLog(YoutubeViewer.class);

	public static final String ID = YoutubeViewer.class.getName();

	// ブラウザのSWTコンポーネント
	private Browser browser;

	/**
	 * Shows one child of the parent at a time: bt at startup, browserComposite once any address is
	 * opened.
	 */
	private StackLayout stack;

	private Composite browserComposite;

	/**
	 * This is a callback that will allow us to create the viewer and initialize
	 * it.
	 */
	public void createPartControl(Composite parent) {

		stack = new StackLayout();
		parent.setLayout(stack);

		final Button bt = new Button(parent, SWT.NONE);
		bt.setText("http://jp.youtube.com");

		bt.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				// The top control has to change and the parent has to be laid out again, or the
				// stack keeps showing the button.
				stack.topControl = browserComposite;
				browser.setUrl(toSiteURL("http://jp.youtube.com"));

				browserComposite.getParent().layout();
			}
		});

		// ブラウザ部分のコンポジット
		browserComposite = new Composite(parent, SWT.NONE);
		// One column: the back and forward panel on top, the browser filling the rest.
		browserComposite.setLayout(new GridLayout(1, false));

		final Composite panel = new Composite(browserComposite, SWT.NONE);
		panel.setLayout(new GridLayout(2, false));
		panel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		final Button back = new Button(panel, SWT.NONE);
		back.setText("Back");

		back.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				browser.back();
			}
		});

		final Button forward = new Button(panel, SWT.NONE);
		forward.setText("Foward");
		forward.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				browser.forward();
			}
		});

		browser = new Browser(browserComposite, SWT.NONE);
		browser.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Addresses from links, back and forward all reach the download view through changed, not
		// only those set by openURL.
		browser.addLocationListener(new LocationListener() {

			// URLが変化したときそのアドレスをYoutubeダウンロードに投げる
			public void changed(LocationEvent event) {

				String url = event.location;

				// findView returns null when the download view is not open in the active page, and
				// the address is then dropped.
				YoutubeDLView view = (YoutubeDLView) PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow().getActivePage().findView(
								YoutubeDLView.ID);

				if (view != null) {
					view.setUrl(url);
				}

			}

			public void changing(LocationEvent event) {
			}
		});

		// The button is shown first, and the browser stays empty until the button or openURL loads
		// an address.
		stack.topControl = bt;

	}

	public void setFocus() {
	}

	/**
	 * Shows the browser panel and opens the URL (called by SearchView).
	 */
	public void openURL(String url) {
		stack.topControl = browserComposite;
		// Same three steps as the start button: raise the panel, load the mapped address,
		// relayout.
		browser.setUrl(toSiteURL(url));
		browserComposite.getParent().layout();
	}

	/**
	 * Stand-in of the site: with -Dakjrcp.youtube_site=FOLDER, http://*.youtube.com/PAGE?Q opens
	 * FOLDER/PAGE.html?Q (index.html for the top page).
	 */
	public static String toSiteURL(String url) {
		String site = System.getProperty("akjrcp.youtube_site");
		// Group 1 takes an optional lowercase subdomain with its dot, group 2 the lowercase
		// letters of the first path segment, and group 3 everything after them, query included.
		Matcher m = Pattern.compile("^https?://([a-z]+\\.)?youtube\\.com/?([a-z]*)(.*)$").matcher(url);
		// The address is returned unchanged when the property is unset or the address is not on
		// the site.
		if (site == null || !m.matches()) {
			return url;
		}
		// A watch page with query ?v=abc gives page watch and suffix ?v=abc, so it opens
		// watch.html in the property folder with ?v=abc appended; an empty first segment uses
		// index.html.
		String page = m.group(2).length() > 0 ? m.group(2) : "index";
		// toURI turns the folder into an absolute file URI before the suffix is appended as plain
		// text.
		return new File(site, page + ".html").toURI() + m.group(3);
	}

	public void debugArray(String[] array) {
		// Each element is wrapped in double quotes and followed by a space, and the line goes both
		// to standard output and to the plug-in's process console.
		String v = "";
		for (int i = 0; i < array.length; i++) {
			v += "\"" + array[i] + "\" ";
		}
		System.out.println(v);
		Akj_betasPlugin.getDefault().getProcessPrinter().printOutput(v + "\n");

	}
}
