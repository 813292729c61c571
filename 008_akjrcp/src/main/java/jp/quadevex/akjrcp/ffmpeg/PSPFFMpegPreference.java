/*
 * Extends the ffmpeg preference with fixed frame-size and bitrate constants, a two-line summary
 * string, and a flag that makes addLastOptions append fixed libx264 arguments to a caller's list.
 */
package jp.quadevex.akjrcp.ffmpeg;

import com.galtazo.lib.standards.ffmpeg.executer.classic.FFMpegPreference;
import java.util.List;

public class PSPFFMpegPreference extends FFMpegPreference {
	public final static String SIZE_160x112 = "160x112";
	 														
	public final static String SIZE_320x240 = "320x240";

	public final static String SIZE_368x272 = "368x272";
	
	public final static String SIZE_192x112 = "192x112";

	public final static String SIZE_368x208 = "368x208";

	public final static String SIZE_480x272 = "480x272";

	public final static String SIZE_720x480 = "720x480";

	public final static String SIZE_352x480 = "352x480";

	public final static String IMAGE_SIZE_160x120 = "160x120";
	public final static int BITRATE_768 = 768;
	public final static int BITRATE_384 = 384;
	
	public final static int BITRATE_MAX_LEVEL21_4000 = 4000;
	
	public final static int BITRATE_MAX_LEVEL30_10000 = 10000;
	
	/**
	 * Defaults to false, so addLastOptions adds nothing until setH264HQ(true) is called.
	 */
	private boolean h264HQ;

	/**
	 * Video line, then audio line, each ending in a newline; size 320x240, bitrate 768 and rate 30
	 * give "320x240 768k 30fps".
	 */
	public String toString() {
		String info = "";
		info += getVideoSize()+" "+getVideoBitrate()+"k "+getVideoRate()+"fps"+"\n";
		info += getAudioRate()+"hz "+getAudioBitrate()+"k"+" "+getAudioChannel()+" ch" + "\n";
		return info;
	}

	
	//增加高級h264設定選項
	public boolean isH264HQ() {
		return h264HQ;
	}

	public void setH264HQ(boolean h264HQ) {
		this.h264HQ = h264HQ;
	}

	/**
	 * Appends each flag immediately followed by its value, in this order; inputs is not read.
	 */
	public void addLastOptions(FFMpegInput[] inputs, java.util.List params) {
		if (isH264HQ()) {
			// CRF方式の高画質 H.264 オプション
			params.add("-crf");
			params.add("21");
			params.add("-refs");
			params.add("3");
			// today's libx264 names: -deblock alpha:beta, -partitions list, -me_method;
			// subme 7 is old subq 6 + brdo (B-frame RD); no rc_eq: libx264 ignores it
			params.add("-deblock");
			params.add("0:0");
			params.add("-partitions");
			params.add("i4x4,p8x8,b8x8");
			params.add("-me_method");
			params.add("umh");
			params.add("-subq");
			params.add("7");
			params.add("-me_range");
			params.add("21");
			// Passes chroma-me=1 to libx264 as a raw key=value string.
			params.add("-x264-params");
			params.add("chroma-me=1");
			params.add("-slices");
			params.add("2");
			// The keyframe interval is capped at 250 frames, with a minimum gap of 25.
			params.add("-g");
			params.add("250");
			params.add("-keyint_min");
			params.add("25");
			params.add("-sc_threshold");
			params.add("40");
			params.add("-qcomp");
			params.add("0.6");
			// Bounds the quantizer to 7..35 around the CRF target.
			params.add("-qmin");
			params.add("7");
			params.add("-qmax");
			params.add("35");
		}
	}
}
