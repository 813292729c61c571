package jp.quadevex.akjrcp.util;

import java.io.File;
import java.net.URL;

public class PathnameUtils {

	private PathnameUtils() {
	}

	/**
	 * ファイル名付きのパス名の拡張子を変更します。
	 * 
	 * @param filename
	 *            ファイル名付きのパス名
	 * @param newExtension
	 *            変更後の拡張子
	 * @return 拡張子を変更したファイル名付きのパス名
	 */
	public static String changeExtension(String filename, String newExtension) {
		// A name without a dot gains the extension: ("a", "csv") gives "a.csv", and so does
		// ("a.txt", "csv").
		return removeExtension(filename) + "." + newExtension;
	}

	/**
	 * ファイル名付きのパス名の拡張子を取得します。
	 * 
	 * @param filename
	 *            ファイル名付きのパス名
	 * @return ファイル名付きのパス名の拡張子
	 */
	public static String getExtension(String filename) {
		// The last dot anywhere in the path is used, so "a/b.c/d" gives "c/d".
		int index = filename.lastIndexOf('.');
		if (-1 == index) {
			return "";
		}
		return filename.substring(index + 1);
	}

	/**
	 * ファイル名付きのパス名の拡張子を除去します。 例 "array.int[]" → "array.int"
	 * "array.int[].class" → "array.int[]"
	 * 
	 * @param filename
	 * @return
	 */
	public static String removeExtension(String filename) {
		// The last dot anywhere in the path is used, so "a.b/c" gives "a".
		int index = filename.lastIndexOf('.');
		if (-1 == index) {
			return filename;
		}
		return filename.substring(0, index);
	}

	/**
	 * ファイルパスからファイル名を抜き出します。 例 "a/b/c/d.jsp" →"d.jsp"
	 * 
	 * @param filepath
	 * @return
	 */
	public static String getFileName(String filepath) {
		return getFileName(filepath, File.separatorChar);
	}

	/**
	 * ファイルパスからファイル名を抜き出します。 例 (a/b/c/d.jsp,'/') → "d.jsp"
	 * 
	 * @param filepath
	 * @param fileSeparatorChar
	 * @return
	 */
	public static String getFileName(String filepath, char fileSeparatorChar) {
		// A trailing separator gives "".
		int index = filepath.lastIndexOf(fileSeparatorChar);
		if (-1 == index) {
			return filepath;
		}
		return filepath.substring(index + 1);
	}

	/**
	 * ファイルパスからパスを抜き出します。 例 "a/b/c/d.jsp" →"a/b/c"
	 * 
	 * @param filepath
	 * @return
	 */
	public static String getParentPath(String filepath) {
		return getParentPath(filepath, File.separatorChar);
	}

	/**
	 * ファイルパスからパスを抜き出します。 例 (a/b/c/d.jsp,'/') → "a/b/c"
	 * 
	 * @param filepath
	 * @param fileSeparatorChar
	 * @return
	 */
	public static String getParentPath(String filepath, char fileSeparatorChar) {
		int index = filepath.lastIndexOf(fileSeparatorChar);
		if (-1 == index) {
			// With no separator the whole path is returned, not "".
			return filepath;
		}
		return filepath.substring(0, index);
	}

	/**
	 * 絶対パスかどうかチェックします。
	 * 
	 * @param path
	 * @return
	 */
	public static boolean isAbsolutePath(String path) {
		if (path.length() < 1) {
			return false;
		}
		// A leading '/' counts as absolute. Otherwise only the "X:\" form does.
		if (path.charAt(0) == '/') {
			return true;
		}
		return isWindowsRootPath(path);
	}

	/**
	 * a-z,A-Zのいづれかの値であることを確認します。
	 * 
	 * @param ch
	 * @return
	 */
	public static boolean isUpperAndLowerAToZ(char ch) {
		int s = (int) ch;
		if (((s) >= 'A' && (s) <= 'Z')
				|| ((char) (s) >= 'a')
				&& ((s) <= 'z')) {
			return true;
		}
		return false;
	}

	/**
	 * WINDOWSの　X:￥で始まるパスで有るか判断する
	 * 
	 * @param path
	 * @return X:￥で始まるパスで有る場合true それ以外はfalse
	 */
	public static boolean isWindowsRootPath(String path) {
		if (path.length() < 3) {
			return false;
		}
		// The backslash is required: "C:/x" returns false.
		if (isUpperAndLowerAToZ(path.charAt(0)) && (path.charAt(1) == ':')
				&& path.charAt(2) == '\\') {
			return true;
		}
		return false;
	}

