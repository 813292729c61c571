/*
 * Moves subtitles between SRT files and in-memory lists. loadSrt decodes a file in the given
 * charset through SRTParser and records that charset on the SRTList it returns. saveAsSrt copies
 * start, end and text of each StandardSubObject into an SRTObject and writes the text that
 * SRTList.toString builds.
 */
package jp.quadevex.akjrcp.subtitle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import jp.quadevex.akjrcp.subtitle.srt.SRTList;
import jp.quadevex.akjrcp.subtitle.srt.SRTObject;
import jp.quadevex.akjrcp.subtitle.srt.SRTParser;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Loads and saves SRT files and names the image extensions a subtitle may point at.
 */
public class SubtitleUtils {

	/**
	 * A new array is built on each call, so a caller may change its copy without affecting others;
	 * every extension is lower case with its leading dot.
	 */
	public static String[] getDefaultImageExtensions() {
		return new String[] {".png", ".bmp", ".jpg", ".jpeg", ".gif"};
	}

	public static SRTList loadSrt(File file, String encoding) throws IOException {
		InputStreamReader reader = new InputStreamReader(new FileInputStream(file), encoding);
		try {
			SRTList list = new SRTParser().parse(reader);
			list.setEncoding(encoding);
			return list;
		} finally {
			// Closed here too even though SRTParser.parse closes it, so the file handle is
			// released if parse throws a runtime exception.
			IOUtils.closeQuietly(reader);
		}
	}

	/**
	 * Writes the subtitles in start order, numbered from 1, as UTF-8 with CRLF.
	 */
	public static void saveAsSrt(List<StandardSubObject> subtitles, File file) throws IOException {
		// The caller's list is copied before sorting, so its own order stays untouched;
		// Arrays.sort on objects is stable, so equal starts keep their list order.
		StandardSubObject[] subs = subtitles.toArray(new StandardSubObject[subtitles.size()]);
		java.util.Arrays.sort(subs);
		SRTList list = new SRTList();
		for (int i = 0; i < subs.length; i++) {
			SRTObject srt = new SRTObject();
			srt.setStartTime(subs[i].getStartTime());
			srt.setEndTime(subs[i].getEndTime());
			srt.setText(subs[i].getText());
			list.add(srt);
		}
		list.reindex();
		FileUtils.writeStringToFile(file, list.toString(), "UTF-8");
	}
}
