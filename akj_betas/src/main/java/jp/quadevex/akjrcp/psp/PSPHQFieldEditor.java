package jp.quadevex.akjrcp.psp;

import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * The H.264 high quality options for the PSP, as one line.
 */
public class PSPHQFieldEditor extends StringFieldEditor {
	/** the options PSPFFMpegPreference adds when HQ is on */
	public static final String[] HQSettings = { "-crf 21 -refs 3 -me_range 21 -g 250 -keyint_min 25 -sc_threshold 40 -qcomp 0.6 -qmin 7 -qmax 35" };

	/**
	 * HQSettings holds all options as a single space-separated entry, which fits the one-line
	 * editor.
	 */
	public PSPHQFieldEditor(String name, String labelText, int width, Composite parent) {
		super(name, labelText, width, parent);
	}
}
