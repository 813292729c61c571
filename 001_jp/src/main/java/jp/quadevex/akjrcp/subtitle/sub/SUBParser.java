/*
 * Reads a frame-based subtitle file line by line into subList, keeping each cue line as a
 * SUBObject and every other line as a TextObject. getSubDataList then turns the cues into
 * StandardSubObject items with millisecond times. Frames are converted at that call, not while
 * parsing, so the frameRate then in force applies to every cue. That includes a rate read from a
 * FrameRate= line anywhere in the file.
 */
package jp.quadevex.akjrcp.subtitle.sub;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import jp.quadevex.akjrcp.subtitle.StandardSubObject;
import jp.quadevex.akjrcp.subtitle.SubUtils;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.SystemUtils;

/**
 * サブタイトルのファイルをパースするクラスです。
 * 
 */
public class SUBParser {
	/**
	 * Keeps cues and other lines in file order; parse only appends, so parsing twice accumulates
	 * both files.
	 */
	List subList = new Vector();
	String baseDir;
	/**
	 * Frames per second used until a FrameRate= line or setFrameRate changes it.
	 */
	private double frameRate = 29.97;
	private String[] imageExtensions = SubUtils.getDefaultImageExtensions();

	public SUBParser() {
	}

	/**
	 * Truncates toward zero; e.g. frame 300 at 29.97 gives 300000 / 29.97 = 10010 ms.
	 */
	public long getFrameTime(int frame) {
		long result = -1;
		result = (long) ((frame * 1000L) / frameRate);
		return result;
	}

	private void parseLine(String line) {
		if (line.startsWith("{")) {
			// ここが表示データ
			SUBObject data = new SUBObject();
			String[] splitValue = parseSplit(line);
			// parseSplit fills its parts in order, so a set end frame implies a set start frame; a
			// line with any part missing is dropped.
			if (splitValue[1] != null && splitValue[2] != null) {
				int start = Integer.parseInt(splitValue[0]);
				int end = Integer.parseInt(splitValue[1]);
				data.setStartFrame(start);
				data.setEndFrame(end);
				// データ
				data.setText(splitValue[2]);
				subList.add(data);
			}
		} else {
			// The FrameRate= line is also kept as a TextObject below.
			if (line.startsWith("FrameRate=")) {
				setFrameRate(Double.parseDouble(line.substring("FrameRate=".length())));
			}
			TextObject text = new TextObject();
			text.setText(line);
			subList.add(text);
		}
	}

	public List getSubDataList() {
		List list = new Vector();
		for (int i = 0; i < subList.size(); i++) {
			if (subList.get(i) instanceof SUBObject) {
				SUBObject subobject = (SUBObject) subList.get(i);
				StandardSubObject standard = new StandardSubObject();
				standard.setStartTime(getFrameTime(subobject.getStartFrame()));
				standard.setEndTime(getFrameTime(subobject.getEndFrame()));
				String text = subobject.getText();
				// After stripping one outer pair of braces, text ending in a known image extension
				// becomes the image path; other text gets "|" turned into line breaks.
				if (isImagePath(text)) {
					String path = getInText(text);
					standard.setImagePath(path);
				} else {
					standard.setText(subobject.getPrintString());
				}
				list.add(standard);
			}
		}
		return list;
	}

	private String getInText(String text) {
		if (text.startsWith("{") && text.endsWith("}")) {
			return text.substring(1, text.length() - 1);
		}
		return text;
	}

	private boolean isImagePath(String line) {
		String text = getInText(line);
		for (int i = 0; i < imageExtensions.length; i++) {
			// Only the text is lower-cased, so an extension matches only if it is given in lower
			// case.
			if (text.toLowerCase().endsWith(imageExtensions[i]))
				return true;
		}
		return false;
	}

	/**
	 * Splits "{start}{end}{text}"; e.g. "{10}{20}{Hello}" gives "10", "20" and "Hello". The text
	 * stops at its first "}", so a brace inside it cuts the text short.
	 */
	public static String[] parseSplit(String line) {
		String[] result = new String[3];
		// 開始フレーム、終了フレーム、テキストの順
		int f1 = line.indexOf("}{", 1);
		if (f1 != -1) {
			result[0] = line.substring(1, f1);
			int f2 = line.indexOf("}{", f1 + 2);
			if (f2 != -1) {
				result[1] = line.substring(f1 + 2, f2);
				int f3 = line.indexOf("}", f2 + 2);
				if (f3 != -1) {
					result[2] = line.substring(f2 + 2, f3);
				}
			}
		}
		return result;
	}

	public void parse(File file) {
		baseDir = file.getParent();
		FileReader reader = null;
		try {
			reader = new FileReader(file);
			String text = IOUtils.toString(reader);
			// Handles both LF and CRLF line endings; the reader decodes with the platform default
			// charset.
			String[] lines = text.split("\r?\n");
			for (int i = 0; i < lines.length; i++) {
				parseLine(lines[i]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(reader);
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
