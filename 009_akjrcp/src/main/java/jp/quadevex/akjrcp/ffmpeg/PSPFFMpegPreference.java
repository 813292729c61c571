/*
 * Preset constants for a device profile: frame sizes as "WxH" strings, one image size, two
 * bitrates and two bitrate ceilings tied to levels 2.1 and 3.0, plus a two-line summary of the
 * current settings.
 */
package jp.quadevex.akjrcp.ffmpeg;

/**
 * PSP向けの設定値 (サイズ・ビットレートの定数)
 */
public class PSPFFMpegPreference extends FFMpegPreference{
	public static final String SIZE_320x240 = "320x240";
	public static final String SIZE_368x208 = "368x208";
	public static final String SIZE_352x480 = "352x480";
	public static final String SIZE_480x272 = "480x272";	
	public static final String SIZE_720x480 = "720x480";	
	
	
	public static final String IMAGE_SIZE_160x120 = "160x120";
	
	public static final int BITRATE_768 = 768; 
	public static final int BITRATE_384 = 384;

	public final static int BITRATE_MAX_LEVEL21_4000 = 4000; 
	public final static int BITRATE_MAX_LEVEL30_10000 = 10000; 
	public PSPFFMpegPreference() {
		super();
	}
	/**
	 * With 320x240, 768, 30, 48000, 128 and 2 it gives "320x240 768k 30fps\n48000hz 128k 2 ch\n".
	 */
	public String toString() {
		String info= "";
 		info += getVideoSize() + " " + getVideoBitrate()+"k "+getVideoRate()+"fps" + "\n";
 		info += getAudioRate()+"hz "+getAudioBitrate()+"k"+" "+getAudioChannel()+" ch" + "\n";
		return info ;
	}
			
}
