/*
 * Holds SRT entries in insertion order. sort orders them by start, reindex renumbers them 1..n,
 * and toString adds a CRLF after each entry's block so entries are separated by a blank line.
 * convertStandardSubtitleDataList copies times and text into new StandardSubObjects.
 */
package jp.quadevex.akjrcp.subtitle.srt;

import java.util.ArrayList;
import java.util.List;

import jp.quadevex.akjrcp.subtitle.StandardSubObject;

/**
 * The entries of an SRT file; toString gives the file text.
 */
public class SRTList {
	private List<SRTObject> list = new ArrayList<SRTObject>();
	/**
	 * The charset the entries were read with, set by SubtitleUtils.loadSrt; toString does not use
	 * it.
	 */
	private String encoding;

	public int size() {
		return list.size();
	}

	public SRTObject getSRTObjectAt(int index) {
		return list.get(index);
	}

	public void add(SRTObject srt) {
		list.add(srt);
	}

	/**
	 * Orders the entries by start time.
	 */
	public void sort() {
		// List.sort is stable, so equal starts keep their relative order; entry numbers are not
		// touched, so call reindex afterwards.
		list.sort((a, b) -> Long.compare(a.getStart().getTime(), b.getStart().getTime()));
	}

	/**
	 * Numbers the entries from 1 in list order.
	 */
	public void reindex() {
		for (int i = 0; i < list.size(); i++) {
			list.get(i).setIndex(i + 1);
		}
	}

	public List<StandardSubObject> convertStandardSubtitleDataList() {
		List<StandardSubObject> ret = new ArrayList<StandardSubObject>();
		for (int i = 0; i < list.size(); i++) {
			StandardSubObject sub = new StandardSubObject();
			sub.setStartTime(list.get(i).getStart().getTime());
			sub.setEndTime(list.get(i).getEnd().getTime());
			sub.setText(list.get(i).getText());
			ret.add(sub);
		}
		return ret;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			buffer.append(list.get(i).toString() + "\r\n");
		}
		return buffer.toString();
	}
}
