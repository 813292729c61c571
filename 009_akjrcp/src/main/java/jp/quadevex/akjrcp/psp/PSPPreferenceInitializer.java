/*
 * Builds the built-in list of PSP movie encoding presets and registers it as the default of one
 * preference in the plugin's store. A few named templates come first, followed by every
 * combination of frame size, frame rate, video bitrate and audio bitrate from fixed tables,
 * generated in five nested-loop blocks. The list order becomes the order of the serialized array.
 * The whole list is turned into one string by PSPMovieSettingEditor.toStoreString and stored with
 * setDefault, so a value the user has saved still takes precedence and only the fallback changes.
 */
package jp.quadevex.akjrcp.psp;

import java.util.ArrayList;
import java.util.List;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class PSPPreferenceInitializer extends AbstractPreferenceInitializer {

	/**
	 * A public no-argument constructor lets the preferences runtime create this initializer from
	 * its extension declaration.
	 */
	public PSPPreferenceInitializer() {
	}

	/**
	 * Produces 11 named templates plus 1512 generated entries, 1523 in all. Each loop block yields
	 * 2 rates × 9 video bitrates × 4 audio bitrates = 72 settings per size, so a block over 5
	 * sizes gives 360, over 4 sizes 288 and over 3 sizes 216, and the blocks run 360 + 288 + 216 +
	 * 360 + 288.
	 */
	public void initializeDefaultPreferences() {
		// The plugin's shared store, the same one PSPSettingPage binds its field editors to.
		IPreferenceStore store = Akj_betasPlugin.getDefault()
				.getPreferenceStore();
		
		// Insertion order is kept all the way to the stored string, so the templates appear ahead
		// of the generated combinations.
		List<PSPMovieSetting> settingList = new ArrayList<PSPMovieSetting>();

		PSPMovieSetting setting;
		// 用途ごとのテンプレート
		setting = new PSPMovieSetting();
		// The codec is only ever 0 or 1 in this method, and the comment text is the label each
		// template carries.
		setting.setVideoCodec(1);
		setting.setVideoSize("320x240");
		setting.setVideoBitrate(768);
		setting.setVideoRate(29.97);
		setting.setAudioBitrate(96);
		setting.setAudioChannel(1);
		setting.setAudioRate(24000);
		setting.setHighQuality(false);
		setting.setComment("ニコニコ低品質");
		settingList.add(setting);

		setting = new PSPMovieSetting();
		setting.setVideoCodec(1);
		setting.setVideoSize("368x272");
		setting.setVideoBitrate(520);
		setting.setVideoRate(29.97);
		setting.setAudioBitrate(128);
		setting.setAudioChannel(1);
		setting.setAudioRate(48000);
		setting.setHighQuality(true);
		setting.setComment("ニコニコ中品質");
		settingList.add(setting);

		setting = new PSPMovieSetting();
		setting.setVideoCodec(1);
		setting.setVideoSize("368x272");
		setting.setVideoBitrate(768);
		setting.setVideoRate(29.97);
		setting.setAudioBitrate(128);
		setting.setAudioChannel(2);
		setting.setAudioRate(48000);
		setting.setHighQuality(true);
		setting.setComment("ニコニコ高品質");
		settingList.add(setting);

		setting = new PSPMovieSetting();
		setting.setVideoCodec(0);
		setting.setVideoSize("320x240");
		setting.setVideoBitrate(384);
		setting.setVideoRate(29.97);
		setting.setAudioBitrate(96);
		setting.setAudioChannel(1);
		setting.setAudioRate(24000);
		setting.setHighQuality(false);
		setting.setComment("Youtube");
		settingList.add(setting);

		setting = new PSPMovieSetting();
		setting.setVideoCodec(1);
		setting.setVideoSize("368x272");
		setting.setVideoBitrate(1536);
		setting.setVideoRate(29.97);
		setting.setAudioBitrate(192);
		setting.setAudioChannel(2);
		setting.setAudioRate(48000);
		setting.setHighQuality(true);
		setting.setComment("TV高品質");
		settingList.add(setting);

		setting = new PSPMovieSetting();
		setting.setVideoCodec(1);
		setting.setVideoSize("320x240");
		setting.setVideoBitrate(384);
		setting.setVideoRate(29.97);
		setting.setAudioBitrate(320);
		setting.setAudioChannel(2);
		setting.setAudioRate(48000);
		setting.setHighQuality(false);
		setting.setComment("ニコニコ高音質");
		settingList.add(setting);

		setting = new PSPMovieSetting();
		setting.setVideoCodec(0);
		setting.setVideoSize("320x240");
		setting.setVideoBitrate(768);
		setting.setVideoRate(29.97);
		setting.setAudioBitrate(96);
		setting.setAudioChannel(2);
		setting.setAudioRate(48000);
		setting.setHighQuality(false);
		setting.setComment("TV");
		settingList.add(setting);

		// Four templates share the label "DVD" and differ only in frame size (480x272, 720x480,
		// 360x270, 480x270) and in video bitrate, which is 1536 for 720x480 and 768 for the rest.
		setting = new PSPMovieSetting();
		setting.setVideoCodec(1);
		setting.setVideoSize("480x272");
		setting.setVideoBitrate(768);
		setting.setVideoRate(29.97);
		setting.setAudioBitrate(128);
		setting.setAudioChannel(2);
		setting.setAudioRate(48000);
		setting.setHighQuality(true);
		setting.setComment("DVD");
		settingList.add(setting);

		setting = new PSPMovieSetting();
		setting.setVideoCodec(1);
		setting.setVideoSize("720x480");
		setting.setVideoBitrate(1536);
		setting.setVideoRate(29.97);
		setting.setAudioBitrate(128);
		setting.setAudioChannel(2);
		setting.setAudioRate(48000);
		setting.setHighQuality(true);
		setting.setComment("DVD");
		settingList.add(setting);

		setting = new PSPMovieSetting();
		setting.setVideoCodec(1);
		setting.setVideoSize("360x270");
		setting.setVideoBitrate(768);
		setting.setVideoRate(29.97);
		setting.setAudioBitrate(128);
		setting.setAudioChannel(2);
		setting.setAudioRate(48000);
		setting.setHighQuality(true);
		setting.setComment("DVD");
		settingList.add(setting);

		setting = new PSPMovieSetting();
		setting.setVideoCodec(1);
		setting.setVideoSize("480x270");
		setting.setVideoBitrate(768);
		setting.setVideoRate(29.97);
		setting.setAudioBitrate(128);
		setting.setAudioChannel(2);
		setting.setAudioRate(48000);
		setting.setHighQuality(true);
		setting.setComment("DVD");
		settingList.add(setting);

		//標準
		String[] size = { "160x112", "320x240", "360x270", "368x272", "720x480" };
		// size2 holds sizes that are not in size, while size3 repeats 160x112 and 320x240 from
		// size and 192x112 from size2. size3 is the only table used with codec 0 below.
		String[] size2 = { "192x112", "368x208", "480x270", "480x272" };
		String[] size3 = { "160x112", "192x112", "320x240" };
		double[] rate = { 14.985, 29.97 };
		int[] bitrate = { 384, 448, 512, 640, 768, 896, 1024, 1152, 1536 };
		int[] abitrate = { 48, 96, 128, 192 };

		// These first two blocks never call setHighQuality, so their entries keep whatever
		// PSPMovieSetting starts with for that flag.
		for (int i = 0; i < size.length; i++) {
			for (int j = 0; j < rate.length; j++) {
				for (int k = 0; k < bitrate.length; k++) {
					for (int l = 0; l < abitrate.length; l++) {

						setting = new PSPMovieSetting();
						setting.setVideoCodec(1);
						setting.setVideoSize(size[i]);
						setting.setVideoRate(rate[j]);
						setting.setVideoBitrate(bitrate[k]);
						setting.setAudioBitrate(abitrate[l]);
						// The lowest audio bitrate, 48, gets mono at 24000 Hz, and every other
						// audio bitrate gets stereo at 48000 Hz. For example, abitrate 96 gives
						// channel 2 and rate 48000.
						if (abitrate[l] == 48) {
							setting.setAudioChannel(1);
							setting.setAudioRate(24000);
						} else {
							setting.setAudioChannel(2);
							setting.setAudioRate(48000);
						}
						settingList.add(setting);
					}
				}
			}
		}

		for (int i = 0; i < size2.length; i++) {
			for (int j = 0; j < rate.length; j++) {
				for (int k = 0; k < bitrate.length; k++) {
					for (int l = 0; l < abitrate.length; l++) {

						setting = new PSPMovieSetting();
						setting.setVideoCodec(1);
						setting.setVideoSize(size2[i]);
						setting.setVideoRate(rate[j]);
						setting.setVideoBitrate(bitrate[k]);
						setting.setAudioBitrate(abitrate[l]);
						if (abitrate[l] == 48) {
							setting.setAudioChannel(1);
							setting.setAudioRate(24000);
						} else {
							setting.setAudioChannel(2);
							setting.setAudioRate(48000);
						}
						settingList.add(setting);
					}
				}
			}
		}

		// Same loop shape as above but with codec 0 and the size3 table, giving 3 × 72 = 216
		// entries.
		for (int i = 0; i < size3.length; i++) {
			for (int j = 0; j < rate.length; j++) {
				for (int k = 0; k < bitrate.length; k++) {
					for (int l = 0; l < abitrate.length; l++) {

						setting = new PSPMovieSetting();
						setting.setVideoCodec(0);
						setting.setVideoSize(size3[i]);
						setting.setVideoRate(rate[j]);
						setting.setVideoBitrate(bitrate[k]);
						setting.setAudioBitrate(abitrate[l]);
						if (abitrate[l] == 48) {
							setting.setAudioChannel(1);
							setting.setAudioRate(24000);
						} else {
							setting.setAudioChannel(2);
							setting.setAudioRate(48000);
						}
						settingList.add(setting);
					}
				}
			}
		}
		//高画質
		for (int i = 0; i < size.length; i++) {
			for (int j = 0; j < rate.length; j++) {
				for (int k = 0; k < bitrate.length; k++) {
					for (int l = 0; l < abitrate.length; l++) {

						setting = new PSPMovieSetting();
						setting.setVideoCodec(1);
						setting.setVideoSize(size[i]);
						setting.setVideoRate(rate[j]);
						setting.setVideoBitrate(bitrate[k]);
						setting.setAudioBitrate(abitrate[l]);
						if (abitrate[l] == 48) {
							setting.setAudioChannel(1);
							setting.setAudioRate(24000);
						} else {
							setting.setAudioChannel(2);
							setting.setAudioRate(48000);
						}
						// This is the only difference from the first block, so each of its 360
						// size, rate and bitrate combinations appears twice, once with the flag
						// set here.
						setting.setHighQuality(true);
						settingList.add(setting);
					}
				}
			}
		}

		for (int i = 0; i < size2.length; i++) {
			for (int j = 0; j < rate.length; j++) {
				for (int k = 0; k < bitrate.length; k++) {
					for (int l = 0; l < abitrate.length; l++) {

						setting = new PSPMovieSetting();
						setting.setVideoCodec(1);
						setting.setVideoSize(size2[i]);
						setting.setVideoRate(rate[j]);
						setting.setVideoBitrate(bitrate[k]);
						setting.setAudioBitrate(abitrate[l]);
						if (abitrate[l] == 48) {
							setting.setAudioChannel(1);
							setting.setAudioRate(24000);
						} else {
							setting.setAudioChannel(2);
							setting.setAudioRate(48000);
						}
						// Repeats the size2 block with the flag set. There is no high-quality pass
						// for codec 0 or for size3.
						setting.setHighQuality(true);
						settingList.add(setting);
					}
				}
			}
		}

		// The array passed to toArray is sized exactly to the list, so the list fills it rather
		// than allocating another.
		String value = PSPMovieSettingEditor.toStoreString(settingList
				.toArray(new PSPMovieSetting[settingList.size()]));
		
		// The key is written as a literal here, so code that reads the presets must use exactly
		// "pspsetting.movie_settings".
		store.setDefault("pspsetting.movie_settings", value);
		// No PSP2 converter data default: dropsomething2.psp is not in the program.
	}
}
