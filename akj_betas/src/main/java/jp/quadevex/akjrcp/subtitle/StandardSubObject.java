package jp.quadevex.akjrcp.subtitle;

/**
 * One subtitle: start and end in milliseconds, a text or an image path. Sorted by start.
 */
public class StandardSubObject implements Comparable<StandardSubObject> {
	private long startTime;
	private long endTime;
	/**
	 * Text starts as "" so toString and saveAsSrt see no null unless one is set.
	 */
	private String text = "";
	private String imagePath;

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public double getStartTimeAsDouble() {
		// 1500 ms becomes 1.5 seconds.
		return startTime / 1000.0;
	}

	public double getEndTimeAsDouble() {
		return endTime / 1000.0;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	/**
	 * True when start-end overlaps this subtitle; touching ends do not overlap.
	 */
	public boolean intersect(long start, long end) {
		// A subtitle at 1000-2000 and a query of 2000-3000 give false.
		return start < endTime && end > startTime;
	}

	public int compareTo(StandardSubObject o) {
		// Only the start is compared, so equal starts tie and Arrays.sort, which is stable, keeps
		// their list order.
		return Long.compare(startTime, o.startTime);
	}

	public String toString() {
		return startTime + "-" + endTime + ":" + text;
	}
}
