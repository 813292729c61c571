/*
 * Turns the text of a script into DataLine objects, one per line, and holds the helpers that
 * classification relies on. parseDataLines checks each line in a fixed order: comment, hex color,
 * '#' parameters, empty, absolute or drive path, download URL, then path relative to baseDir. A
 * path that does not exist on disk falls back to a TextLine. Parameter pairs go through putMap,
 * which lower-cases keys and turns "forever" into -1.
 */
package jp.quadevex.akjrcp.text_douga.parser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quadevex.akjrcp.util.PathnameUtils;
import jp.quadevex.akjrcp.util.YoutubeUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * テキスト動画ファイルのパースに必要なユーティリティクラス
 */

public class ParserUtils {
	/** logger */
	public static Log log = LogFactory.getLog(ParserUtils.class);

	public static final int FILE_UNKNOWN = 0;
	public static final int FILE_VIDEO = 1;
	public static final int FILE_AUDIO = 2;
	public static final int FILE_DIRECTORY = 3;
	public static final int FILE_VIDEO_AUDIO = 4;
	public static final int FILE_IMAGE = 5;
	public static final int FILE_SUBTTILE = 6;

	/**
	 * Extensions are lower case without the dot; callers lower-case the path and match "." plus
	 * the entry at its end.
	 */
	public static final String[] imgs = { "png", "gif", "jpg", "jpeg", "bmp" };
	public static final String[] videos = { "avi", "flv", "mpg", "vob", "wmv", "mp4", "ts", "ogm", "mkv", "m2v", "m1v" };
	public static final String[] audios = { "mp3", "wav", "aac", "wma", "mp2", "ogg", "au", "ac3", "m2a" };
	public static final String[] subtitle = { "srt" };

	/**
	 * 複数の拡張子をSWTのファイル選択に使用する形式に変換する
	 * 
	 * @param types
	 *            拡張子を格納した配列
	 * @return 変換されたファイル選択用の形式
	 */
	public static String[] toMixFilterExtensions(String[] types) {
		// Joins each type as "*.ext;" then drops the final ';', so {"png","gif"} becomes the
		// single filter "*.png;*.gif"; an empty array makes substring(0, -1) throw.
		String ret = "";
		for (int i = 0; i < types.length; i++) {
			ret += "*." + types[i];
			ret += ";";
		}
		return new String[] { ret.substring(0, ret.length() - 1) };
	}

	/**
	 * One leading '#' is dropped and the rest is read as base 16, so "#ff8000" gives 0xFF8000
	 * (16744448); text that is not hex throws NumberFormatException.
	 */
	public static int toColor(String hex) {
		String h = hex;
		if (h.startsWith("#")) {
			h = hex.substring(1);
		}
		return Integer.parseInt(h, 16);
	}

	public static String toFilePath(File baseDir, String path) {
		if (new File(path).isAbsolute()) {
			return path;
		}
		return PathnameUtils.createPath(baseDir.getAbsolutePath() + "/", path);
	}

