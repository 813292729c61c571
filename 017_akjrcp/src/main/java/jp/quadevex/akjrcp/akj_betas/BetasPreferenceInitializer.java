/*
 * Registers default preference values in two stores: the workbench-wide store receives paths to
 * external programs (ffmpeg, pure ffmpeg, python, youtube-dl), and this plug-in's own store
 * receives converter settings, FLV tab options, further tool paths, the PSP and H.264 presets and
 * general video and audio values. Only defaults are set, so values the user has saved take
 * precedence. Path defaults go through DefaultSetter with lists of candidate locations. Paths
 * inside the installed folder are wrapped by toInstalledDirectory, followed by absolute fallbacks.
 */
package jp.quadevex.akjrcp.akj_betas;

import java.io.IOException;

import jp.quadevex.akjrcp.psp.PSPHQFieldEditor;
import jp.quadevex.akjrcp.util.DefaultSetter;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.PlatformUI;

public class BetasPreferenceInitializer extends AbstractPreferenceInitializer {


	/**
	 * Invoked by the preference framework when defaults are needed; the second half needs
	 * Akj_betasPlugin.getDefault() to be non-null.
	 */
	public void initializeDefaultPreferences() {
		
		//public
		IPreferenceStore publicStore = PlatformUI.getPreferenceStore();
		
		// The first array holds paths relative to the install folder, written with backslashes;
		// the second holds absolute fallbacks for a Windows install and /usr/bin/ffmpeg.
		DefaultSetter.setFilePath(publicStore, "ffmpeg.ffmpeg_path", 
				DefaultSetter.toInstalledDirectory(
						new String[]{"ffmpeg\\ffmpeg.exe","ffmpeg\\bin\\ffmpeg.exe",
								"bin\\ffmpeg.exe",
								"ffmpeg.rev9133\\bin\\ffmpeg.exe",
								"ffmpeg.rev9017\\bin\\ffmpeg.exe"},
						new String[]{"C:\\Program Files\\MediaCoder\\codecs\\ffmpeg.exe", "/usr/bin/ffmpeg"}
						));
		
		// Only one relative candidate and an empty fallback list are given for the pure ffmpeg
		// binary.
		DefaultSetter.setFilePath(publicStore, "ffmpeg.pure_ffmpeg_path", 
				DefaultSetter.toInstalledDirectory(new String[]{"bin\\pure_ffmpeg.exe"},new String[]{}
						));

		
		//youtube-dl;
		DefaultSetter.setFilePath(publicStore, "youtubedl.path_python", new String[]{
				"c:\\python26\\python.exe",
		"c:\\python25\\python.exe",
		"c:\\python24\\python.exe", "/usr/bin/python3"});
		
		// This key and the next take a single relative candidate each and no absolute fallback.
		DefaultSetter.setFilePath(publicStore, "youtubedl.path_youtubedl.py",
				DefaultSetter.toInstalledDirectory(
						new String[]{"youtube-dl.py"},
						new String[]{}));
		DefaultSetter.setFilePath(publicStore, "youtubedl.path_youtubedl.exe",
				DefaultSetter.toInstalledDirectory(
						new String[]{"akj_friends_2007_july\\youtube-dl\\youtube-dl.exe"},
						new String[]{}));
		publicStore.setDefault("youtubedl.rename_file", true);
		publicStore.setDefault("ffmpeg.use_pure_ffmpeg", false);
				
		// Everything below goes into the plug-in's own store, not the workbench store used above.
		IPreferenceStore store = Akj_betasPlugin.getDefault().getPreferenceStore();
		

		//exporter key
		store.setDefault("explorer.export_same_directory",true);
		
		//video tools
		store.setDefault("wmvsetting.video", "wmv2");
		// Codec names are stored as plain strings; the mpeg bitrate below is stored as an int.
		store.setDefault("wmvsetting.audio", "wmav1");
		store.setDefault("avisetting.video", "msmpeg4v2");
		store.setDefault("avisetting.audio", "copy");
		store.setDefault("mpegsetting.video", "mpeg1video");
		store.setDefault("mpegsetting.audio", "mp2");
		store.setDefault("mpegsetting.mpeg_type","mpeg_type_vbr" );
		store.setDefault("mpegconvert.avisynth", false);
		store.setDefault("mpegconvert.video_bitrate",90);	
		// FLV/SWF tab (FLVConvertPage)
		store.setDefault("flvconvert.video_size", "320x240");
		store.setDefault("flvconvert.video_rate", "30");
		store.setDefault("flvconvert.video_bitrate", 500);
		store.setDefault("flvconvert.audio_rate", 44100);
		store.setDefault("flvconvert.audio_bitrate", 96);
		store.setDefault("flvconvert.audio_channel", 2);
		store.setDefault("flvconvert.flowplayer_html", true);
		store.setDefault("flvconvert.flowplayer_swf", true);
		store.setDefault("flvconvert.use_avisynth", false);
		store.setDefault("flvconvert.use_flvtool2", false);
		
		
		// Plain list of absolute candidates, with no install-relative entries.
		DefaultSetter.setFilePath(store, "videotools.path_mplex", 
				new String[]{
						"c:\\Program Files\\akj_friends_2007_july\\dvdauthor\\mplex.exe",
						"c:\\Program Files\\DVDStyler\\dvdauthor\\mplex.exe",
						"c:\\Program Files\\akj_friends_2006_autumn\\dvdauthor\\mplex.exe",
						"/usr/bin/mplex",
				});
		
		// One install-relative candidate, then absolute fallbacks for Windows and /usr/bin.
		DefaultSetter.setFilePath(store, "videotools.path_mplayer", 
				DefaultSetter.toInstalledDirectory(
				new String[]{
						"mplayer\\mplayer.exe",
				}
				,new String[]{
						"c:\\Program Files\\MediaCoder\\codecs\\mplayer.exe",
						"c:\\Program Files\\MediaCoder\\mplayer\\mplayer.exe",
						"/usr/bin/mplayer"
				}
				));
		// the video tools page is hidden by the application, so spumux needs a default
		DefaultSetter.setFilePath(store, "videotools.path_spumux", new String[]{"/usr/bin/spumux"});
		// ImageMagick for the explorer's frame sheets and GIF animations (no page sets them)
		DefaultSetter.setFilePath(store, "imagetools.imagemagick_montage", new String[]{"/usr/bin/montage"});
		DefaultSetter.setFilePath(store, "imagetools.imagemagick_convert", new String[]{"/usr/bin/convert"});
		
		//ffmpeg PSP
		store.setDefault("pspsetting.hqsetting",PSPHQFieldEditor.HQSettings[0]);
		// The preset text is read from a classpath resource decoded as Shift_JIS; if reading
		// throws IOException, the key gets no default and the remaining defaults are still set.
		try {
			String text = IOUtils.toString(
					getClass().getResourceAsStream("/jp/quadevex/akjrcp/dropsomething/resource/h264settings.txt")
					, "SJIS");
			store.setDefault("h264setting.h264_settings", text);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		String os = System.getProperty("os.name");
		
		
		// These keys have no prefix; note that video_bitrate is a string while
		// export.wave.samplerate is an int.
		try{
			store.setDefault("video_fps", "30");
			store.setDefault("video_bitrate", "756");
			store.setDefault("image_time", "00:00:05");
			store.setDefault("export.wave.channel","2");
			store.setDefault("export.wave.samplerate", 48000);
			store.setDefault("audio_bitrate", "96");
		}catch (Exception ex){
			ex.printStackTrace();
		}		
	}

}
