/*
 * Supplies a preference field editor whose combo box is filled from YoutubeDLUtils.fmts. A static
 * helper turns a chosen label back into a numeric format code.
 */
package jp.quadevex.akjrcp.youtubedl;

import jp.quadevex.akjrcp.ui.CComboFieldEditor;
import jp.quadevex.akjrcp.util.YoutubeDLUtils;

import org.eclipse.swt.widgets.Composite;

public class YoutubeDLFmtFieldEditor extends CComboFieldEditor {

	public YoutubeDLFmtFieldEditor(String name, String label, int width,
			Composite fieldEditorParent) {
		super(name, label, width, fieldEditorParent);
	}

	public YoutubeDLFmtFieldEditor(String name, String label,
			Composite fieldEditorParent) {
		super(name, label, fieldEditorParent);
	}

	@Override
	public void addValues() {
		// Entries are added in array order, so the combo list mirrors the order of
		// YoutubeDLUtils.fmts.
		for (int i = 0; i < YoutubeDLUtils.fmts.length; i++) {
			getCComboControl().add(YoutubeDLUtils.fmts[i]);
		}

	}

	// reads the number inside parentheses, or the whole label when it has none
	public static int parseFormat(String label) {
		int ret = 0;
		int s = label.indexOf("(");
		if (s != -1) {
			// The search for ")" starts after "(", so for "mp4 (18)" the text between them is
			// "18", giving 18.
			int e = label.indexOf(")", s + 1);
			if (e != -1) {
				String num = label.substring(s + 1, e);
				try {
					ret = Integer.parseInt(num);
				} catch (Exception ex) {
				}
				// Text between the parentheses that is not numeric is swallowed here, and 0 is
				// returned.
				return ret;
			}
		}
		// This is reached with no "(" or no closing ")". A label such as "22" parses to 22, and a
		// non-numeric label throws NumberFormatException.
		ret = Integer.parseInt(label);
		return ret;
	}

}
