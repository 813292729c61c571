/*
 * Accepts file names ending in .mpg or .mpeg, case-insensitively, ignoring the directory.
 */
package jp.quadevex.akjrcp.akj_betas.wizards;

import java.io.File;
import java.io.FilenameFilter;

public class MPEG1FileNameFilter implements FilenameFilter {

	/*
	 * （非 Javadoc）
	 * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
	 */
	public boolean accept(File dir, String name) {
		// E.g. CLIP.MPG is accepted, and clip.mpg2 is not.
		if(
				name.toLowerCase().endsWith(".mpg")
				|| name.toLowerCase().endsWith(".mpeg")
		){
			return true;
		}
		return false;
	}
}
