package jp.quadevex.akjrcp.youtubedl;

/**
 * Told by YoutubeDLView when a download has finished.
 */
public interface YoutubeDLListener {
	/**
	 * Called once for each finished download, with its path.
	 */
	public void downloaded(String path);
}
