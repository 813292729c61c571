/*
 * Reads a frame-numbered subtitle text file line by line, keeping each brace-delimited cue line as
 * a SUBObject and every other line as a TextObject in one shared list, then turns the cues into
 * StandardSubObject items timed in milliseconds. Call parse before getSubDataList. Frames are
 * converted with the frame rate in effect when getSubDataList runs, which a "FrameRate=" line in
 * the file may have changed. Repeated parse calls append to the same list.
 */
package jp.quadevex.akjrcp.subtitle.sub;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import jp.quadevex.akjrcp.subtitle.StandardSubObject;
import jp.quadevex.akjrcp.subtitle.SubtitleUtils;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.SystemUtils;

/**
 * SUBファイルを解析するクラスです。
 */
public class SUBParser {
	List subList = new Vector();

	String baseDir;
	private double frameRate = 29.97;
	private String[] imageExtensions = SubtitleUtils.getDefaultImageExtensions();

	/**
	 * フレームからミリセカンドを取得します。
	 * 
	 * @param frame
	 */
	public long getFrameTime(int frame) {
		long result = -1;
		// Multiplying by 1000L widens to long before dividing, and the cast truncates; for
		// example, frame 300 at 29.97 gives 300000 / 29.97 = 10010.01, so 10010 ms.
		result = (long) (frame * 1000L / frameRate);
		return result;
	}

	/**
	 * 1行を解析し、SUBObjectまたはTextObjectとして格納します。
	 */
	private void parseLine(String line) {
		if (line.startsWith("{")) {
			SUBObject data = new SUBObject();

			String[] splitValue = parseSplit(line);
			if (splitValue != null) {
				// A slot that parseSplit left null or that is not numeric makes parseInt throw
				// NumberFormatException.
				int start = Integer.parseInt(splitValue[0]);
				int end = Integer.parseInt(splitValue[1]);
				data.setStartFrame(start);
				data.setEndFrame(end);
				data.setText(splitValue[2]);

				subList.add(data);
			}
		} else { // 1000 * frame No. / FrameRate ==  ミリセカンド
			// Setting the rate here affects every cue's conversion, including cues read before
			// this line, because conversion happens later. The line is still stored as a
			// TextObject below.
			if (line.startsWith("FrameRate=")) {
				setFrameRate(Double.parseDouble(line.substring("FrameRate=".length())));
			}

			// その他はTextObjectとして格納
			TextObject text = new TextObject();
			text.setText(line);
			subList.add(text);
		}
	}

	/**
	 * 標準抽象データのリストを返します。
	 */
	public List getSubDataList() {
		List list = new Vector();
		for (int i = 0; i < subList.size(); i++) {
			// TextObject entries are skipped, so only cues reach the result.
			if (subList.get(i) instanceof SUBObject) {
				SUBObject subobject = (SUBObject) subList.get(i);

				StandardSubObject standard = new StandardSubObject();
				standard.setStartTime(getFrameTime(subobject.getStartFrame()));
				standard.setEndTime(getFrameTime(subobject.getEndFrame()));

				String text = subobject.getText();

				// 画像かどうか解析
				if (isImagePath(text)) {
					// The stored path has its surrounding braces removed, e.g. "{a.png}" becomes
					// "a.png".
					String path = getInText(text);
					standard.setImagePath(path);
				}

				list.add(standard);
			}
		}

		return list;
	}

	private String getInText(String text) {
		if (text.startsWith("{") && text.endsWith("}")) {
			// 先頭と後尾削除
			return text.substring(1, text.length() - 1);
		}

		return text;
	}

	private boolean isImagePath(String line) {
		String text = getInText(line);

		for (int i = 0; i < imageExtensions.length; i++) {
			// Only the cue text is lowercased, so an extension entry must be lowercase to match.
			if (text.toLowerCase().endsWith(imageExtensions[i])) {
				return true;
			}
		}

		return false;
	}

	/**
	 * {開始}{終了}{テキスト} の形式の行を3つに分割します。
	 */
	public static String[] parseSplit(String line) {
		// SUBであることは検証済みとする。
		String[] result = new String[3];
		// The search starts at index 1 so the opening brace is skipped; a braced text slot keeps
		// anything up to the first '}' after the second separator, otherwise the rest of the line.
		int f1 = line.indexOf("}{", 1);
		// Slots that are not found stay null. For example, "{100}{250}{a.png}" gives f1=4 and
		// "100", then f2=9 and "250", then f3=16 and "a.png".
		if (f1 != -1) {
			result[0] = line.substring(1, f1);
			int f2 = line.indexOf("}", f1 + 2);
			if (f2 != -1) {
				result[1] = line.substring(f1 + 2, f2);
				if (line.startsWith("{", f2 + 1)) {
					int f3 = line.indexOf("}", f2 + 2);
					if (f3 != -1) {
						result[2] = line.substring(f2 + 2, f3);
					}
				} else {
					result[2] = line.substring(f2 + 1);
				}
			}
		}

		return result;
	}

	/**
	 * ファイルを読み込み、行ごとに解析します。
	 * 
	 * @param file
	 */
	public void parse(File file) {
		// This is null when the file has no parent path.
		baseDir = file.getParent();
		try {
			// FileReader decodes with the platform default charset.
			String text = IOUtils.toString(new FileReader(file));
			// Lines are split on CRLF, LF or CR, whatever the platform line separator is.
			String[] lines = text.split("\r\n|\r|\n");
			for (int i = 0; i < lines.length; i++) {
				parseLine(lines[i]);
			}
		} catch (IOException e) {
			// Lines parsed before the failure remain in subList.
			e.printStackTrace();
		}
	}

	public String getBaseDir() {
		return baseDir;
	}

	public void setBaseDir(String baseDir) {
		this.baseDir = baseDir;
	}


	public double getFrameRate() {
		return frameRate;
	}


	public void setFrameRate(double frameRate) {
		this.frameRate = frameRate;
	}


	public String[] getImageExtensions() {
		return imageExtensions;
	}


	public void setImageExtensions(String[] imageExtensions) {
		this.imageExtensions = imageExtensions;
	}


	public List getSubList() {
		return subList;
	}


	public void setSubList(List subList) {
		this.subList = subList;
	}
}
