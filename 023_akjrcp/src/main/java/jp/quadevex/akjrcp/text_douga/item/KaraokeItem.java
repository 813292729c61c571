/*
 * Extends the text item with karaoke-style highlighting: as time passes, the non-whitespace
 * characters are selected one by one, and the painter overlays the select colour on the selected
 * part of each line. beforeWriteFrame turns the elapsed time into a count of fully selected
 * characters plus a fraction of the next one, stored in fields. getSelectionShape, called for each
 * line afterwards, turns that state into a rectangle on that line. Without explicit timing, the
 * item's duration is shared equally among the characters.
 */
package jp.quadevex.akjrcp.text_douga.item;

import java.awt.Rectangle;
import java.awt.Shape;

import org.apache.commons.lang.ArrayUtils;

public class KaraokeItem extends TextItem {
	
	private double[] timing;
	/**
	 * Characters skipped when counting and selecting, including the ideographic space U+3000.
	 */
	public static char[] whitespaces = new char[] { ' ','\t','\n','\u3000' };
	/**
	 * Number of characters whose timing has fully elapsed and the fraction of the next one;
	 * beforeWriteFrame writes both and getSelectionShape reads them.
	 */
	private int selectionStrings = 0;
	private double progressed = 0; 

	public KaraokeItem(String text) {
		super(text);
	}
	
	public String toString() {
		return "KaraokeItem:" + super.toString() + " timing="+ArrayUtils.toString(timing);
	}

	/**
	 * タイミング(単位:秒)<br>
	 * 
	 * 0番目には最初の待機時間を指定<br>
	 * 以降は各文字が強調されるまでの時間を指定します。<br>
	 * 
	 * @return タイミング(単位:秒)<br>
	 */
	public double[] getTiming() {
		return timing;
	}

	/**
	 * タイミング(単位:秒)<br>
	 * 
	 * 0番目には最初の待機時間を指定<br>
	 * 以降は各文字が強調されるまでの時間を指定します。<br>
	 * 
	 * @param timing
	 *            タイミング(単位:秒)<br>
	 */
	public void setTiming(double[] timing) {
		this.timing = timing;
	}

	@Override
	public void beforeWriteFrame(double time) {
		if (timing == null) {
			initDefaultTiming();
		}

		// Until the initial wait has passed, the state from the previous call is kept.
		if (time < timing[0]) {
			return;
		}
		// Walks the cumulative timing: with {0, 0.5, 0.5} at time 0.7, total 0 gives selection 0,
		// total 0.5 gives selection 1, and total 1.0 exceeds 0.7, so progressed = (0.7 - 0.5) /
		// 0.5 = 0.4.
		double total = 0.0;
		progressed = 0; 
		for (int i = 0; i < timing.length; i++) {
			total += timing[i];
			if (time >= total) {
				selectionStrings = i;
			} else {
				progressed = (time - (total - timing[i])) / timing[i]; //0.0 to 1.0
				log.info("progressed:" + progressed + " time="+time);
				break;
			}
		}
	}

	/**
	 * １つのテキスト要素の選択領域を取得
	 * @param index テキスト要素イデックス
	 * @return 選択領域
	 */
	@Override
	public Shape getSelectionShape(int index) {
		// With no character fully selected, the highlight only grows across the first character of
		// the first line, its width scaled by progressed.
		if (selectionStrings == 0) {
			if (progressed > 0 && progressed < 1) {
				Shape selected = textLinesLayout.getTextLayouts()[0].getLogicalHighlightShape(0,1);
				Rectangle rect = selected.getBounds();
				rect.width = (int)(rect.width * progressed);
				return rect;
			} else {
				return null;
			}
		}
		int total = 0;
		String[] lines = textLinesLayout.getTexts();
		// total counts the non-whitespace characters in the lines before i. A line is selected
		// once the count of selected characters passes the start of its range.
		for (int i=0; i <= index; i++) {
			int v = countNotWhiteSpace(lines[i]);
			log.warn("selectionStrings:" + selectionStrings + " v="+v);
			if (selectionStrings > total) {
				if (i == index) {
					// Turns the remaining count into a string offset: line "a b" with 2 characters
					// left gives 3, and a count beyond the line gives the whole line.
					int select = selectNotWhiteSpace(lines[i], selectionStrings - total);
					log.warn("selectionStrings:" + selectionStrings + " v="+v+" select="+select);
					Rectangle rectangle = new Rectangle();
					Shape selected = textLinesLayout.getTextLayouts()[i].getLogicalHighlightShape(0,select);
					
					rectangle.add(selected.getBounds());
					log.warn("added1:" + selected.getBounds());
					// The width of the next character, scaled by progressed, is added so the
					// current character fills gradually; at the end of a line, select+1 is past
					// the text and the exception is logged instead.
					if (progressed > 0 && progressed < 1) {
						try {
							Shape selected2 = textLinesLayout.getTextLayouts()[i].getLogicalHighlightShape(0,select+1);
							int dw = (int)((selected2.getBounds().width - selected.getBounds().width) * progressed);
							Rectangle rect = selected.getBounds();
							System.out.println("additional:"+dw);
							rect.width += dw;
							rectangle.add(rect);
							log.warn("added2:" + rect);
						} catch (Exception e) {
							log.warn(e.getMessage());
						}
					}
					
					return rectangle;
				}
			}
			total += v;
		}
		return null;
	}
	
	/**
	 * 空白以外の文字番号を取得
	 * @param selection
	 * @return
	 */
	private int selectNotWhiteSpace(String text,int selection) {
		if (selection == 0) return 0;
		int c = 0;
		for(int i=0; i<text.length(); i++) {
			boolean w = false;
			for(int j=0;j<whitespaces.length;j++) {
				if (text.charAt(i) == whitespaces[j]) {
					w = true;
				}
			}
			if (!w) {
				c++;
			}
			if (c == selection) {
				return i+1; //0- to 1-
			}
		}
		return text.length(); 
	}
	
	private int countNotWhiteSpace(String text) {
		int c = 0;
		for(int i=0; i<text.length(); i++) {
			boolean w = false;
			for(int j=0;j<whitespaces.length;j++) {
				if (text.charAt(i) == whitespaces[j]) {
					w = true;
				}
			}
			if (!w) {
				c++;
			}
		}
		return c;
	}


	/**
	 * Needs textLinesLayout, which writeFrame builds before calling beforeWriteFrame. For example,
	 * duration 2.1 with 4 characters gives {0, 0.5, 0.5, 0.5, 0.5}, so the last character
	 * completes 0.1 s before the item ends.
	 */
	private void initDefaultTiming() {
		int total = 0;
		String[] lines = textLinesLayout.getTexts();
		for (int i = 0; i < lines.length; i++) {
			total += countNotWhiteSpace(lines[i]);
		}
		double v = (this.duration - 0.1) / (total);
		timing = new double[total + 1];
		timing[0] = 0;
		for(int i=1; i<total+1; i++) {
			timing[i] = v;
		}
	}
}
