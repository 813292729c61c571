/*
 * Registers default values for the text video settings in the Akj_betasPlugin preference store,
 * the same store both TextDouga preference pages edit, so their first-run fields and restored
 * defaults show these values.
 */
package jp.quadevex.akjrcp.text_douga.rcp;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.PlatformUI;

/**
 * Class used to initialize default preference values.
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {

	public PreferenceInitializer() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences()
	 */
	@Override
	public void initializeDefaultPreferences() {
		IPreferenceStore store = PlatformUI.getPreferenceStore();
		// Only this plug-in store receives the defaults; the keys come from the two page classes,
		// so renaming one changes both sides.
		store = Akj_betasPlugin.getDefault().getPreferenceStore();
		store.setDefault(TextDougaPage.VIDEO_FPS, "30");
		store.setDefault(TextDougaPage.VIDEO_SIZE, "320x240");
		store.setDefault(TextDougaAviPage.AVI_VIDEO_CODEC, "copy");
		store.setDefault(TextDougaAviPage.VIDEO_BITRATE, 2500);
		store.setDefault(TextDougaAviPage.AVI_AUDIO_CODEC, "pcm_s16le");
		store.setDefault(TextDougaAviPage.AUDIO_RATE, TextDougaAviPage.RATE_48000);
		store.setDefault(TextDougaAviPage.AUDIO_CHANNEL, 2);
		store.setDefault(TextDougaAviPage.AUDIO_BITRATE, 192);
	}

}
