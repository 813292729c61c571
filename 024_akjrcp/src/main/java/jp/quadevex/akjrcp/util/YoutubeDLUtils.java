/*
 * Holds the preference keys for the youtube-dl settings and checks whether it can be run. An
 * existing executable is enough; otherwise both the script and the Python interpreter must exist
 * as files.
 */
package jp.quadevex.akjrcp.util;

import java.io.File;

public class YoutubeDLUtils {

	public static final String  PATH_PYTHON = "youtubedl.path_python";
	public static final String  PATH_YOUTUBE_DL_PY = "youtubedl.path_youtubedl.py";
	public static final String  PATH_YOUTUBE_DL_EXE = "youtubedl.path_youtubedl.exe";
	public static final String  RENAME_FILE = "youtubedl.rename_file";
	
	public static boolean isAvailable(String youtubeDLExePath ,String youtubeDLPyPath , String pythonPath){
		if(youtubeDLExePath == null && youtubeDLPyPath == null){
			return false;
		}
		if(youtubeDLExePath == null &&  pythonPath == null){
			return false;
		}
		// A given executable path that does not exist falls through to the script and Python
		// check.
		if(youtubeDLExePath != null && new File(youtubeDLExePath).exists()){
			return true;
		}
		if(youtubeDLPyPath != null && pythonPath != null && new File(youtubeDLPyPath).exists() && new File(pythonPath).exists()){
			return true;
		}
		return false;
	} 
}
