/*
 * A script line with no text; its raw line is the empty string.
 */
package jp.quadevex.akjrcp.text_douga.parser;

public class EmptyLine extends DataLine {
	public EmptyLine() {
		super("");
	}
}
