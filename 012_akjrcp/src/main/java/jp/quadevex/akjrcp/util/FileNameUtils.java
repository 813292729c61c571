/*
 * Builds a sibling path with a new extension, replacing the text after the last dot. Unless
 * overwriting is allowed, it adds the first free (n) suffix so an existing file is not reused.
 */
package jp.quadevex.akjrcp.util;

import java.io.File;

public class FileNameUtils {
	public static String getChangedExtensionName(File file, String extension) {
		return getChangedExtensionName(file, extension, false);
	}

	public static String getChangedExtensionName(File file, String extension,
			boolean overwrite) {
		/*
		 * ファイルの名前をオーバーライドを許すなら拡張子を変えて、上書きしない場合は番号をつけて出力
		 * 例：test.mpgの場合 test.vdrが無ければ一番上としてtest.vdrを返す
		 * test.vdrがある場合は次にtest(1).vdrを次がない限りtest(n).vdrと返す
		 * Windows/Mac/Linuxの名前の法則性の違いには対応していない
		 */
		File newFile = null;
		String baseName = null;
		//基本的な名前の設定
		if (file.getName().lastIndexOf(".") == -1) {
			baseName = file.getName();
		} else {
			// Only the last dot counts: archive.tar.mpg with vdr gives archive.tar.vdr.
			int index = file.getName().lastIndexOf(".");
			baseName = file.getName().substring(0, index);
		}
		newFile = new File(file.getParent(), new StringBuffer(String.valueOf(baseName)).append(".").append(extension).toString());
		//ファイルが存在する間チェック
		int index = 1;
		if (!overwrite) {
			while (newFile.exists()) {
				 String specific = new StringBuffer("(").append(index).append(")").toString();
				 newFile = new File(file.getParent(), new StringBuffer(String.valueOf(baseName)).append(specific).append(".").append(extension).toString());
				 index++;
			}
		}
		return newFile.getAbsolutePath();
	}

	public static boolean changeExtension(File file, String extension) {
		// Uses the non-overwrite form, so the rename targets a name that did not exist when
		// checked.
		return file.renameTo(new File(getChangedExtensionName(file, extension)));
	}

}
