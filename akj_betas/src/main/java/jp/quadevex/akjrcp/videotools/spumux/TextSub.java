package jp.quadevex.akjrcp.videotools.spumux;

/**
 * One textsub entry of a spumux XML: the subtitle file and how it is drawn.
 */
public class TextSub {
	private String filename;
	private String font;
	private String characterset = "UTF-8";
	private double fontsize = 28.0;
	private String alignment = "bottom";

	public TextSub(String filename) {
		this.filename = filename;
	}

	public String getFilename() {
		return filename;
	}

	public String getFont() {
		return font;
	}

	public void setFont(String font) {
		this.font = font;
	}

	public String getCharacterset() {
		return characterset;
	}

	public void setCharacterset(String characterset) {
		this.characterset = characterset;
	}

	public double getFontsize() {
		return fontsize;
	}

	public String getAlignment() {
		return alignment;
	}
}
