/*
 * Splits text into lines that fit a width and keeps one TextLayout per line, all built with the
 * given Graphics2D's font render context. The constructor does the wrapping and layout in one
 * step; getShapes turns each layout into an outline placed at that line's own baseline origin and
 * caches the result, and getBounds estimates the block size from the font size and lineMargin.
 * Callers position the lines themselves, stepping down once per line.
 */
package jp.quadevex.akjrcp.draw;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;

import jp.quadevex.akjrcp.text_douga.item.TextUtils;

/**
 * 複数行のテキストレイアウトクラス
 * 
 */
public class TextLinesLayout {

	private String[] texts;
	private TextLayout[] textLayouts;
	private Font font;
	private int lineMargin = 6;
	/**
	 * Built on the first getShapes call and then reused; setFont changes neither the layouts nor
	 * these shapes.
	 */
	private Shape[] shapes;

	
	/**
	 * フォント
	 * 
	 * @return フォント
	 */
	public Font getFont() {
		return font;
	}

	/**
	 * フォント
	 * 
	 * @param font
	 *            フォント;
	 */
	public void setFont(Font font) {
		this.font = font;
	}

	/**
	 * Wraps text to maxWidth through TextUtils and lays out each line; the TextLayout constructor
	 * rejects an empty string, so every wrapped line must contain at least one character.
	 */
	public TextLinesLayout(Graphics2D g2, Font font, String text,
			int maxWidth) {
		this.font = font;
		texts = wrapText(font, text, maxWidth);
		textLayouts = new TextLayout[texts.length];
		for (int i = 0; i < textLayouts.length; i++) {
			textLayouts[i] = makeStringLaytou(getTextAt(i), font, g2);
		}
	}
	
	public String getTextAt(int index) {
		return texts[index];
	}
	
	public TextLayout getTextLayoutAt(int index) {
		return textLayouts[index];
	}
	
	/**
	 * テキストレイアウトを作成
	 * 
	 * @param text
	 * @param font
	 * @param g2
	 * @return
	 */
	public TextLayout makeStringLaytou(String text, Font font,
			Graphics2D g2)
	{
		// テキストレイアウト作成
		TextLayout textLayout;
		textLayout = new TextLayout(text, font, g2
				.getFontRenderContext());
		return textLayout;
	}
	
	/**
	 * テキストを設定した幅で折り返す
	 * 
	 * 
	 * @param font
	 * @param text
	 * @param maxwidth
	 * @return
	 */
	public String[] wrapText(Font font, String text, int maxwidth) {
		return TextUtils.wrapText(text, font, maxwidth);
	}

	public Shape[] getShapes() {
		if (shapes == null) {
			shapes = new Shape[textLayouts.length];
			for (int i = 0; i < shapes.length; i++) {
				shapes[i] = textLayouts[i].getOutline(new AffineTransform());
			}
		}
		return shapes;
	}
	
	/**
	 * テキストの大きさを取得
	 * @return テキストの大きさを取得
	 */
	public Rectangle getBounds() {
		Rectangle rect = new Rectangle();
		// Each line counts as font-size tall, with lineMargin between lines: 3 lines at size 18
		// give 3 * 18 + 2 * 6 = 66.
		rect.height = textLayouts.length * font.getSize() + (textLayouts.length - 1) * lineMargin;
		for (int i = 0; i < textLayouts.length; i++) {
			// Width is taken from the widest outline's bounds, which follow the drawn glyphs
			// rather than the advance.
			rect.width = Math.max(rect.width, textLayouts[i].getOutline(new AffineTransform()).getBounds().width);
		}

		return rect;
	}

	public TextLayout[] getTextLayouts() {
		return textLayouts;
	}

	public String[] getTexts() {
		return texts;
	}

}
