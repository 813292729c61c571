package jp.quadevex.akjrcp.util;

import java.io.File;
import java.net.URL;

/**
 * Where downloaded URLs are kept.
 */
public class DownloadUtils {
	/**
	 * @return dir/host/path
	 */
	public static File toDownloadFile(File dir, URL url) {
		// The query string is not part of the path, so URLs differing only in it share one file.
		return new File(new File(dir, url.getHost()), url.getPath());
	}
}
