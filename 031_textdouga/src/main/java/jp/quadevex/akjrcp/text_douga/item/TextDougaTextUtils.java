/*
 * Breaks text into display lines that fit given pixel widths, measuring with the font metrics of a
 * graphics context taken from a shared 1x1 image. wrapText normalizes line endings and has
 * splitText cut the text into segments, in which each newline becomes an empty element. It then
 * fills lines greedily one character at a time, switching from the first-line width to the default
 * width as soon as any line is emitted. The public stringWidth gives the same measurement for a
 * single string.
 */
package jp.quadevex.akjrcp.text_douga.item;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 文字列に関するユーティリティクラス
 */
public class TextDougaTextUtils {
	/** logger */
	public static Log log = LogFactory.getLog(TextDougaTextUtils.class);

	/**
	 * Serves only as a source of Graphics for font measurement; nothing is drawn on it, so one
	 * pixel is enough.
	 */
	private static BufferedImage bimage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);

	/** 改行に使う文字 */
	public static char[] splitchars = new char[] { '\n' };

	/**
	 * フォントと各行に対する最大ピクセル幅を指定し、改行された文字列を得る。改行コードも変換する。
	 * 2行目移行の幅は最初の行の幅に等しくなる
	 * 
	 * @param line
	 *            改行を含む可能性のある文字列
	 * @param font
	 *            フォント
	 * @param maxwidth
	 *            各行の最大ピクセル幅
	 * @return 改行され配列となった文字列
	 */
	public static String[] wrapText(String line, Font font, int maxwidth) {
		return wrapText(line, font, maxwidth, maxwidth);
	}

	/**
	 * フォントと最大ピクセル幅を指定し、改行された文字列を得る。最初の行の幅はfirstMaxWidth
	 * 
	 * @param line
	 *            改行を含む可能性のある文字列
	 * @param font
	 *            フォント
	 * @param firstMaxWidth
	 *            最初の行の最大ピクセル幅
	 * @param defaultMaxWidth
	 *            2行目以降の最大ピクセル幅
	 * @return 改行され配列となった文字列
	 */
	public static String[] wrapText(String line, Font font, int firstMaxWidth, int defaultMaxWidth) {
		int maxwidth = firstMaxWidth;
		// CRLF is replaced before lone CR so that one CRLF yields one newline, not two.
		line = line.replaceAll("\r\n", "\n");
		line = line.replaceAll("\r", "\n");

		List<String> textList = new ArrayList<String>();

		Graphics g = bimage.getGraphics();
		g.setFont(font);
		FontMetrics fm = g.getFontMetrics();
		String[] tmpText = splitText(line);
		log.trace("separeted:" + tmpText.length);
		for (int i = 0; i < tmpText.length; i++) {
			log.info("(" + tmpText[i] + ")");
		}

		// Holds the line being filled; null means nothing is pending, which is how an empty
		// element tells a newline ending text apart from a blank line.
		String currentLine = null;
		for (int i = 0; i < tmpText.length; i++) {
			// An empty element is a newline: "ab\n" splits to "ab","" and yields ["ab",""],
			// "ab\ncd" yields ["ab","cd"], and "\n\n" yields ["",""].
			if (tmpText[i].equals("")) {
				if (currentLine != null) {
					textList.add(currentLine);
					maxwidth = defaultMaxWidth;
					currentLine = null;
					if (i == tmpText.length - 1) { // 末尾の改行は空行を追加
						textList.add("");
						maxwidth = defaultMaxWidth;
					}
				} else {
					textList.add("");
					maxwidth = defaultMaxWidth;
				}
			} else {
				boolean done = false;

				// A segment that still fits after the pending line is appended to it; otherwise
				// the pending line is emitted and the segment is wrapped from a fresh line at the
				// default width.
				if (currentLine != null) {
					String tmp = currentLine + tmpText[i];
					if (stringWidth(fm, tmp) > maxwidth) {
						textList.add(currentLine);
						maxwidth = defaultMaxWidth;
					} else {
						currentLine = currentLine + tmpText[i];
						done = true;
					}
				}
				if (!done) {
					String text = tmpText[i];
					String add = text.charAt(0) + "";
					// When the first line is narrower than the rest and not even the first
					// character fits it, the first line is left empty and the text starts on the
					// second line.
					if (firstMaxWidth != defaultMaxWidth && maxwidth == firstMaxWidth && stringWidth(fm, add) > maxwidth) {
						textList.add("");
						maxwidth = defaultMaxWidth;
					}

					// Greedy fill: a character moves to a new line only when adding it would
					// exceed the width, so every line holds at least one character even if that
					// character alone is wider than maxwidth.
					for (int j = 1; j < text.length(); j++) {
						if (stringWidth(fm, add + text.charAt(j)) > maxwidth) {
							textList.add(add);
							maxwidth = defaultMaxWidth;
							add = text.charAt(j) + "";
						} else {
							add = add + text.charAt(j);
						}
					}

					if (add.length() > 0) {
						currentLine = add;
					}
				}
			}
		}
		if (currentLine != null) {
			textList.add(currentLine);
		}
		g.dispose();
		return textList.toArray(new String[textList.size()]);
	}

	/**
	 * フォントを指定し指定した文字列のピクセル幅を得る
	 * 
	 * @param font
	 * @param text
	 * @return ピクセル幅
	 */
	public static int stringWidth(Font font, String text) {
		Graphics g = bimage.getGraphics();
		g.setFont(font);
		FontMetrics fm = g.getFontMetrics();
		int value = fm.stringWidth(text);
		log.trace(value + "px:" + text);
		g.dispose();
		return value;
	}

	/**
	 * FontMetricsを指定し指定した文字列のピクセル幅を得る
	 * 
	 * @param fm
	 * @param text
	 * @return ピクセル幅
	 */
	private static int stringWidth(FontMetrics fm, String text) {
		int value = fm.stringWidth(text);
		log.trace(value + "px:" + text);
		return value;
	}

	/**
	 * 文字列を適切に分割する。\nは単独の空文字の要素となる
	 * 
	 * @param text
	 * @return 分割された文字列
	 */
	private static String[] splitText(String text) {
		List<String> list = new ArrayList<String>();
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			boolean isSplit = false;
			for (int j = 0; j < splitchars.length; j++) {
				if (ch == splitchars[j]) {
					isSplit = true;
					break;
				}
			}
			if (isSplit) {
				if (ch == '\n') {
					if (buffer.length() > 0) {
						list.add(buffer.toString());
					}
					list.add("");
				} else {
					list.add(buffer.toString() + ch);
				}

				buffer = new StringBuffer();
			} else {
				buffer.append(ch);
			}
		}
		if (buffer.length() > 0) {
			list.add(buffer.toString());
		}
		return list.toArray(new String[list.size()]);
	}
}
