package jp.quadevex.akjrcp.videotools.dvdtoxvid;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The VOB files of one title set (VTS_nn_k.VOB), k in order; k = 0 is the menu.
 */
public class DVDTitleSet {
	private List<File> files = new ArrayList<File>();

	public void addFile(File file) {
		files.add(file);
	}

	/**
	 * Returns a new array on each call, in the order addFile was called.
	 */
	public File[] getFiles() {
		return files.toArray(new File[files.size()]);
	}
}
