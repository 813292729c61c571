/*
 * Receives output lines one at a time, for progress reporting.
 */
package jp.quadevex.akjrcp.ffmpeg;

public interface ProgressReadListener {
	public void progress(String line);
}
