package jp.quadevex.akjrcp.text_douga.parser;

/** A URL line; absolutePath is where it is downloaded to. */
public class URLLine extends DataLine {
	private String absolutePath;

	public URLLine(String line) {
		super(line);
	}
	/**
	 * Null until setAbsolutePath is called.
	 */
	public String getAbsolutePath() {
		return absolutePath;
	}
	public void setAbsolutePath(String absolutePath) {
		this.absolutePath = absolutePath;
	}
}
