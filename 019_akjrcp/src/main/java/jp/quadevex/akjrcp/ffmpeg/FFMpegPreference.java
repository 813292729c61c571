/*
 * Holds ffmpeg encoding settings and turns them into an argument array for launching ffmpeg.
 * Callers fill the fields through the setters and then call toCommand. toCommand reads them in a
 * fixed order: executable, overwrite flag, input, target, audio options, video options, output. A
 * zero number, or a null or empty string, adds no option, which leaves that setting to ffmpeg. The
 * enable flags replace a whole stream's options with a single disable switch. The public constants
 * give callers option names and common values.
 */
package jp.quadevex.akjrcp.ffmpeg;

import java.util.ArrayList;
import java.util.List;

/**
 * ffmpeg の基本的な設定を行うvalue objectクラス．<br>
 */
public class FFMpegPreference {
	
	/**
	 * When null, toCommand puts the bare name "ffmpeg" as the executable.
	 */
	private String ffmpegPath;
	
	private String audioCodec;
	/**
	 * Audio and video bitrates are in kilobits: toCommand appends "k", so 128 becomes "-ab 128k".
	 * Zero adds no option.
	 */
	private int audioBitrate;
	private int audioRate;
	private int audioChannel;
	
	private String videoCodec;
	/**
	 * Stored as a double and printed with StringBuffer.append(double), so 30 becomes "-r 30.0" and
	 * 29.97 becomes "-r 29.97". Zero adds no option.
	 */
	private double videoRate;
	private int videoBitrate;
	private int videoMinBitrate;
	/**
	 * Besides -maxrate, a non-zero value also sets -bufsize to this value plus 2. For example,
	 * 8000 gives "-maxrate 8000k -bufsize 8002k".
	 */
	private int videoMaxBitrate;
	private String videoSize;
	private String videoAspect;
	
	/**
	 * toCommand checks only whether this is null: any non-null value emits "-target ntsc-dvd". The
	 * stored string itself is never passed to ffmpeg.
	 */
	private String target;
	
	/**
	 * Both flags default to true. Setting one to false makes toCommand emit -vn or -an and skip
	 * every option of that stream.
	 */
	private boolean enableVideo = true;
	private boolean enableAudio = true;

	public static final int AUDIO_RATE_8000  = 8000 ;
	public static final int AUDIO_RATE_11025 = 11025 ;
	public static final int AUDIO_RATE_12000 = 12000 ;
	public static final int AUDIO_RATE_16000 = 16000 ;
	public static final int AUDIO_RATE_22050 = 22050 ;
	public static final int AUDIO_RATE_24000 = 24000 ;
	public static final int AUDIO_RATE_32000 = 32000 ;
	public static final int AUDIO_RATE_44100 = 44100 ;
	public static final int AUDIO_RATE_48000 = 48000 ;
	
	public static final double VIDEO_RATE_29_97 = 29.97 ;
	public static final double VIDEO_RATE_30 = 30 ;
	public static final double VIDEO_RATE_15 = 15 ;
	
	public static final String COPY = "copy";
	
	public static final String OPTION_INPUT = "-i";
	public static final String OPTION_OVERWRITE = "-y";
	public static final String OPTION_AUDIO_CODEC = "-acodec";
	public static final String OPTION_AUDIO_RATE = "-ar";
	public static final String OPTION_AUDIO_BITRATE = "-ab";
	public static final String OPTION_AUDIO_CHANNEL = "-ac";
	
	public static final String OPTION_DISABLE_AUDIO = "-an";
	public static final String OPTION_DISABLE_VIDEO = "-vn";
	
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
	 * toCommand does not read this; it is only kept for callers through the getter and setter.
	 */
	private String extension;

