/*
 * Holds one subtitle cue as an inclusive start and end frame plus its text. Frame overlap is
 * counted one frame at a time, and ordering compares start frames only, so sorted lists run in
 * start order.
 */
package jp.quadevex.akjrcp.subtitle.sub;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

public class SUBObject implements Comparable {
	private int startFrame;
	private int endFrame;
	private String text;

	public String getPrintString() {
		String result = "";
		if (text != null)
			result = StringUtils.replace(text, "|", SystemUtils.LINE_SEPARATOR);
		return result;
	}

	public int getEndFrame() {
		return endFrame;
	}

	public void setEndFrame(int endFrame) {
		this.endFrame = endFrame;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getStartFrame() {
		return startFrame;
	}

	public void setStartFrame(int startFrame) {
		this.startFrame = startFrame;
	}

	public String toString() {
		return startFrame + "," + endFrame + "," + text;
	}

	public int getBetweenFrame() {
		return endFrame - startFrame;
	}

	public boolean contain(SUBObject data) {
		if (countContainFrame(data) > 0)
			return true;
		return false;
	}

	/**
	 * Counts frames of data's inclusive range that also lie in this range; e.g. this 10–20 and
	 * data 18–25 gives 3 (18, 19, 20).
	 */
	public int countContainFrame(SUBObject data) {
		int result = 0;
		for (int i = data.getStartFrame(); i <= data.getEndFrame(); i++) {
			if (i >= getStartFrame() && i <= getEndFrame())
				result++;
		}
		return result;
	}

	/**
	 * Any object that is not a SUBObject compares as equal.
	 */
	public int compareTo(Object o) {
		if (o instanceof SUBObject)
			return getStartFrame() - ((SUBObject) o).getStartFrame();
		return 0;
	}
}
