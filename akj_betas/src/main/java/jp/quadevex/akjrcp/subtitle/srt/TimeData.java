package jp.quadevex.akjrcp.subtitle.srt;

/**
 * A time in milliseconds, printed as SRT's HH:MM:SS,mmm.
 */
public class TimeData {
	private long time;

	public TimeData(long time) {
		this.time = time;
	}

	public long getTime() {
		return time;
	}

	/**
	 * Reads "HH:MM:SS,mmm" (a dot also separates the milliseconds).
	 */
	public static TimeData parse(String text) {
		String[] v = text.trim().split("[:,.]");
		// "01:02:03,450" gives (1*60+2)*60+3 = 3723 s, then 3723450 ms. Fewer than three fields,
		// or non-digits, throw a RuntimeException.
		long ms = ((Long.parseLong(v[0]) * 60 + Long.parseLong(v[1])) * 60 + Long.parseLong(v[2])) * 1000;
		if (v.length > 3) {
			// Milliseconds are added as written, so ",5" is 5 ms.
			ms += Long.parseLong(v[3]);
		}
		return new TimeData(ms);
	}

	public String toString() {
		// Negative times print as zero, and hours are not wrapped at 24.
		long t = time < 0 ? 0 : time;
		return String.format("%02d:%02d:%02d,%03d", t / 3600000, t / 60000 % 60, t / 1000 % 60, t % 1000);
	}
}
