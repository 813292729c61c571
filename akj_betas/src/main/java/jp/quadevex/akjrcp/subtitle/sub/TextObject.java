package jp.quadevex.akjrcp.subtitle.sub;

/**
 * A line of a .sub file that is not a timed entry.
 */
public class TextObject {
	private String text;

	public String getText() {
		return text;
	}

	/**
	 * The text stays null until it is set.
	 */
	public void setText(String text) {
		this.text = text;
	}
}