	/**
	 * パスを連結しつつ正しくパスを喰み出す。 例 "/a/b/c/" "../../d" →
	 * "/a/b/c/../../d" になって 不正なパスができるので 結果 "/a/d"
	 * 
	 * @param path1
	 *            "/a/b/c/"
	 * @param path2
	 *            "../../d"
	 * @return
	 */
	public static String createPath(String path1, String path2) {
		// Example: ("/a/b/c/", "../../d") gives "/a/d". A path1 with '/' is joined directly. A
		// path1 with only backslashes is joined in '/' form and converted back. A path1 with
		// neither yields path2 alone.
		String tmpPath = fixBasePath(path1);
		String retValue = null;
		// A Windows root path2 is returned as is, without normalization.
		if (isWindowsRootPath(path2)) {
			return path2;
		} else if (path1.indexOf("/") != -1) {
			retValue = catPath(tmpPath, path2);
		} else if (path1.indexOf("\\") != -1) {
			String tmpPath1 = path1.replaceAll("\\\\", "/");
			retValue = catPath(tmpPath1, path2);
			retValue = retValue.replaceAll("/", "\\\\");
		} else {
			retValue = path2;
		}

		// catPath returns null when "../" climbs above the start of path1. The result then falls
		// back to "/" plus the last segment of path2.
		if (retValue == null) {
			String fileName = getFileName(path2, '/');
			if (fileName != null) {
				retValue = "/" + fileName;
			} else {
				retValue = "/";
			}
		} else {
			retValue = fixBasePath(retValue);
		}
		// May return null when "/../" is left at the very start.
		return normalize(retValue);
	}

	/**
	 * 残りのパスだけを返す。 例 "D:\\a\b\c\d.jsp "D:\a\b\" →"c\d.jsp"
	 * 
	 * @param base
	 * @param fullPath
	 * @return
	 */
	public static String getRemainPath(String base, String fullPath) {
		String ret = fullPath;
		// base is matched as a plain string prefix, not by segment: base "/a/b" also matches
		// "/a/bc/d" and gives "c/d".
		if (fullPath.startsWith(base)) {
			ret = fullPath.substring(base.length());
			if (ret.startsWith("\\") || ret.startsWith("/")) {
				ret = ret.substring(1);
			}
		}
		return ret;
	}

	/**
	 * パスの修正 例 ../a/b/c →/ a/b/c
	 * 
	 * @param path
	 * @return
	 */
	private static String fixBasePath(String path) {
		// Strips leading "../" and "./" repeatedly. A "/" is prepended only when something was
		// stripped: "../a/b" gives "/a/b", and "a/b" is unchanged.
		String tmp = path;
		while (true) {
			int c = 0;
			if (tmp.startsWith("../")) {
				c = 3;
			} else if (tmp.startsWith("./")) {
				c = 2;
			}
			if (c == 0) {
				if (path.equals(tmp)) {
					break;
				}
				tmp = "/" + tmp;
				break;
			}
			tmp = tmp.substring(c);
		}
		return tmp;
	}

