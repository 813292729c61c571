/*
 * String helpers for file names and paths: extensions, splitting at the last separator,
 * absolute-path tests, resolving a relative path against a base, stripping query and anchor, and
 * finding unused file names. createPath is the resolver. It strips a leading ./ or ../ from the
 * base, joins through catPath on '/' separators, converting a backslash base before the join and
 * back after it, then collapses //, /./ and /../ in normalize. searchFileAroundClass works on the
 * file system instead, walking upward from a class's location.
 */
package jp.quadevex.akjrcp.util;

import java.io.File;
import java.net.URI;
import java.net.URL;

/**
 * パスを扱うユーティリティクラス。
 */
public class PathnameUtils
{
	private PathnameUtils()
	{
	}
    
	/**
	 * 拡張子を変更。<br>
	 * 拡張子がないものは拡張子をつける。
	 *
	 * @param filename 対象ファイル名
	 * @param newExtension 新しい拡張子
	 * @return 拡張子を変更した文字列
	 */
    public static String changeExtension(String filename, String newExtension)
    {
    	// For example, "a.b.txt" with "mp4" gives "a.b.mp4", "readme" gives "readme.mp4" and
    	// ".cfg" gives ".mp4".
    	return removeExtension(filename) + '.' + newExtension;
    }

	/**
	 * 拡張子を取り出します、"."は含まれません。
	 *
	 * @param filename ファイル名
	 * @return 拡張子、拡張子がない場合は空文字列
	 */
	public static String getExtension(String filename)
	{
		// The last dot anywhere counts, including one in a directory part. For example,
		// "dir.v2/file" gives "v2/file".
		int index = filename.lastIndexOf('.');
		if (-1 == index)
			return "";
		return filename.substring(index + 1);
	}

	/**
	 * ファイル名から拡張子を削除します。<br>
	 * 拡張子がない場合はすべての文字列を含む。
	 *
	 * @param filename ファイル名
	 * @return 拡張子を含まないファイル名
	 */
	public static String removeExtension(String filename)
	{
		// "dir.v2/file" gives "dir", because the dot search ignores separators.
		int index = filename.lastIndexOf('.');
		if (-1 == index)
			return filename;
		return filename.substring(0, index);
	}
	
	/**
	 * フルパスからファイル名のみを取り出す。
	 * パスがなければ全部を返す。
	 * ローカルマシンのFileSeparatorを使う。
	 *
	 * @param filepath
	 * @return ファイル名のみの文字列。
	 */
	public static String getFileName(String filepath)
	{
		return getFileName(filepath, File.separatorChar);
	}
	
	/**
	 * フルパスからファイル名のみを取り出す。
	 * パスがなければ全部を返す。fileSeparatorCharは、使うFileSeparatorを指定する。
	 *
	 * @param filepath フルパスの文字列（unixなど対応するため、fileSeparatorCharを指定する）
	 * @param fileSeparatorChar 対応するFileSeparator文字
	 * @return ファイル名のみの文字列
	 */
	public static String getFileName(String filepath, char fileSeparatorChar)
	{
		// For example, "/a/b.txt" gives "b.txt", and a trailing separator gives an empty string.
		int index = filepath.lastIndexOf(fileSeparatorChar);
		if (-1 == index)
			return filepath;
		return filepath.substring(index + 1);
	}
	
	/**
	 * フルパスから親パスのみを取り出す。
	 * ローカルマシンのFileSeparatorを使う。
	 * パスがなければ全部を返す。
	 * @param filepath
	 * @return 親のパス
	 */
	public static String getParentPath(String filepath)
	{
		return getParentPath(filepath, File.separatorChar);		
	}

	/**
	 * フルパスから親パスのみを取り出す。
	 * パスがなければ全部を返す。
	 * 
	 * @param filepath
	 * @return 親のパス
	 */
	public static String getParentPath(String filepath,char fileSeparatorChar)
	{
		// With no separator, the whole input comes back rather than an empty parent. "/a" gives
		// "", because the separator is at index 0.
		int index = filepath.lastIndexOf(fileSeparatorChar);
		if (-1 == index)
			return filepath;
		return filepath.substring(0, index);
	}
	
