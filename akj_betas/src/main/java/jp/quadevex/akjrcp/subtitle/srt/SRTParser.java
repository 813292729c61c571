/*
 * Turns SRT text into an SRTList with a line-by-line state machine. A line holding "-->" opens an
 * entry, the lines after it become its text, and a blank line closes it. Number lines are skipped,
 * and entries are renumbered 1..n at the end.
 */
package jp.quadevex.akjrcp.subtitle.srt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads SRT text: number line, "start --> end" line, text lines, blank line.
 */
public class SRTParser {
	public static Log log = LogFactory.getLog(SRTParser.class);

	/**
	 * A read error is logged and the entries read so far are returned. The reader is closed.
	 */
	public SRTList parse(Reader reader) {
		SRTList list = new SRTList();
		BufferedReader in = new BufferedReader(reader);
		SRTObject current = null;
		try {
			String line;
			while ((line = in.readLine()) != null) {
				// A byte order mark survives decoding as U+FEFF at the start of the first line;
				// stripping it keeps that character out of the parsed text.
				if (line.startsWith("\uFEFF")) {
					line = line.substring(1);
				}
				int arrow = line.indexOf("-->");
				// Inside an open entry an arrow line is read as text, so each entry must end with
				// a blank line before the next begins.
				if (current == null && arrow != -1) {
					try {
						current = new SRTObject();
						current.setStartTime(TimeData.parse(line.substring(0, arrow)).getTime());
						// Only the first space-separated token after the arrow is the end time;
						// anything after it on the line is ignored.
						current.setEndTime(TimeData.parse(line.substring(arrow + 3).trim().split(" ")[0]).getTime());
					} catch (RuntimeException e) {
						log.warn("invalid time line:" + line);
						// A bad time line opens no entry, so its text lines are skipped until the
						// next arrow line.
						current = null;
					}
				} else if (current != null) {
					if (line.trim().length() == 0) {
						list.add(current);
						current = null;
					} else if (current.getText().length() == 0) {
						current.setText(line);
					} else {
						current.setText(current.getText() + "\n" + line);
					}
				}
			}
		} catch (IOException e) {
			log.warn("read failed:" + e.getMessage());
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		// Keeps the last entry when the text ends without a closing blank line.
		if (current != null) {
			list.add(current);
		}
		list.reindex();
		return list;
	}
}
