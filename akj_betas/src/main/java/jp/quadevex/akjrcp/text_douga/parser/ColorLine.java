/*
 * A script line that carries a colour value already parsed into an int.
 */
package jp.quadevex.akjrcp.text_douga.parser;

/** #RRGGBB */
public class ColorLine extends DataLine {
	private int color;

	public ColorLine(String line, int color) {
		super(line);
		this.color = color;
	}
	public int getColor() {
		return color;
	}
}
