/*
 * One SRT entry whose times are TimeData objects; the setters replace the object rather than
 * change it, and toString renders the whole entry block with CRLF line ends.
 */
package jp.quadevex.akjrcp.subtitle.srt;

/**
 * One SRT entry: number, start, end and text (lines joined with "\n").
 */
public class SRTObject {
	private int index;
	private TimeData start = new TimeData(0);
	private TimeData end = new TimeData(0);
	private String text = "";

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setStartTime(long time) {
		start = new TimeData(time);
	}

	public void setEndTime(long time) {
		end = new TimeData(time);
	}

	public TimeData getStartTime() {
		return start;
	}

	public TimeData getEndTime() {
		return end;
	}

	public TimeData getStart() {
		return start;
	}

	public TimeData getEnd() {
		return end;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String toString() {
		// Example: index 2, 1500 to 3000 ms, text "a\nb" gives "2", "00:00:01,500 -->
		// 00:00:03,000", "a" and "b", each followed by CRLF.
		return index + "\r\n" + start + " --> " + end + "\r\n" + text.replace("\n", "\r\n") + "\r\n";
	}
}
