/*
 * Offers a fixed list of download-format labels in a combo field editor and turns a chosen label
 * back into its format number. The list is static, so addValues and parseFormat share it without
 * any instance state.
 */
package jp.quadevex.akjrcp.youtubedl;

import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.ui.CComboFieldEditor;

import org.eclipse.swt.widgets.Composite;

public class YoutubeDLFmtFieldEditor extends CComboFieldEditor {
	
	 /**
	  * Each label starts with its format number in parentheses, which parseFormat reads back; the
	  * array order is the order shown in the combo.
	  */
	 public static final String[] fmts = {
		 "(17)" + Messages.getString("youtubedl.fmt_mobile") ,
		 "(00)" + Messages.getString("youtubedl.fmt_flv"),
		 "(34)" + Messages.getString("youtubedl.fmt_middle"),
		 "(18)" + Messages.getString("youtubedl.fmt_high"),
		 "(22)" + Messages.getString("youtubedl.fmt_hd")
	};


	public YoutubeDLFmtFieldEditor(String name, String labelText, int width,
			Composite parent) {
		super(name, labelText, width, parent);
	}


	public YoutubeDLFmtFieldEditor(String name, String labelText,
			Composite parent) {
		super(name, labelText, parent);
	}

	@Override
	public void addValues(){
		// Adds every label in array order to the combo control.
		for (int i = 0; i < fmts.length; i++){
			getCComboControl().add(fmts[i]);
		}
	}
	
	/**
	 * ラベル文字列からフォーマット番号を得る
	 * @param label フォーマットのラベル
	 * @return フォーマット番号
	 */

	public static int parseFormat(String label){
		int ret = 0;

		//丸括弧の中にフォーマット番号
		int s = label.indexOf("(");
		// For example, "(34)..." yields 34 and "(00)..." yields 0, while non-numeric text between
		// the brackets returns 0 instead of throwing.
		if (s != -1){
			int e = label.indexOf(")", s + 1);
			if (e != -1){
				String num = label.substring(s + 1,e);
				try {
					ret = Integer.parseInt(num);
					return ret;
				} catch(Exception e2){
					return ret;
				}
			}
		}

		// Reached only when there is no "(" or no ")" after it, so the whole label must be a plain
		// integer or parseInt throws NumberFormatException.
		ret = Integer.parseInt(label);
		return ret;
	}

}
