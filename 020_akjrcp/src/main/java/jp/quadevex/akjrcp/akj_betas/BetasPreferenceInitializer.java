/*
 * Registers fallback values in the plugin's preference store for the first run, covering encoder
 * choices, external tool locations, the PSP quality preset, H.264 settings text and general video
 * and audio parameters. Each value is set with setDefault, so it applies only to keys the user has
 * not stored a value for.
 */
package jp.quadevex.akjrcp.akj_betas;

import java.io.IOException;
import java.io.InputStream;

import jp.quadevex.akjrcp.psp.PSPHQFieldEditor;
import jp.quadevex.akjrcp.util.DefaultSetter;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class BetasPreferenceInitializer extends AbstractPreferenceInitializer {


	@Override
	public void initializeDefaultPreferences() {
		IPreferenceStore preferenceStore = Akj_betasPlugin.getDefault().getPreferenceStore();

		preferenceStore.setDefault("explorer.export_same_directory", true);

		preferenceStore.setDefault("wmvsetting.video",  "wmv2");
		preferenceStore.setDefault("wmvsetting.audio", "wmav1");

		preferenceStore.setDefault("avisetting.video", "msmpeg4v2");
		preferenceStore.setDefault("avisetting.audio", "copy");

		preferenceStore.setDefault("mpegsetting.video", "mpeg1video");
		preferenceStore.setDefault("mpegsetting.audio", "mp2");

		preferenceStore.setDefault("mpegsetting.mpeg_type", "mpeg_type_vbr");

		preferenceStore.setDefault("mpegconvert.avisynth", false);

		preferenceStore.setDefault("mpegconvert.video_bitrate", 90);


		// The mplex location is not fixed: DefaultSetter.setFilePath receives this list of
		// candidate install locations for the key.
		DefaultSetter.setFilePath(
				preferenceStore,
				"videotools.path_mplex",
				new String[]{
						"c:\\Program Files\\akj_friends_2007_july\\dvdauthor\\mplex.exe",
						"c:\\Program Files\\DVDStyler\\dvdauthor\\mplex.exe",
						"c:\\Program Files\\akj_friends_2006_autumn\\dvdauthor\\mplex.exe",
				});


		// The mplayer candidates are built by DefaultSetter.toInstalledDirectory from a relative
		// path and two absolute fallbacks, then handed to setFilePath like the mplex list.
		DefaultSetter.setFilePath(
				preferenceStore,
				"videotools.path_mplayer",
				DefaultSetter.toInstalledDirectory(
						new String[]{	"mplayer\\mplayer.exe" },
						new String[]{
								"c:\\Program Files\\MediaCoder\\codecs\\mplayer.exe",
								"c:\\Program Files\\MediaCoder\\mplayer\\mplayer.exe"
						}));


		// The first entry of PSPHQFieldEditor.HQSettings becomes the default quality preset, so
		// reordering that array changes the default.
		preferenceStore.setDefault("ppssetting.hqsetting", PSPHQFieldEditor.HQSettings[0]);


		try{
			// The H.264 settings default is the whole text of a bundled resource, decoded as
			// Shift-JIS; an IOException is only printed, and the key then gets no default.
			InputStream is = this.getClass().getResourceAsStream("/jp/quadevex/akjrcp/dropsomething/resource/h264settings.txt");
			String encode = "SJIS";
			String text;
			text = IOUtils.toString(is, encode);
			preferenceStore.setDefault("h264setting.h264_settings", text);
		}catch(IOException ex){
			ex.printStackTrace();
		}


		String os = System.getProperty("os.name");
		try{
			// Most of these values are stored as strings, but the sample rate is stored as an int,
			// so readers must use the matching getter type.
			preferenceStore.setDefault("video_fps", "30");
			preferenceStore.setDefault("video_bitrate", "756");
			preferenceStore.setDefault("image_time", "00:00:05");
			preferenceStore.setDefault("export.wave.channel", "2");
			preferenceStore.setDefault("export.wave.samplerate",48000);
			preferenceStore.setDefault("audio_bitrate","96");
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
