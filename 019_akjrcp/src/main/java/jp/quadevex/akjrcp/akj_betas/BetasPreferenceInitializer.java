/*
 * Registers default values in the plugin preference store: codec names for WMV, AVI and MPEG
 * output, the MPEG type, an avisynth flag and a video bitrate. setDefault only supplies fallbacks,
 * so any value the user has saved still takes precedence over these.
 */
package jp.quadevex.akjrcp.akj_betas;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * 設定のデフォルト値
 *
 */
public class BetasPreferenceInitializer extends AbstractPreferenceInitializer {

	public BetasPreferenceInitializer() {
	}

	public void initializeDefaultPreferences() {
        IPreferenceStore store = Akj_betasPlugin.getDefault().getPreferenceStore();
        store.setDefault("wmvsetting.video", "wmv1");
        store.setDefault("wmvsetting.audio", "wmav1");
        store.setDefault("avisetting.video", "msmpeg4v2");
        store.setDefault("avisetting.audio", "mp3");
        store.setDefault("mpegsetting.video", "mpeg1video");
        store.setDefault("mpegsetting.audio", "mp2");
        store.setDefault("mpegsetting.mpeg_type", "mpeg_type_vbr");
        store.setDefault("mpegconvert.avisynth", false);
        store.setDefault("mpegconvert.video_bitrate", 90);
	}

}
