package jp.quadevex.akjrcp.ffmpeg;

/**
 * Simple gathering of FFmpeg codec names, frame sizes and frame rates.
 */
public interface FFMpegCodecs {

	// ----------------------------------------------------------------------------------
	// Video codecs

	String VIDEO_WMV1 = "wmv1";
	String VIDEO_WMV2 = "wmv2";
	String VIDEO_MSMPEG4V2 = "msmpeg4v2";
	String VIDEO_MSMPEG4V1 = "msmpeg4v1";
	/**
	 * Not a codec: ffmpeg takes "copy" to pass the stream through without re-encoding.
	 */
	String COPY = "copy";
	/**
	 * Upper case, unlike every other value here, so a case-sensitive comparison keeps it apart
	 * from codec names.
	 */
	String NONE = "NONE";
	String VIDEO_HUFFYUV = "huffyuv";
	String VIDEO_MJPEG = "mjpeg";
	String VIDEO_XVID = "xvid";
	String VIDEO_H264 = "h264";
	String VIDEO_MPEG1 = "mpeg1video";
	String VIDEO_MPEG2 = "mpeg2video";
	String VIDEO_VP6F = "vp6f";

	// ----------------------------------------------------------------------------------
	// Audio codecs

	/*
	 * Advanced Audio Coding.
	 */
	String AUDIO_AAC = "aac";
	/**
	 * MPEG Audio Layer-3.
	 */
	String AUDIO_MP3 = "mp3";

	// WMA1 = Windows Media Audio version 1. WMA2 = Windows Media
	// Audio version 2.
	String AUDIO_WMA1 = "wmav1";
	String AUDIO_WMA2 = "wmav2";

	String AUDIO_MP2 = "mp2";
	String AUDIO_AC3 = "ac3";

	// WAV audio as signed 16-bit little-endian PCM.
	String AUDIO_WAV = "pcm_s16le";

	/**
	 * Same string as AUDIO_WAV, so the two constants are equal and a value check cannot tell which
	 * one was chosen.
	 */
	String AUDIO_PCM_S16LE = "pcm_s16le";

	// ----------------------------------------------------------------------------------
	// Screen sizes

	String SIZE_720_480 = "720x480";
	String SIZE_640_480 = "640x480";
	String SIZE_320_240 = "320x240";
	String SIZE_512_384 = "512x384";
	String SIZE_160_120 = "160x120";

	// ----------------------------------------------------------------------------------
	// Common FPS settings

	String FPS_30 = "30";
	String FPS_2997 = "29.97";
	String FPS_25 = "25";

	String FPS_15 = "15";
	String FPS_1 = "1";

}
