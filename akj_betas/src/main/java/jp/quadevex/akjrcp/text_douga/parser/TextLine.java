/*
 * A script line treated as text; getText returns the raw line unchanged.
 */
package jp.quadevex.akjrcp.text_douga.parser;

public class TextLine extends DataLine {
	public TextLine(String line) {
		super(line);
	}
	public String getText() {
		return getLine();
	}
}
