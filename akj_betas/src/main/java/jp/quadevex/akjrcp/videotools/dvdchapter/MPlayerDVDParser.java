package jp.quadevex.akjrcp.videotools.dvdchapter;

import java.io.File;

import com.galtazo.lib.standards.process.SimpleCommandExecuter;
import com.galtazo.lib.standards.process.SimpleProcessPrinter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads the titles and chapters of a DVD folder with "mplayer -identify", one title at a time.
 */
public class MPlayerDVDParser {
	public static Log log = LogFactory.getLog(MPlayerDVDParser.class);
	private String mplayerPath;

	public MPlayerDVDParser(String mplayerPath) {
		this.mplayerPath = mplayerPath;
	}

	public DVDInfomation parseDVD(File dvdDir) {
		DVDInfomation info = new DVDInfomation();
		// title 1 tells how many titles there are (none: not a DVD)
		for (int i = 1; i == 1 || i <= info.getTitles(); i++) {
			SimpleCommandExecuter executer = new SimpleCommandExecuter(new String[] { mplayerPath, "-dvd-device",
					dvdDir.getAbsolutePath(), "dvd://" + i, "-identify", "-frames", "0", "-vo", "null", "-ao", "null" });
			executer.execute();
			// The cast depends on the executer's default printer being a SimpleProcessPrinter.
			parse(((SimpleProcessPrinter) executer.getPrinter()).getLog(), info);
		}
		return info;
	}

	/** adds the chapters of one title ("" if none) from mplayer's output; nothing if no DVD was read */
	public static void parse(String output, DVDInfomation info) {
		String chapters = "";
		String[] lines = output.split("\r?\n");
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].startsWith("ID_DVD_TITLES=")) {
				// Throws NumberFormatException when the value is not a whole number.
				info.setTitles(Integer.parseInt(lines[i].substring("ID_DVD_TITLES=".length()).trim()));
			} else if (lines[i].startsWith("CHAPTERS:")) {
				// e.g. "CHAPTERS: 00:00:00.000,00:00:04.200," gives "00:00:00.000,00:00:04.200"
				chapters = lines[i].substring("CHAPTERS:".length()).trim().replaceAll(",$", "");
			}
		}
		if (output.contains("ID_DVD_TITLES=")) {
			info.addChapters(chapters);
		}
	}
}
