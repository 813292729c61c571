package jp.quadevex.akjrcp.akj_betas;

import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * Field editors shared by the preference pages.
 */
public class PreferenceUtils {

	/**
	 * the audio sample rates FLV takes (as FLVConvertTab's combo).
	 */
	public static FieldEditor createFLVAudioRateFieldEditor(String key, String label, Composite parent) {
		// Each label equals its stored value, so the store keeps the rate in Hz as text, for
		// example "22050".
		return new ComboFieldEditor(key, label, new String[][] { { "44100", "44100" }, { "22050", "22050" },
				{ "11025", "11025" } }, parent);
	}

	public static FieldEditor createAudioChannelFieldEditor(String key, String label, Composite parent) {
		// The labels are translated, but the stored values stay "1" and "2", so saved settings do
		// not depend on the language.
		return new ComboFieldEditor(key, label, new String[][] { { Messages.getString("monoral"), "1" },
				{ Messages.getString("stereo"), "2" } }, parent);
	}
}