	/**
	 * Defaults to true, and no method in this class changes it, so toCommand always adds -y.
	 */
	private boolean forceOverwrite = true;
	
	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	/**
	 * Returns null when input or output is null. When avs is non-null it becomes the file after -i
	 * instead of input, but input must still be non-null.
	 */
	public String[] toCommand(String input,String avs,String output){
		
		if(input == null || output == null){
			return null;
		}
		
		// Encoding options are added after the -i pair, so ffmpeg applies them to the output file.
		// Output is added last, as the final argument.
		List params = new ArrayList();
		
		if(ffmpegPath == null){
			params.add("ffmpeg");
		} else {
			params.add(ffmpegPath);
		}
		
		if(forceOverwrite){
			params.add(OPTION_OVERWRITE);
		}
		
		params.add(OPTION_INPUT);
		// avs が指定されていれば input の代わりに入力とする
		if(avs == null){
			params.add(input);
		} else {
			params.add(avs);
		}
		
		if(target != null){
			params.add(OPTION_TARGET);
			params.add(TARGET_NTSC_DVD);
		}

		if(enableAudio){
			if(valid(audioCodec)){
				params.add(OPTION_AUDIO_CODEC);
				params.add(audioCodec);
			}
			// Sample rate in Hz, passed as digits, e.g. 44100 gives "-ar 44100".
			if(audioRate != 0) {
				params.add(OPTION_AUDIO_RATE);
				params.add(new StringBuffer().append(audioRate).toString());
			}
			if(audioBitrate != 0){
				params.add(OPTION_AUDIO_BITRATE);
				params.add(new StringBuffer().append(audioBitrate).append("k").toString());
			}
			
			// Channel count as digits, e.g. AUDIO_CHANNEL_STEREO gives "-ac 2".
			if(audioChannel != 0){
				params.add(OPTION_AUDIO_CHANNEL);
				params.add(new StringBuffer().append(audioChannel).toString());
			}
		} else {
			params.add(OPTION_DISABLE_AUDIO);
		}
			
		if(enableVideo){
			if(valid(videoCodec)){
				params.add(OPTION_VIDEO_CODEC);
				params.add(videoCodec);
			}
			
			if(videoRate != 0){
				params.add(OPTION_VIDEO_RATE);
				params.add(new StringBuffer().append(videoRate).toString());
			}
			if(videoBitrate != 0){
				params.add(OPTION_VIDEO_BITRATE);
				params.add(new StringBuffer().append(videoBitrate).append("k").toString());
			}
			if(videoMaxBitrate != 0){
				params.add(OPTION_VIDEO_MAX_BITRATE);
				params.add(new StringBuffer().append(videoMaxBitrate).append("k").toString());
				params.add(OPTION_VIDEO_BUFFER_SIZE);
				params.add(new StringBuffer().append( videoMaxBitrate + 2 ).append("k").toString());
			}
			// The minimum rate is emitted after the maximum and buffer-size pair, and without any
			// buffer value of its own.
			if(videoMinBitrate != 0){
				params.add(OPTION_VIDEO_MIN_BITRATE);
				params.add(new StringBuffer().append(videoMinBitrate).append("k").toString());
			}
			
			// Size and aspect strings are passed verbatim, so they must already be in ffmpeg's
			// form, such as "640x480" or "16:9". An empty string is skipped just like null.
			if(valid(videoSize)){
				params.add(OPTION_VIDEO_SIZE);
				params.add(new StringBuffer().append(videoSize).toString());
			}
			
			if(valid(videoAspect)){
				params.add(OPTION_VIDEO_ASPECT);
				params.add(new StringBuffer().append(videoAspect).toString());
			}
		} else {
			params.add(OPTION_DISABLE_VIDEO);
		}

		params.add(output);

		// The list is untyped, so the cast is needed to return a String array.
		return (String[]) params.toArray(new String[0]);
	}
	
	/**
	 * Returns true for any non-empty string, including one made only of spaces, so such a value
	 * would still reach the command.
	 */
	private boolean valid(String param){
		if(param == null || param.length() <= 0){
			return false;
		}
		return true;
	}
		
	public int getAudioBitrate() {
		return audioBitrate;
	}

	public void setAudioBitrate(int bitrate) {
		this.audioBitrate = bitrate;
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
	 * The value is only tested for null by toCommand, so even an empty string here turns on the
	 * ntsc-dvd target.
	 */
	public void setTarget(String target) {
		this.target = target;
	}

	public boolean isEnableAudio() {
		return enableAudio;
	}

	/**
	 * Passing false here drops codec, rate, bitrate and channel settings from the command without
	 * clearing them, so they return once audio is enabled again.
	 */
	public void setEnableAudio(boolean enableAudio) {
		this.enableAudio = enableAudio;
	}

	public boolean isEnableVideo() {
		return enableVideo;
	}

	/**
	 * Same behavior as setEnableAudio for the video block: false emits -vn, and the stored video
	 * settings stay for later use.
	 */
	public void setEnableVideo(boolean enableVideo) {
		this.enableVideo = enableVideo;
	}

}
