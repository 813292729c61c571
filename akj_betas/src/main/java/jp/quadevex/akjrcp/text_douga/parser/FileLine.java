package jp.quadevex.akjrcp.text_douga.parser;

import java.io.File;

/** A line naming an existing file or directory. */
public class FileLine extends DataLine {
	private String absolutePath;

	public FileLine(String line, String absolutePath) {
		super(line);
		this.absolutePath = absolutePath;
	}
	public String getAbsolutePath() {
		return absolutePath;
	}
	/**
	 * A new File is built on each call from the stored path.
	 */
	public File getFile() {
		return new File(absolutePath);
	}
}
