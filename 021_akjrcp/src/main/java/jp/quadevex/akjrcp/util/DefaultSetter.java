/*
 * Picks preference-store defaults for file paths. toInstalledDirectory builds an ordered list of
 * candidates, paths under the install location first and absolute paths after them, and
 * setFilePath registers the first candidate that exists on disk.
 */
package jp.quadevex.akjrcp.util;

import java.io.File;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;

public class DefaultSetter {

	/**
	 * Array order sets priority, and the first path that exists is stored and returns true. With
	 * no existing path, or an empty array, the default is set to the empty string and false is
	 * returned.
	 */
	public static boolean setFilePath(IPreferenceStore store,String key,String[] values)
	{
		boolean ret = false;
		for (int i = 0; i < values.length; i++) {
			File file = new File(values[i]);
			if(file.exists()){
				store.setDefault(key,values[i]);
				return true;
			}
		}
		store.setDefault(key, "");
		return ret;
	}

	/**
	 * The install location joined with each of installedPaths ("\\" read as a separator), then
	 * absolutePaths, in that order.
	 */
	public static String[] toInstalledDirectory(String[] installedPaths, String[] absolutePaths) {
		// user.dir is the base when there is no install location, or when Platform throws because
		// no platform is running.
		String base = System.getProperty("user.dir");
		try {
			if (Platform.getInstallLocation() != null) {
				base = new File(Platform.getInstallLocation().getURL().getPath()).getAbsolutePath();
			}
		} catch (RuntimeException e) {
			//not running in the platform
		}
		String[] ret = new String[installedPaths.length + absolutePaths.length];
		for (int i = 0; i < installedPaths.length; i++) {
			ret[i] = new File(base, installedPaths[i].replace('\\', File.separatorChar)).getAbsolutePath();
		}
		System.arraycopy(absolutePaths, 0, ret, installedPaths.length, absolutePaths.length);
		return ret;
	}
}
