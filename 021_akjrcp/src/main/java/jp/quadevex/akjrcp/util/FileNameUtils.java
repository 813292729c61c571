/*
 * Renames a file to a sibling name with a new extension, numbering the name until it does not yet
 * exist.
 */
package jp.quadevex.akjrcp.util;

import java.io.File;

public class FileNameUtils {
	
	/**
	 * 指定したファイルの拡張子を変更したパスを返す。
	 * @param file 変更するファイル
	 * @param extension 変更する拡張子
	 * @return ファイル名を変更したフルパス
	 */
	public static String getChangedExtensionName(File file,String extension)
	{
		File newFile = null;
		String baseName = null;
		if(file.getName().lastIndexOf(".") == -1){
			baseName = file.getName();
		}
		else{
			int index = file.getName().lastIndexOf(".");
			baseName = file.getName().substring(0,index);
		}
		// Only the last dot marks the extension. For example, a.tar.gz with "mp4" gives a.tar.mp4;
		// if that exists, a.tar(1).mp4, a.tar(2).mp4 and so on are tried.
		newFile = new File(file.getParent(),baseName +"."+extension);
		int index = 1;
		while(newFile.exists()){
			String specific = "(" + index +")";
			newFile = new File(file.getParent(),baseName +specific+"."+extension);
			index = index + 1;
		}
		return newFile.getAbsolutePath();
	}

	public static boolean changeExtension(File file,String extension)
	{
		// Returns renameTo's result; on false the file keeps its old name.
		return file.renameTo(new File(getChangedExtensionName(file, extension)));
	}
}