	/**
	 * ファイルパスが絶対パス形式かどうかを返す。
	 * @param path
	 * @return 絶対パスかどうか
	 */
	public static boolean isAbsolutePath(String path)
	{
		// Either a leading '/' or a drive root such as "C:\" counts; "C:/x" and a path starting
		// with backslashes do not.
		if(path.length() < 1){
			return false;
		}
		if(path.charAt(0) == '/'){
			return true;
		}else{
			return isWindowsRootPath(path);
		}
	}
	
	/**
	 * 大文字、小文字のa～zかどうかを返す。
	 * @param ch 判定する文字
	 * @return a～zかどうか
	 */
	public static boolean isUpperAndLowerAToZ(char ch)
	{
		int s = ch;
		// 65–90 and 97–122 are the ASCII codes of 'A'–'Z' and 'a'–'z', so any other letter returns
		// false.
		if((s >= 65 && s <= 90)|| (s >= 97 && s <= 122)){
			return true;
		}
		return false;
	}
	
	/**
	 * windowsライクなルートディレクトリかどうかを判定する。
	 * @param path パス
	 * @return windowsのルートパスか。
	 */
	public static boolean isWindowsRootPath(String path)
	{
		// A drive root needs a letter, a colon and a backslash, so "C:" alone returns false.
		if(path.length() < 3){
			return false;
		}
		if(isUpperAndLowerAToZ(path.charAt(0)) && path.charAt(1) == ':' && path.charAt(2) == '\\'){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * 相対パスをフルパスに変換する。
	 * path2が相対パスの場合、path1をベースとして相対パスの処理を行っている。
	 * path2がwindowsのルートパスの場合、そのまま返す。
	 * @param path1 もとのパス。フルパスも使える。
	 * @param path2 変更する相対パス。フルパスも使える。
	 * @return 変更後のフルパス。
	 */
	public static String createPath(String path1, String path2)
	{
		// basePath is used only in the '/' branch; the backslash branch converts the raw path1.
		String basePath = fixBasePath(path1);
		String resultPath = null;
		// A drive-root path2 is returned as given, without normalizing.
		if(isWindowsRootPath(path2)){
			return path2;
		}
		// path1 picks the separator style. Any '/' selects the slash branch, even if backslashes
		// are present too.
		if(path1.indexOf("/") != -1){
			resultPath = catPath(basePath, path2);
		}
		else if(path1.indexOf("\\") != -1){
			// The regex "\\\\" matches one backslash, and the replacement "\\\\" inserts one. For
			// example, base "C:\x\y.txt" with "z.txt" joins as "C:/x/z.txt" and returns
			// "C:\x\z.txt".
			String tmpPath1 = path1.replaceAll("\\\\","/");
			resultPath = catPath(tmpPath1, path2);
			if(resultPath != null){
				resultPath = resultPath.replaceAll("/","\\\\");
			}
		}
		else{
			// A base with no separator gives no directory to join, so path2 is used alone.
			resultPath = path2;
		}
		// catPath gives null when ../ climbs past the root. The result then falls back to "/" plus
		// path2's last '/' segment.
		if(resultPath == null){
			String fileName = getFileName(path2, '/');
			if(fileName != null){
				resultPath = "/" + fileName;
			}
			else{
				resultPath = "/";
			}
		}
		else{
			// Turns a ./ or ../ left at the front of the result into a leading '/'.
			resultPath = fixBasePath(resultPath);
		}
		// normalize matches only '/' patterns, so backslash results pass through it unchanged. For
		// example, "/a/b/c.html" with "../d.png" ends as "/a/d.png".
		return normalize(resultPath);
	}
	
	/**
	 * newPathからbasePathを取り除いた部分を返す。
	 * @param basePath 取り除くパス
	 * @param newPath 解析するパス
	 * @return 取り除いた残りの新しいパス
	 */
	public static String getRemainPath(String basePath, String newPath)
	{
		String ret = newPath;
		// The prefix is matched by characters, not by segments. For example, base "/a/b" and
		// "/a/bc/d" give "c/d". When newPath doesn't start with basePath, it is returned
		// unchanged.
		if(newPath.startsWith(basePath)){
			ret = newPath.substring(basePath.length());
			if(ret.startsWith("\\") || ret.startsWith("/")){
				ret = ret.substring(1);
			}
		}
		return ret;
	}
	
	/**
	 * createPathで使うのに、最低限のパス形式を整える。
	 * 先頭の../や./を取り除き、取り除いた場合は先頭に/を付ける。
	 * @param path 決定するパス
	 * @return 整えたパス
	 */
	private static String fixBasePath(String path){
		// For example, "../../a/b" gives "/a/b", "./x" gives "/x" and "a/b" is returned unchanged.
		String result = path;
		while(true){
			int skip = 0;
			if(result.startsWith("../")){
				skip = 3;
			}
			else if(result.startsWith("./")){
				skip = 2;
			}
			
			if(skip == 0){
				break;
			}
			else{
				result = result.substring(skip);
			}
		}
		
		if(path.equals(result)){
			return path;
		}else{
			return "/"+result;
		}
	}
	
	/**
	 * pathが相対パスの場合、lookupPathをベースとして相対パスの処理を行う。
	 * @param lookupPath 探索するフルパス
	 * @param path 変更する相対パス
	 * @return 変更後のフルパス。親をたどれない場合はnull
	 */
	private static String catPath(String lookupPath, String path)
	{
		String result = null;
		String pth;
		int index;
		String lookup;
		try {
			// lookup is the base without its last segment. A base with no '/' makes substring
			// throw, and the catch leaves the result null.
			index = lookupPath.lastIndexOf("/");
			lookup = lookupPath.substring(0,index);
			pth = path;
	      
	        while (pth.startsWith("../")) {
	            // The lookup is empty once the climb is at the root. For example, base "/c.html"
	            // with "../x" returns null.
	            if(lookup.length() <= 0){
	            	return null;
	            }
	            index = lookup.lastIndexOf("/");
	            lookup = lookup.substring(0,index);
	            // Because of the loop condition, the first "../" is at the start, so this drops
	            // exactly that prefix.
	            index = pth.indexOf("../")+3;
	            pth = pth.substring(index);
	        }
	        result = lookup+"/"+pth;
		}catch (Exception e) {
			e.printStackTrace();
		}		
		return result;
	}
	
	/**
	 * パスを整える。例えば//を/一つにする、などを行う。
	 * ./を取り除く。
	 * ../を取り除く。親が存在しない場合は、文字列を正規化できないので、nullを返す。
	 * @param path チェックするパス
	 * @return チェック後のパス
	 */
	private static String normalize(String path)
	{
		String normalized = path;
		int index;
		while(true){
			 // Removes one slash per pass, so "a///b" becomes "a/b".
			 index = normalized.indexOf("//");
			 if(index < 0){
				 break;
			 }
			 normalized = normalized.substring(0,index)+ normalized.substring(index+1);
		}
		
		while(true){
			 index = normalized.indexOf("/./");
			 if(index < 0){
				 break;
			 }
			 // Drops the "/." and keeps the following slash, so "x/./y" becomes "x/y".
			 normalized = normalized.substring(0,index)+ normalized.substring(index+2);
		}
		while(true){
			index = normalized.indexOf("/../");
		    if(index < 0){
		        break;
		    }
		    // A "/../" at index 0 has no parent segment to remove, so the whole result is null.
		    if(index==0){
		    	return null;
		    }
		    // For example, in "/a/b/../c" the index is 4 and index2 is 2, giving "/a" + "/c" =
		    // "/a/c".
		    int index2 = normalized.lastIndexOf('/', index - 1);
		    normalized = normalized.substring(0,index2)+normalized.substring(index+3);	
		}
		return normalized;
	}
	
	/**
	 * クラスを指定して、クラスの場所から親ディレクトリを辿っていき、指定した名前のファイルが存在しないか探す。
	 * @param classObject 探索元クラス
	 * @param fileName 探索するファイル名
	 * @return 存在すればそのファイル。存在しなければnull。
	 */
	public static File searchFileAroundClass(Class classObject,String fileName)
	{
		// Finds the class's own .class resource. For a class inside a jar, the jar file's URL is
		// kept by cutting "jar:" and everything from the last '!'.
		ClassLoader loader = classObject.getClassLoader();
		String path = classObject.getName().replaceAll("\\.","/");
		path += ".class";
		URL url = loader.getResource(path);
		String classPath = url.toString();
		System.out.println(classPath);
		if(classPath.startsWith("jar:")){
			int last = classPath.lastIndexOf("!");
			classPath = classPath.substring("jar:".length(),last);
		}
		System.out.println(classPath);
		// Only file: URLs are searched; anything else returns null. The search checks the
		// directory holding the .class file (or the jar), then each ancestor up to the root, and
		// returns the first match.
		if(classPath.startsWith("file:/")){
			File checkFile = new File(URI.create(classPath)).getParentFile();
			File tmp;
			do{
				tmp = new File(checkFile,fileName);
				System.out.println(tmp.getAbsolutePath());
				if(tmp.exists()){
					return tmp;
				}
				checkFile = checkFile.getParentFile();
			}while(checkFile != null);
			return null;
		}
		return null;
	}
	
	/**
	 * 本当のパス名を取り出す。#や?以降を取り除いたパスを返す。
	 * @param path 変換するパス
	 * @return 本当のパス
	 */
	public static String getNonQueryAnchorPath(String path)
	{
		// For example, "p.html?x=1#top" has anchor "top" and query "x=1"; the length 14 minus 3, 3
		// and 2 separators gives "p.html".
		String anchor = getAnchor(path);
		if(anchor == null){
			String query = getQuery(path);
			if(query == null){
				return path;
			}else{
				return path.substring(0, path.length()- query.length()-1); 
			}
		}
		else{
			String query = getQuery(path);
			if(query == null){
				return path.substring(0, path.length()- anchor.length()-1);
			}else{
				return path.substring(0, path.length()- query.length()-anchor.length()-2);
			}
		}
	}
	
	/**
	 * ?以降のクエリを取り出す（#以降は含まない）。存在しなければnullを返す。
	 * @param path 解析するパス
	 * @return 取り出すクエリ。
	 */
	public static String getQuery(String path)
	{
		String anchor = getAnchor(path);
		if(anchor == null){
			int index = path.lastIndexOf("?");
			if(index != -1){
				return path.substring(index+1);
			}			
		}
		else{
			// Searches backward from the anchor's start, so a '?' inside the anchor is ignored.
			// For example, "a?q#b?c" gives "q".
			int index = path.lastIndexOf("?", path.length() - anchor.length());
			if(index != -1){
				return path.substring(index+1, path.length()- anchor.length()-1);
			}
		}
		return null;
	}
	
	/**
	 * #以降を取り出す。存在しなければnullを返す。
	 * @param path 解析するパス
	 * @return 取り出すアンカー。
	 */
	public static String getAnchor(String path)
	{
		// The last '#' wins, so "a#b#c" gives "c".
		int index = path.lastIndexOf("#");
		if(index != -1){
			return path.substring(index+1);
		}
		else{
			return null;
		}
	}
	
	/**
	 * .+拡張子名の形で指定されたパスかどうかを判定する。
	 * @param path ファイルパス
	 * @param extensions 拡張子一覧（.なし）
	 * @return いずれかの拡張子で終わるか(大文字小文字は見ない)
	 */
	public static boolean isContainExtension(String path,String[] extensions)
	{
		for (int i = 0; i < extensions.length; i++) {
			// The comparison is case-insensitive and includes the dot. For example, "Movie.FLV"
			// matches {"flv"} but "xflv" does not.
			if(path.toLowerCase().endsWith("."+extensions[i].toLowerCase())){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 指定したファイル名で空いているファイル名を探す。
	 * ファイル名が指定してある、abc.txtで、そのファイル名が存在しない場合はもとのファイル名がそのまま使える。
	 * （例）abc.txt
	 * base.txtですでに同じフォルダにbase.txtがあるときは、base(1).txtが使える。
	 * base(1).txtすでに存在するなら、base(2).txtが使える。
	 * 
	 * @param file 拡張子含むファイル名
	 * @return 変更後のファイル名(存在しないという保証だけがされる。)
	 */
	public static File getEmptyFileName(File file)
	{
		if(!file.exists()){
			return file;
		}
		
		String fileName = file.getName();
		String head = fileName;
		String ext = "";
		// The number goes before the last dot, and a name without a dot gets it at the end. For
		// example, "readme" becomes "readme(1)".
		int e = fileName.lastIndexOf(".");
		if(e != -1){
			ext = fileName.substring(e);
			head = fileName.substring(0,e);
		}
		
		int index = 1;
		File newFile = null;
		while(newFile == null || newFile.exists()){
			String newName = head+"("+index+")"+ext;
			newFile = new File(file.getParentFile(),newName);
			index++;
		}
		return newFile;
	}
    
}