	/**
	 * パスを連結しつつ正しくパスを喰み出す。 例 "/a/b/c/" + "../../d" → "/a/b/c/../../d"
	 * になって不正なパスができるので 結果 "/a/d"
	 * 
	 * @param lookupPath
	 * @param path
	 * @return
	 */
	private static String catPath(String lookupPath, String path) {
		String result = null;
		try {
			// Cuts at the last '/', so "/a/b/c/" keeps "/a/b/c", while "/a/b/c" keeps "/a/b"
			// because the last segment is treated as a file name.
			int index = lookupPath.lastIndexOf("/");
			String lookup = lookupPath.substring(0, index);
			String pth = path;
			while (pth.startsWith("../")) {
				// Null tells createPath that the "../" steps went past the root.
				if (lookup.length() <= 0) {
					return null;
				}
				index = lookup.lastIndexOf("/");
				lookup = lookup.substring(0, index);
				// The loop runs only while pth starts with "../", so this is 3 and drops one
				// "../".
				index = pth.indexOf("../") + "..".length() + 1;
				pth = pth.substring(index);
			}
			StringBuffer buf = new StringBuffer(lookup);
			buf.append("/").append(pth);
			result = buf.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * パスの"//"というような 2重表記を単独記号に変換し、"/./" と "/../" を解決します。
	 * 
	 * @param path
	 * @return
	 */
	private static String normalize(String path) {
		// "//" is collapsed first so the "/./" and "/../" searches see single slashes. Example:
		// "/a//b/../c" gives "/a/c".
		String tmp = path;
		while (true) {
			// Resolve occurrences of "//" in the normalized path
			int index = tmp.indexOf("//");
			if (index < 0) {
				break;
			}
			tmp = tmp.substring(0, index) + tmp.substring(index + 1);
		}
		while (true) {
			// Resolve occurrences of "/./" in the normalized path
			int index = tmp.indexOf("/./");
			if (index < 0) {
				break;
			}
			tmp = tmp.substring(0, index) + tmp.substring(index + 2);
		}
		while (true) {
			// Resolve occurrences of "/../" in the normalized path
			int index = tmp.indexOf("/../");
			if (index < 0) {
				break;
			}
			if (index == 0) {
				return null;
			}
			// index2 is the '/' before the previous segment. "/b/.." is removed and the '/' after
			// it is kept.
			int index2 = tmp.lastIndexOf('/', index - 1);
			tmp = tmp.substring(0, index2) + tmp.substring(index + 3);
		}
		return tmp;

	}

	/**
	 * クラスのある場所から親ディレクトリをたどって、指定した名前のファイルを探す
	 * 
	 * @param classObject
	 * @param fileName
	 * @return
	 */
	public static File searchFileAroundClass(Class classObject, String fileName) {
		// Finds the class file's URL. For a jar URL, "jar:" and the "!/entry" part are removed,
		// leaving the jar's file URL.
		ClassLoader loader = classObject.getClassLoader();
		String path = classObject.getName().replaceAll("\\.", "/");
		path = path + ".class";
		URL url = loader.getResource(path);
		String classPath = url.toString();
		if (classPath.startsWith("jar:")) {
			int last = classPath.lastIndexOf("!");
			classPath = classPath.substring("jar:".length(), last);
		}
		// Only file URLs are searched. The search starts at the directory holding the class file
		// or jar, then moves up to the root. Returns the first match, or null.
		if (classPath.startsWith("file:/")) {
			File checkFile = new File(
					classPath.substring(File.separatorChar == '/' ? "file:".length()
							: "file:/".length())).getParentFile();
			do {
				File tmp = new File(checkFile, fileName);
				if (tmp.exists()) {
					return tmp;
				}
				checkFile = checkFile.getParentFile();
			} while (checkFile != null);
		}
		return null;
	}

	/**
	 * パスから?query#anchor 以外だけを抜き出す
	 * 
	 * @param path
	 * @return
	 */
	public static String getNonQueryAnchorPath(String path) {
		// Subtracts one separator for '?' or '#' and two when both are present. Example: "p?q#a"
		// has length 5 and gives 5 - 1 - 1 - 2 = 1, which is "p".
		String anchor = getAnchor(path);
		if (anchor == null) {
			String query = getQuery(path);
			if (query == null) {
				return path;
			}
			return path.substring(0, path.length() - query.length() - 1);
		}
		String query = getQuery(path);
		if (query == null) {
			return path.substring(0, path.length() - anchor.length() - 1);
		}
		return path.substring(0, path.length() - query.length()
				- anchor.length() - 2);
	}

	/**
	 * パスから?query を抜き出す
	 * 
	 * @param path
	 * @return
	 */
	public static String getQuery(String path) {
		String anchor = getAnchor(path);
		if (anchor == null) {
			int index = path.lastIndexOf("?");
			if (index != -1) {
				return path.substring(index + 1);
			}
		} else {
			// The query ends just before '#', hence the trailing -1.
			int index = path.lastIndexOf("?", path.length() - anchor.length());
			if (index != -1) {
				return path.substring(index + 1, path.length()
						- anchor.length() - 1);
			}
		}
		return null;
	}

	/**
	 * パスから#anchorを抜き出す
	 * 
	 * @param path
	 * @return
	 */
	public static String getAnchor(String path) {
		// The last '#' is used, so anything after it is the anchor.
		int index = path.lastIndexOf("#");
		if (index != -1) {
			return path.substring(index + 1);
		}
		return null;
	}

	/**
	 * ファイル名が含まれた拡張子リストに含まれているかどうかを調べる
	 * 
	 * @param extensions
	 *            拡張子リスト
	 * @param path
	 *            ファイル名
	 * @return 含まれていた場合にはtrue それ以外はfalse
	 */
	public static boolean isContainExtension(String path, String[] extensions) {
		// Case-insensitive suffix match that includes the dot: "A.MP4" matches "mp4", but a bare
		// "mp4" does not.
		for (int i = 0; i < extensions.length; i++) {
			if (path.toLowerCase().endsWith(
					"." + extensions[i].toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * ファイル名を(1)とかつけて空きができるまで＋＋する。
	 * 
	 * @param file
	 * @return
	 */
	public static File getEmptyFileName(File file) {
		// Example: if "a.txt" exists, tries "a(1).txt", "a(2).txt" and so on, returning the first
		// that does not exist. The split is at the last dot, so "a.tar.gz" gives "a.tar(1).gz".
		if (!file.exists()) {
			return file;
		}
		String fileName = file.getName();
		String head = fileName;
		int e = fileName.lastIndexOf(".");
		String ext = "";
		if (e != -1) {
			ext = fileName.substring(e);
			head = fileName.substring(0, e);
		}
		int index = 1;
		File newFile = null;
		while ((newFile == null) || (newFile.exists())) {
			String newName = head + "(" + index + ")" + ext;
			newFile = new File(file.getParentFile(), newName);
			index++;
		}
		return newFile;
	}
}
