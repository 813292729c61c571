package jp.quadevex.akjrcp.audio;

/**
 * MP3 bitrates (kbps) allowed for a sampling rate.
 */
public class MpegAudioFormatUtil {
	private static final int[] MPEG1 = { 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 };
	private static final int[] MPEG2 = { 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 };
	/** every MP3 sampling rate (MPEG-1, 2 and 2.5) */
	public static final int[] all_framerate = { 8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100, 48000 };

	/**
	 * MPEG-1 table for 32000 Hz and above, else the MPEG-2/2.5 table
	 */
	public static int[] getAvailableMP3Bitrate(int samplerate) {
		// For example, 44100 uses the MPEG1 table and 22050 the MPEG2 table.
		return samplerate >= 32000 ? MPEG1 : MPEG2;
	}

	/**
	 * the value closest to value; the lower one on a tie
	 */
	public static int getSimilarValue(int[] values, int value) {
		// values must hold at least one element.
		int ret = values[0];
		for (int i = 1; i < values.length; i++) {
			// Strict less-than keeps the earlier value on a tie, so in these ascending tables 72
			// gives 64, not 80.
			if (Math.abs(values[i] - value) < Math.abs(ret - value)) {
				ret = values[i];
			}
		}
		return ret;
	}
}
