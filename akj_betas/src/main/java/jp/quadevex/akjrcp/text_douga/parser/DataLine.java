/*
 * Base of every script line type; toString shows the subclass name and the raw text, e.g.
 * "TextLine:hello".
 */
package jp.quadevex.akjrcp.text_douga.parser;

/** One line of a script. */
public abstract class DataLine {
	private String line;

	public DataLine(String line) {
		this.line = line;
	}
	public String getLine() {
		return line;
	}
	public String toString() {
		return getClass().getSimpleName() + ":" + line;
	}
}
