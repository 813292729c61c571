package jp.quadevex.akjrcp.util;

/**
 * Called with the paths of files dropped on a control.
 */
public interface DropFileListener {
	/**
	 * path holds one entry per dropped file.
	 */
	public void dropFile(String[] path);
}
