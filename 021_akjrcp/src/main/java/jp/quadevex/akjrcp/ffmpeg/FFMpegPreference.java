/*
 * Holds the settings for one ffmpeg run and turns them into an argument array for launching the
 * process. Callers fill the fields through the setters, then call toCommand with an input and
 * output path. The array always starts with the executable, then -y and -i with the input, then
 * the optional target, audio and video options, and ends with the output path. A numeric field
 * left at 0 and a string field that is null or empty leave their option out, so a new instance
 * produces only the executable, -y, -i input and output.
 */
package jp.quadevex.akjrcp.ffmpeg;

import java.util.ArrayList;
import java.util.List;

public class FFMpegPreference {

	/**
	 * When null, toCommand uses the bare name ffmpeg as the executable.
	 */
	private String ffmpegPath;

	private String audioCodec;

	/**
	 * Passed to -ab as a plain number with no unit suffix; 0 leaves -ab out.
	 */
	private int audioBitrate;

	private int audioRate;

	private int audioChannel;

	private String videoCodec;

	/**
	 * Written by string concatenation of a double, so 29.97 becomes "29.97" and 30 becomes "30.0";
	 * 0 leaves -r out.
	 */
	private double videoRate;

	/**
	 * The three video bitrates are in kilobits: toCommand appends "k", so 1500 becomes "1500k".
	 */
	private int videoBitrate;

	private int videoMinBitrate;

	private int videoMaxBitrate;

	private String videoSize;

	private String videoAspect;

	/**
	 * Only checked for null; any non-null value makes toCommand emit -target ntsc-dvd, and the
	 * stored string itself is never passed.
	 */
	private String target;

	public static final int AUDIO_RATE_8000 = 8000;

	public static final int AUDIO_RATE_11025 = 11025;

	public static final int AUDIO_RATE_12000 = 12000;

	public static final int AUDIO_RATE_16000 = 16000;

	public static final int AUDIO_RATE_22050 = 22050;

	public static final int AUDIO_RATE_24000 = 24000;

	public static final int AUDIO_RATE_32000 = 32000;

	public static final int AUDIO_RATE_44100 = 44100;

	public static final int AUDIO_RATE_48000 = 48000;

	public static final double VIDEO_RATE_29_97 = 29.97;

	public static final double VIDEO_RATE_30 = 30;

	public static final double VIDEO_RATE_15 = 15;

	public static final String AUDIO_CODEC_MP3 = "mp3";

	public static final String AUDIO_CODEC_MP2 = "mp2";

	public static final String AUDIO_CODEC_AC3 = "ac3";

	public static final String COPY = "copy";

	public static final String OPTION_INPUT = "-i";

	public static final String OPTION_OVERWRITE = "-y";

	public static final String OPTION_AUDIO_CODEC = "-acodec";

	public static final String OPTION_AUDIO_RATE = "-ar";

	public static final String OPTION_AUDIO_BITRATE = "-ab";

	public static final String OPTION_AUDIO_CHANNEL = "-ac";

	public static final String OPTION_VIDEO_CODEC = "-vcodec";

	public static final String OPTION_VIDEO_RATE = "-r";

	public static final String OPTION_VIDEO_BITRATE = "-b";

	public static final String OPTION_VIDEO_MIN_BITRATE = "-minrate";

	public static final String OPTION_VIDEO_MAX_BITRATE = "-maxrate";

	public static final String OPTION_VIDEO_BUFFER_SIZE = "-bufsize";

	public static final String OPTION_VIDEO_SIZE = "-s";

	public static final String OPTION_VIDEO_ASPECT = "-aspect";

	public static final int AUDIO_CHANNEL_STEREO = 2;

	public static final int AUDIO_CHANNEL_MONORAL = 1;

	public static final String VIDEO_SIZE_320x240 = "320x240";

	public static final String VIDEO_SIZE_640x480 = "640x480";

	public static final String VIDEO_SIZE_720x480 = "720x480";

	public static final String VIDEO_SIZE_704x480 = "704x480";

	public static final String VIDEO_SIZE_752x480 = "352x480";

	public static final String VIDEO_SIZE_352x240 = "352x240";

	public static final String VIDEO_ASPECT_4x3 = "4:3";

	public static final String VIDEO_ASPECT_16x9 = "16:9";

	public static final String EXTENSION_MP3 = "mp3";

	public static final String EXTENSION_MPEG = "mpg";

	public static final String EXTENSION_AVI = "avi";

	public static final String OPTION_TARGET = "-target";

	public static final String TARGET_NTSC_DVD = "ntsc-dvd";

	/**
	 * Not read by toCommand; kept only for callers that read it back.
	 */
	private String extension;

	private boolean forceOverwrite;

