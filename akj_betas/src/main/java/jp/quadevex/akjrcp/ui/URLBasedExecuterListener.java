package jp.quadevex.akjrcp.ui;

import java.net.URL;

/**
 * Told by an executer that works URL by URL (YoutubeDLExecuter) how each one goes.
 */
public interface URLBasedExecuterListener {
	public void beforeConvert();

	public void afterConvert();

	public void startConvert(URL url);

	public void endConvert(URL url);

	public void faildConvert(URL url, String message);

	/**
	 * Receives each output line of the running process.
	 */
	public void printProcess(String line);
}
