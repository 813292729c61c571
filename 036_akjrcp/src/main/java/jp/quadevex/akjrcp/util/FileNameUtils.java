/*
 * Static helpers for file names: extension handling, splitting ZIP entry paths on "/", making file
 * names that do not exist yet, replacing characters unsuited to file names, and building standard
 * folder paths. getChangedExtensionName and makeBackupFile check the disk with exists() to find a
 * free name.
 */
package jp.quadevex.akjrcp.util;

import java.io.File;

import org.apache.commons.lang.StringUtils;


public class FileNameUtils {
	/**
	 * Case-insensitive, so "A.ZIP" also matches.
	 */
	public static boolean isZipFile( String name ){
		return name.toLowerCase().endsWith(".zip");
	
	}
	public static String getZipEntryFileName( String entryPath ){
		String zipEntrySeparator = "/";
		// "dir/sub/a.txt" gives "a.txt"; String.split drops trailing empty parts, so "dir/" gives
		// "dir".
		String values[] = entryPath.split(zipEntrySeparator);
		return values[ values.length - 1 ];
	}
	public static String getZipEntryDirectoryName( String entryPath ){
		String zipEntrySeparator = "/";
		String values[] = entryPath.split(zipEntrySeparator);
		String path = "";
		// Joins every part but the last, each followed by "/": "dir/sub/a.txt" gives "dir/sub/",
		// and a name without "/" gives "".
		for ( int i =0 ; i < values.length - 1 ; i++ ){
			path += values[i] + zipEntrySeparator;
		}
		return path;
	
	}
	
	public static String getExtension(String name) {
		String ext;
		if (name.lastIndexOf(".") == -1) // 拡張子無し
		{
			ext = "";
		} else {
			// Uses the last dot: "a.tar.gz" gives "gz", and "a." gives "".
			int index = name.lastIndexOf(".");
			ext = name.substring(index + 1, name.length());
		}
		return ext;
	}
	
	/**
	 * Keeps the same extension, so the result is the file's own path when it does not exist, or
	 * "a(1).txt" and onward when it does.
	 */
	public static String getNotFoundFileName(File file) {
		return getChangedExtensionName(file, getExtension(file.getName()));
	}
	
	public static String getChangedExtensionName(File file, String extension) {
		return getChangedExtensionName( file, extension, false);
	}
	
	public static String getRemovedExtensionName(String name ) {
		String baseName;
		if (name.lastIndexOf(".") == -1) // 拡張子無し
		{
			baseName = name;
		} else {
			int index = name.lastIndexOf(".");
			baseName = name.substring(0, index);
		}
		return baseName;
		
	}
	/**
	 * Replaces only the text after the last dot: "a.b.txt" with "mp4" gives "a.b.mp4", and
	 * "readme" gives "readme.mp4".
	 */
	public static String getChangedExtensionName(String name, String extension) {
		String baseName;
		if (name.lastIndexOf(".") == -1) // 拡張子無し
		{
			baseName = name;
		} else {
			int index = name.lastIndexOf(".");
			baseName = name.substring(0, index);
		}
		return baseName + "." + extension;
	}
	
	/**
	 * 再度新たな名前を生成する。
	 * @param file
	 * @return
	 */
	public static String getChangedExtensionName(File file, String extension, boolean overwrite) {
		File newFile = null;

		String baseName = null;

		if (file.getName().lastIndexOf(".") == -1) // 拡張子無し
		{
			baseName = file.getName();
		} else {
			int index = file.getName().lastIndexOf(".");
			baseName = file.getName().substring(0, index);
		}

		// The new name stays in the same parent directory as the original file.
		newFile = new File(file.getParent(), baseName + "." + extension);
		
		int index = 1;
		if ( ! overwrite ){
			String specific;
			// Adds a counter until the name is free: "a.txt" to "mp4" tries "a.mp4", then
			// "a(1).mp4", "a(2).mp4" and so on. With overwrite true the first name is returned
			// even if it exists.
			while (newFile.exists()) {
				specific = "(" + index + ")";
				newFile = new File(file.getParent(), baseName + specific + "."
						+ extension);
				index++;
			}
		}

		return newFile.getAbsolutePath();
	}
	
	public static boolean isSafeFileName( String name ){
		String shoudreplace = ":;,*?\"<>|?";
		for ( int i =0 ; i < shoudreplace.length(); i++ ){
			if ( name.indexOf(shoudreplace.charAt(i) ) != -1 ){
				return false;
			}
		}
		return true;
	}
	public static String toSafeJPName( String path ){
		String shoudreplace = ":;,*?\"<>|?";
		String replace =      "：；、＊？”＜＞｜？";
		String ret = path;
		// Each character of the first string is replaced by the one at the same position in the
		// second string.
		ret = StringUtils.replaceChars( ret , shoudreplace, replace );
		return ret;
	}
	
	public static boolean changeExtension(File file, String extension) {
		// Uses the non-overwriting form, so the target is a name that did not exist at check time.
		boolean ret = file.renameTo(new File(FileNameUtils.getChangedExtensionName(file, extension)));
		
		return ret;
	}
	
	public static File makeBackupFile( File file ,String addextension ){
		
		int count = 1;
		String baseName = FileNameUtils.getRemovedExtensionName( file.getName() );
		String extension = FileNameUtils.getExtension(file.getName());
		
		// "a.txt" with "bak" first gives "a.bak(0001).txt"; the number is padded to four digits.
		File bkfile = new File( file.getParentFile(), baseName + "." + addextension + "("+ digited( count )+ ")." + extension );
		
		// The first pass rebuilds the (0001) name and raises count, so the next name tried is
		// "a.bak(0002).txt".
		while ( bkfile.exists() ){
			bkfile = new File( file.getParentFile(), baseName + "." + addextension + "(" + digited( count ) + ")." + extension );
			count++;
		}
		return bkfile;
	}
	/**
	 * Left-pads with zeros to four characters: 7 gives "0007", while 12345 stays "12345".
	 */
	public static String digited( int value ){
		int d = 4;
		String r = value +"";
		while ( r.length() < d ) r = "0" + r;
		return r;
	}
	public static String digited( int value, int d ){
		String r = value +"";
		while ( r.length() < d ) r = "0" + r;
		return r;
	}   

	/** Windows "My Documents" under the user's home. */
	public static String getMyDocumentsPath() {
		return new File(System.getProperty("user.home"), "My Documents").getAbsolutePath();
	}

	/**
	 * Resolves "My Pictures" inside the path from getMyDocumentsPath.
	 */
	public static String getMyPicturesPath() {
		return new File(getMyDocumentsPath(), "My Pictures").getAbsolutePath();
	}

	public static boolean isWaveFile(String path) {
		// Case-insensitive, so "A.WAV" also matches.
		return path.toLowerCase().endsWith(".wav");
	}

	/** true when the path has only ASCII characters (the Snack tools need such paths) */
	public static boolean isAsciiFileName(String path) {
		// Returns false at the first character above 0x7f; an empty path gives true.
		for (int i = 0; i < path.length(); i++) {
			if (path.charAt(i) > 0x7f) {
				return false;
			}
		}
		return true;
	}
}