	public FFMpegPreference() {
		// No setter for this flag exists in this class, so every command built here includes -y
		// and ffmpeg overwrites an existing output file without asking.
		this.forceOverwrite = true;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	/**
	 * Returns null if either path is null. Example: with audioCodec "mp3", audioBitrate 128 and
	 * everything else unset, toCommand("a.avi", "b.mp3") gives [ffmpeg, -y, -i, a.avi, -acodec,
	 * mp3, -ab, 128, b.mp3].
	 */
	public String[] toCommand(String input, String output) {
		if (input == null || output == null) {
			return null;
		}
		List params = new ArrayList();
		if (ffmpegPath == null) {
			params.add("ffmpeg");
		} else {
			params.add(ffmpegPath);
		}
		if (forceOverwrite) {
			params.add(OPTION_OVERWRITE);
		}
		params.add(OPTION_INPUT);
		params.add(input);
		// Placed right after the input so that the options added below come later on the command
		// line than the target preset.
		if (target != null) {
			params.add(OPTION_TARGET);
			params.add(TARGET_NTSC_DVD);
		}

		if (valid(audioCodec)) {
			params.add(OPTION_AUDIO_CODEC);
			params.add(audioCodec);
		}
		// Zero stands for unset, so a rate, bitrate or channel count of 0 can never be requested
		// explicitly.
		if (audioRate != 0) {
			params.add(OPTION_AUDIO_RATE);
			params.add(audioRate + "");
		}
		if (audioBitrate != 0) {
			params.add(OPTION_AUDIO_BITRATE);
			params.add(audioBitrate + "");
		}
		if (audioChannel != 0) {
			params.add(OPTION_AUDIO_CHANNEL);
			params.add(audioChannel + "");
		}
		if (valid(videoCodec)) {
			params.add(OPTION_VIDEO_CODEC);
			params.add(videoCodec);
		}
		if (videoRate != 0) {
			params.add(OPTION_VIDEO_RATE);
			params.add(videoRate + "");
		}

		if (videoBitrate != 0) {
			params.add(OPTION_VIDEO_BITRATE);
			params.add(videoBitrate + "k");
		}

		// The buffer size is derived from the maximum rate plus 2; for example, 8000 yields
		// -maxrate 8000k -bufsize 8002k. Without a maximum rate, no -bufsize is emitted.
		if (videoMaxBitrate != 0) {
			params.add(OPTION_VIDEO_MAX_BITRATE);
			params.add(videoMaxBitrate + "k");
			params.add(OPTION_VIDEO_BUFFER_SIZE);
			params.add((videoMaxBitrate + 2) + "k");
		}
		if (videoMinBitrate != 0) {
			params.add(OPTION_VIDEO_MIN_BITRATE);
			params.add(videoMinBitrate + "k");
		}
		if (valid(videoSize)) {
			params.add(OPTION_VIDEO_SIZE);
			params.add(videoSize + "");
		}
		if (valid(videoAspect)) {
			params.add(OPTION_VIDEO_ASPECT);
			params.add(videoAspect + "");
		}

		// The output path must stay last, after all of the options.
		params.add(output);

		return (String[]) (params.toArray(new String[0]));
	}

	/**
	 * Rejects only null and zero-length strings; a string of spaces still counts as set and is
	 * passed through.
	 */
	private boolean valid(String param) {
		if (param == null) {
			return false;
		}
		if (param.length() <= 0) {
			return false;
		}
		return true;
	}

	public int getAudioBitrate() {
		return audioBitrate;
	}

	public void setAudioBitrate(int audioBitrate) {
		this.audioBitrate = audioBitrate;
	}

	public int getAudioChannel() {
		return audioChannel;
	}

	public void setAudioChannel(int audioChannel) {
		this.audioChannel = audioChannel;
	}

	public String getAudioCodec() {
		return audioCodec;
	}

	public void setAudioCodec(String audioCodec) {
		this.audioCodec = audioCodec;
	}

	public int getAudioRate() {
		return audioRate;
	}

	public void setAudioRate(int audioRate) {
		this.audioRate = audioRate;
	}

	public String getFfmpegPath() {
		return ffmpegPath;
	}

	public void setFfmpegPath(String ffmpegPath) {
		this.ffmpegPath = ffmpegPath;
	}

	public String getVideoAspect() {
		return videoAspect;
	}

	public void setVideoAspect(String videoAspect) {
		this.videoAspect = videoAspect;
	}

	public int getVideoBitrate() {
		return videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate) {
		this.videoBitrate = videoBitrate;
	}

	public String getVideoCodec() {
		return videoCodec;
	}

	public void setVideoCodec(String videoCodec) {
		this.videoCodec = videoCodec;
	}

	public double getVideoRate() {
		return videoRate;
	}

	public void setVideoRate(double videoRate) {
		this.videoRate = videoRate;
	}

	public String getVideoSize() {
		return videoSize;
	}

	public void setVideoSize(String videoSize) {
		this.videoSize = videoSize;
	}

	public int getVideoMaxBitrate() {
		return videoMaxBitrate;
	}

	public void setVideoMaxBitrate(int videoMaxBitrate) {
		this.videoMaxBitrate = videoMaxBitrate;
	}

	public int getVideoMinBitrate() {
		return videoMinBitrate;
	}

	public void setVideoMinBitrate(int videoMinBitrate) {
		this.videoMinBitrate = videoMinBitrate;
	}

	public String getTarget() {
		return target;
	}

	/**
	 * you can use <code>ntsc-dvd</code>
	 * 
	 * @param target
	 */
	public void setTarget(String target) {
		this.target = target;
	}

}
