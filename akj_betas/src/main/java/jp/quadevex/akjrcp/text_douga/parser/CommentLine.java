/*
 * A script line kept only as its raw text, with no extra data.
 */
package jp.quadevex.akjrcp.text_douga.parser;

public class CommentLine extends DataLine {
	public CommentLine(String line) {
		super(line);
	}
}
