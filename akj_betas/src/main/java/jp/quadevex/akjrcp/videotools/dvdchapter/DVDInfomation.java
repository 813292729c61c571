package jp.quadevex.akjrcp.videotools.dvdchapter;

import java.util.ArrayList;
import java.util.List;

/**
 * What mplayer told about a DVD: the chapter start times of each title.
 */
public class DVDInfomation {
	private int titles;
	/**
	 * One entry per title whose mplayer output held ID_DVD_TITLES, in title order.
	 */
	private List<String> chapters = new ArrayList<String>();

	public int getTitles() {
		return titles;
	}

	public void setTitles(int titles) {
		this.titles = titles;
	}

	public void addChapters(String chapter) {
		chapters.add(chapter);
	}

	/** one comma-separated list of chapter start times per title */
	public String[] getChapters() {
		return chapters.toArray(new String[chapters.size()]);
	}
}
