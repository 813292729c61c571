/*
 * Reads the ffmpeg settings from the workbench preference store on every call, so a changed
 * preference applies at the next call. It picks which executable to run, requiring the path to
 * name an existing file, and tells which codecs the pure build lacks.
 */
package jp.quadevex.akjrcp.ffmpeg;

import java.io.File;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.PlatformUI;

/**
 * The one place the ffmpeg paths are read from the workbench preferences.
 */
public class FFMpegUI {
	public static final String FFMPEG_PATH = "ffmpeg.ffmpeg_path";
	public static final String PURE_FFMPEG_PATH = "ffmpeg.pure_ffmpeg_path";
	public static final String USE_PURE_FFMPEG = "ffmpeg.use_pure_ffmpeg";
	public static final String USE_THREAD = "ffmpeg.use_thread";

	//the pure build has none of these
	private static final String[] UNSUPPORTED_VIDEO_CODECS = {"xvid", "libxvid", "x264", "libx264", "h264"};
	private static final String[] UNSUPPORTED_AUDIO_CODECS = {"faac", "libfaac", "mp3", "libmp3lame", "mp3lame"};

	private static IPreferenceStore getStore() {
		return PlatformUI.getPreferenceStore();
	}

	public static String getFFmpeg() {
		return getStore().getString(FFMPEG_PATH);
	}

	public static String getPureFFmpeg() {
		return getStore().getString(PURE_FFMPEG_PATH);
	}

	/**
	 * @return the pure ffmpeg when it is chosen and exists, else the normal one, else null
	 */
	public static String getFFmpegOrPureFFMpeg() {
		// The pure build is chosen only when its preference is on and its path is a real file;
		// otherwise the normal path is tried, and null means neither is usable.
		if (getStore().getBoolean(USE_PURE_FFMPEG) && isFFMpegOrPureFFMpegAvailable(getPureFFmpeg())) {
			return getPureFFmpeg();
		}
		if (isFFMpegOrPureFFMpegAvailable(getFFmpeg())) {
			return getFFmpeg();
		}
		return null;
	}

	public static boolean isFFMpegOrPureFFMpegAvailable(String path) {
		// The empty-string check rejects an unset preference before File is built; a directory
		// fails isFile.
		return path != null && !path.equals("") && new File(path).isFile();
	}

	public static boolean isPureFFMpegSupportedVideoCodec(String codec) {
		return !contains(UNSUPPORTED_VIDEO_CODECS, codec);
	}

	public static boolean isPureFFMpegSupportedAudioCodec(String codec) {
		return !contains(UNSUPPORTED_AUDIO_CODECS, codec);
	}

	public static boolean isUseThread() {
		return getStore().getBoolean(USE_THREAD);
	}

	/**
	 * The match ignores case, so "LIBX264" counts as unsupported; a null value matches nothing and
	 * so counts as supported.
	 */
	private static boolean contains(String[] values, String value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i].equalsIgnoreCase(value)) {
				return true;
			}
		}
		return false;
	}
}
