/*
 * Holds the Firefox and fallback icons shared by the search view, plus the path of the Firefox
 * executable that decides whether Firefox can be used. The icons and the path are set once, when
 * the class is first loaded. openURL hands the URL to a FirefoxOpen thread, which starts the
 * executable with the URL as its one argument.
 */
package jp.quadevex.akjrcp.flvtools.search;

import java.io.File;
import java.io.IOException;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class FirefoxUtil {
	protected static Image firefoxImage;

	protected static Image otherImage;
	
	// firefoxのパス 環境で変わる
	public static String firefoxPath;

	static {
		// Each icon is made once, on the display of the thread that loads the class, and is shared
		// by every caller rather than disposed here.
		firefoxImage = new Image(Display.getCurrent(), FirefoxUtil.class
				.getClassLoader().getResourceAsStream(
						"jp/quadevex/akjrcp/flvtools/resource/firefox_icon.png"));

		otherImage = new Image(Display.getCurrent(), FirefoxUtil.class
				.getClassLoader().getResourceAsStream(
						"jp/quadevex/akjrcp/flvtools/resource/other_icon.png"));
		
		firefoxPath = "C:\\Program Files\\Mozilla Firefox\\firefox.exe";
	}

	public static Image getFirefoxImage() {
		return firefoxImage;
	}
	
	/**
	 * SearchView.useFirefox depends on this check, so a wrong path makes the view fall back to the
	 * system's .html program.
	 */
	public static boolean isAvailable() {
		return new File(firefoxPath).exists();
	}
	
	public static String getFirefoxPath() {
		return firefoxPath;
	}

	public static void openURL(String url_) {
		Thread t = new FirefoxOpen(url_);
		t.start();
	}
	
	public static class FirefoxOpen extends Thread {
		private String url;
		FirefoxOpen(String url_) {
			url = url_;
		}
		public void run() {
			Runtime runtime = Runtime.getRuntime();
			// Passing an array gives the executable and the URL as separate arguments, so spaces
			// or ampersands in the URL are not split into more arguments.
			String[] args = {firefoxPath, url};

			try {
				runtime.exec(args);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static Image getOtherImage() {
		return otherImage;
	}
}