	/**
	 * テキストファイルをDataLineの配列にする
	 * 
	 * @param baseDir
	 *            相対ファイルを求めるときのベースとなるディレクトリ
	 * @param text
	 *            テキスト
	 * @return 行データの配列
	 */
	public static DataLine[] parseDataLines(File baseDir, String text) {
		List<DataLine> dataLines = new ArrayList<DataLine>();
		text = StringUtils.replace(text, "\r\n", "\n");
		text = StringUtils.replace(text, "\r", "\n");
		// String.split drops trailing empty strings, so blank lines at the end of the text produce
		// no EmptyLine.
		String[] lines = text.split("\n");
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].startsWith(";")) { // コメント
				dataLines.add(new CommentLine(lines[i]));
			} else if (lines[i].startsWith("#")) {
				// A parameter line whose text after '#' is exactly six hex digits, like "#facade",
				// is read as a color instead.
				if ((isColorText(lines[i].substring(1)))) { // 色設定
					int color = toColor(lines[i]);
					dataLines.add(new ColorLine(lines[i], color));
				} else { // パラメータ
					// For example "#loop=forever,mute" gives loop=-1 and mute=1; a piece with two
					// '=' such as "a=b=c" is logged and skipped. Bare keys bypass putMap, so their
					// case is kept.
					String[] k_v = lines[i].substring(1).split(",");
					Map<String, String> map = new HashMap<String, String>();
					for (int j = 0; j < k_v.length; j++) {
						String[] kv = k_v[j].split("=");
						if (kv.length == 2) {
							putMap(map, kv[0], kv[1]);
						} else if (kv.length == 1) {
							map.put(kv[0], "1");
						} else {
							log.warn("invalid params:" + lines[i]);
						}
					}
					dataLines.add(new PropertyLine(lines[i], map));
				}
			} else {
				// Drive-style and absolute paths are checked as given; other paths are resolved
				// against baseDir. A path that does not exist becomes a TextLine.
				boolean wpath = PathnameUtils.isWindowsRootPath(lines[i]) || new File(lines[i]).isAbsolute();
				if (lines[i].equals("")) {
					dataLines.add(new EmptyLine());
				} else if (wpath) {// windowsドライブ形式
					File tmp = new File(lines[i]);
					if (tmp.exists()) {// ファイルが存在する
						dataLines.add(new FileLine(lines[i], tmp.getAbsolutePath()));
					} else { // テキスト判定
						log.warn("not found:" + lines[i]);
						dataLines.add(new TextLine(lines[i]));
					}
				} else if (isURLLine(lines[i])) {
					URLLine urlLine = new URLLine(lines[i]);
					dataLines.add(urlLine);
				} else {
					String mixed = toFilePath(baseDir, lines[i]);
					log.info("mixed:" + mixed);
					File tmp = new File(mixed);
					if (tmp.exists()) { // ファイルが存在する
						dataLines.add(new FileLine(lines[i], tmp.getAbsolutePath()));
					} else { // テキスト判定
						dataLines.add(new TextLine(lines[i]));
					}
				}
			}
		}

		return dataLines.toArray(new DataLine[dataLines.size()]);
	}

	/**
	 * キーと値からパラメータの設定を行う。正規化などを行う。
	 * 
	 * @param map
	 * @param key
	 * @param value
	 */
	public static void putMap(Map<String, String> map, String key, String value) {
		// Keys are lower-cased; a value is kept unchanged except that either accepted spelling of
		// forever, in any case, becomes "-1" for loop or duration.
		key = key.toLowerCase();

		if (key.equals("loop")) {
			if (value.toLowerCase().equals("forever") || value.toLowerCase().equals("foreever")) {
				value = "-1";
			}
		} else if (key.equals("duration")) {
			if (value.toLowerCase().equals("forever") || value.toLowerCase().equals("foreever")) {
				value = "-1";
			}
		}
		map.put(key, value);
	}

	private static boolean isURLLine(String line) {
		if (YoutubeUtils.isYoutubeVideoURL(line)) {
			return true;
		} else if (line.startsWith("http://")) {
			for (int i = 0; i < supportedDownloads.length; i++) {
				if (line.toLowerCase().endsWith("." + supportedDownloads[i])) {
					return true;
				}
			}
		} else {
			return false;
		}
		return false;
	}

	/**
	 * One leading '#' is removed and the first comma-separated field is compared
	 * case-insensitively with "draw", so "#Draw,x=10" is true and "" is false.
	 */
	public static boolean isDrawText(String text) {
		if (text == null) {
			return false;
		}
		if (text.startsWith("#")) {
			text = text.substring(1);
		}
		String[] sp = text.split(",");
		if (sp[0].toLowerCase().equals("draw")) {
			return true;
		} else {
			return false;
		}
	}

	private static String[] supportedDownloads = { "mp3", "wav", "ogg", "jpg", "png", "gif", "flv", "avi", "wmv", "mpg" };

	/**
	 * 16進数による色指定かどうかを調べる
	 * 
	 * @param text
	 *            テキスト
	 * @return 判定結果
	 */
	public static boolean isColorText(String text) {
		// Accepts exactly six hex digits in either case after an optional '#': "#FfA0b1" passes,
		// while "#ff00" and "#ggffff" fail.
		if (text == null) {
			return false;
		}
		if (text.startsWith("#")) {
			text = text.substring(1);
		}
		if (text.length() != 6) {
			return false;
		}
		char[] cchar = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
		String test = text.toLowerCase();
		for (int i = 0; i < text.length(); i++) {
			boolean much = false;
			for (int j = 0; j < cchar.length; j++) {
				if (test.charAt(i) == cchar[j]) {
					much = true;
				}
			}
			if (!much) {
				return false;
			}
		}

		return true;
	}

	/**
	 * ファイルが画像かどうかを判定する
	 * 
	 * @param path
	 * @return 判定結果
	 */
	public static boolean isImageFile(String path) {
		for (int i = 0; i < imgs.length; i++) {
			if (path.toLowerCase().endsWith("." + imgs[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * ファイル形式を調べる<br>
	 * <table>
	 * <tr>
	 * <th colspan="2">返値</th>
	 * </tr>
	 * <tr>
	 * <td>FILE_UNKNOWN</td>
	 * <td>不明</td>
	 * </tr>
	 * <tr>
	 * <td>FILE_VIDEO</td>
	 * <td>映像</td>
	 * </tr>
	 * <tr>
	 * <td>FILE_AUDIO</td>
	 * <td>音声</td>
	 * </tr>
	 * <tr>
	 * <td>FILE_DIRECTORY</td>
	 * <td>ディレクトリ</td>
	 * </tr>
	 * <tr>
	 * <td>FILE_IMAGE</td>
	 * <td>画像</td>
	 * </tr>
	 * <tr>
	 * <td>FILE_SUBTTILE</td>
	 * <td>字幕</td>
	 * </tr>
	 * </table>
	 * 
	 * @param path
	 * @return ファイル形式
	 */
	public static final int getFileType(String path) {
		if (path == null) {
			return FILE_UNKNOWN;
		}
		int type = FILE_UNKNOWN;
		// Extension lists are tried in the order image, video, audio, subtitle, and only when none
		// match is the disk checked. A directory named "clips.avi" therefore reports FILE_VIDEO,
		// and a missing path without a known extension gives FILE_UNKNOWN.
		for (int i = 0; i < imgs.length; i++) {
			if (path.toLowerCase().endsWith("." + imgs[i])) {
				return FILE_IMAGE;
			}
		}
		for (int i = 0; i < videos.length; i++) {
			if (path.toLowerCase().endsWith("." + videos[i])) {
				return FILE_VIDEO;
			}
		}
		for (int i = 0; i < audios.length; i++) {
			if (path.toLowerCase().endsWith("." + audios[i])) {
				return FILE_AUDIO;
			}
		}
		for (int i = 0; i < subtitle.length; i++) {
			if (path.toLowerCase().endsWith("." + subtitle[i])) {
				return FILE_SUBTTILE;
			}
		}
		File f = new File(path);
		if (f.isDirectory()) {
			return FILE_DIRECTORY;
		}
		return type;
	}

	/**
	 * ,区切りの文字列をMapに変換する。キーが存在するが値が存在しない場合は defaltValue を格納する
	 * 
	 * @param line
	 * @param defaltValue
	 * @return 変換されたMap
	 */
	public static final Map<String, String> lineToMap(String line, String defaltValue) {
		// Unlike parameter lines in parseDataLines, keys keep their case and no value is
		// normalized; "a=1,b" with defaltValue "true" gives a=1, b=true.
		String[] k_v = line.split(",");
		Map<String, String> map = new HashMap<String, String>();
		for (int j = 0; j < k_v.length; j++) {
			String[] kv = k_v[j].split("=");
			if (kv.length == 2) {
				map.put(kv[0], kv[1]);
			} else if (kv.length == 1) {
				map.put(kv[0], defaltValue);
			} else {
				log.warn("invalid params:" + line);
			}
		}
		return map;
	}
}
