/*
 * Groups the VOB files of a DVD folder into title sets. open lists VIDEO_TS if it is present, else
 * the given folder, sorts the files by name, and files every VTS_nn_k.VOB match under its nn in
 * first-seen order. getTitleSets returns the result of the last open.
 */
package jp.quadevex.akjrcp.videotools.dvdtoxvid;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The title sets of a DVD folder: the drive's root (holding VIDEO_TS) or VIDEO_TS itself.
 */
public class DVDData {
	/**
	 * Case-insensitive, so vts_01_1.vob matches too; group 1 is the two-digit set number.
	 */
	private static final Pattern VOB = Pattern.compile("VTS_(\\d\\d)_(\\d)\\.VOB", Pattern.CASE_INSENSITIVE);
	private DVDTitleSet[] titleSets = new DVDTitleSet[0];

	public void open(File dvdDir) {
		File videoTs = new File(dvdDir, "VIDEO_TS");
		File[] files = (videoTs.isDirectory() ? videoTs : dvdDir).listFiles();
		// A missing or unreadable folder yields no title sets instead of an exception.
		if (files == null) {
			files = new File[0];
		}
		// by name: VTS_01_0, VTS_01_1, ..., VTS_02_0, ...
		Arrays.sort(files);
		Map<String, DVDTitleSet> sets = new LinkedHashMap<String, DVDTitleSet>();
		for (int i = 0; i < files.length; i++) {
			Matcher m = VOB.matcher(files[i].getName());
			if (m.matches()) {
				if (!sets.containsKey(m.group(1))) {
					sets.put(m.group(1), new DVDTitleSet());
				}
				sets.get(m.group(1)).addFile(files[i]);
			}
		}
		titleSets = sets.values().toArray(new DVDTitleSet[sets.size()]);
	}

	public DVDTitleSet[] getTitleSets() {
		return titleSets;
	}
}
