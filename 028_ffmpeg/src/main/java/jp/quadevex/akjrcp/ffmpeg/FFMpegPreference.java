/*
 * Holds encoder settings for one ffmpeg run and turns them into the argument array used to start
 * the process. Callers fill the fields through the setters, then call toCommand, or toCommandPass1
 * and toCommandPass2 for a two-pass encode. Both pass methods rebuild toCommand's result and rely
 * on the output path being its last element. A zero number or a null or empty string leaves its
 * option out. The static toKBytes estimates an output size from a duration string and a bitrate.
 */
package jp.quadevex.akjrcp.ffmpeg;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFMpegPreference {
	/**
	 * When null, toCommand puts the bare name "ffmpeg" first instead.
	 */
	private String ffmpegPath;
	
	private String audioCodec;
	/**
	 * Kilobits per second: toCommand appends "k", so 128 becomes "-ab 128k"; zero omits the
	 * option, as for every numeric field below.
	 */
	private int audioBitrate;
	/**
	 * Sample rate in Hz, such as the AUDIO_RATE_ constants.
	 */
	private int audioRate;
	/**
	 * Channel count, such as AUDIO_CHANNEL_STEREO or AUDIO_CHANNEL_MONORAL.
	 */
	private int audioChannel;
	private String videoCodec;
	/**
	 * Written with Java's double formatting, so 29.97 gives "-r 29.97" but 30 gives "-r 30.0"; 0.0
	 * omits the option.
	 */
	private double videoRate;
	private int videoBitrate;
	private int videoMinBitrate;
	private int videoMaxBitrate;
	private String videoSize;
	private String videoAspect;
	/**
	 * toCommand checks only whether this is non-null; the preset it emits is always
	 * TARGET_NTSC_DVD.
	 */
	private String target;

	/**
	 * Both default to on; turning one off replaces all of that stream's options with a single -an
	 * or -vn.
	 */
	private boolean enableVideo = true;
	private boolean enableAudio = true;
	 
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
	public static final String EXTENSION_WMV = "wmv";
	public static final String EXTENSION_PNG = "png";
	public static final String EXTENSION_JPEG = "jpg";
	public static final String EXTENSION_WAV = "wav";

	public static final String OPTION_TARGET = "-target";
	public static final String TARGET_NTSC_DVD = "ntsc-dvd";
	
	private String extension;
	
	/**
	 * Adds -y right after the executable, so ffmpeg overwrites an existing output file.
	 */
	private boolean forceOverwrite = true;

	/**
	 * toCommand never reads this flag; choosing between toCommand and the two pass methods is up
	 * to the caller.
	 */
	private boolean twoPassEncode = false;
	
	/**
	 * Expected output size in the unit toKBytes returns, 1024 until set; MP3FFMpegPreference
	 * resets it on each toCommand.
	 */
	private int guessSize = 1024;
	
	public int getGuessSize() {
		return guessSize;
	}

	public void setGuessSize(int guessSize) {
		this.guessSize = guessSize;
	}

	public boolean isTwoPassEncode() {
		return twoPassEncode;
	}

	public void setTwoPassEncode(boolean twoPassEncode) {
		this.twoPassEncode = twoPassEncode;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	/**
	 * Copies everything from toCommand except the trailing output, then appends -an, -pass 1,
	 * -passlogfile, the log path and the output again. The array grows by five: a 7-entry command
	 * keeps 6 entries and gains 6, giving 12.
	 */
	public String[] toCommandPass1(String input,String avsPath,String passlog,String output){
		String[] tmp = toCommand(input,avsPath,output);
		String[] ret = new String[tmp.length + 5];
		for ( int i = 0 ; i < tmp.length - 1 ; i++){
			ret[i] = tmp[i];
		}
		// ret.length - 6 equals tmp.length - 1, the slot the dropped output held, so the appended
		// block starts exactly where the copy stopped.
		ret[ret.length - 6] = OPTION_DISABLE_AUDIO;
		ret[ret.length - 5] = "-pass";
		ret[ret.length - 4] = "1"; 
		ret[ret.length - 3] = "-passlogfile"; 
		ret[ret.length - 2] = passlog;
		ret[ret.length - 1] = output;
		return ret;
	}

	/**
	 * Same rebuild as pass one but without -an, so toCommand's audio options stay in effect; four
	 * extra slots, so 7 entries become 11.
	 */
	public String[] toCommandPass2(String input,String avsPath,String passlog,String output){
		String[] tmp = toCommand(input,avsPath,output);
		String[] ret = new String[tmp.length + 4];
		for ( int i = 0 ; i < tmp.length - 1 ; i++){
			ret[i] = tmp[i];
		}
		ret[ret.length - 5] = "-pass";
		ret[ret.length - 4] = "2"; 
		ret[ret.length - 3] = "-passlogfile"; 
		ret[ret.length - 2] = passlog;
		ret[ret.length - 1] = output;
		return ret;
	}

	/**
	 * Arguments come in a fixed order: executable, -y, -i source, target preset, audio options,
	 * video options, output. The output must stay last because the pass methods drop it by
	 * position. Returns null when input or output is null; a non-null avsPath replaces input as
	 * the -i source.
	 */
	public String[] toCommand(String input,String avsPath,String output){
		System.out.println(input + "," + avsPath + "," + output);
		if ( input != null && output != null ){
			List params = new ArrayList();
			if ( ffmpegPath == null ){
				params.add("ffmpeg");				
			}else{
				params.add(ffmpegPath);
			}
			if ( forceOverwrite ){
				params.add(OPTION_OVERWRITE);
			}
			params.add(OPTION_INPUT);
			if ( avsPath == null ){
				params.add(input);
			}else{
				params.add(avsPath);
			}
			if ( target != null ){
				params.add(OPTION_TARGET);
				params.add(TARGET_NTSC_DVD);
			}
			
			if ( enableAudio ){
				if ( valid(audioCodec) ){
					params.add(OPTION_AUDIO_CODEC);
					params.add(audioCodec);
				}
				if ( audioRate != 0 ){
					params.add(OPTION_AUDIO_RATE);
					params.add(audioRate + "");
				}
				if ( audioBitrate != 0 ){
					params.add(OPTION_AUDIO_BITRATE);
					params.add(audioBitrate + "k");
				}
				if ( audioChannel != 0 ){
					params.add(OPTION_AUDIO_CHANNEL);
					params.add(audioChannel + "");
				}
			}else{
				params.add(OPTION_DISABLE_AUDIO);				
			}
			
			if ( enableVideo ){
				if ( valid(videoCodec) ){
					params.add(OPTION_VIDEO_CODEC);
					params.add(videoCodec);
				}
				if ( videoRate != 0.0 ){
					params.add(OPTION_VIDEO_RATE);
					params.add(videoRate + "");
				}
				if ( videoBitrate != 0 ){
					params.add(OPTION_VIDEO_BITRATE);
					params.add(videoBitrate + "k");
				}
				// The buffer size is the max rate plus two, so 8000 gives -maxrate 8000k -bufsize
				// 8002k.
				if ( videoMaxBitrate != 0 ){
					params.add(OPTION_VIDEO_MAX_BITRATE);
					params.add(videoMaxBitrate + "k");
					params.add(OPTION_VIDEO_BUFFER_SIZE);
					params.add((videoMaxBitrate+2) + "k");
				}
				if ( videoMinBitrate != 0 ){
					params.add(OPTION_VIDEO_MIN_BITRATE);
					params.add(videoMinBitrate + "k");
				}
				if ( valid(videoSize) ){
					params.add(OPTION_VIDEO_SIZE);
					params.add(videoSize + "");
				}
				if ( valid(videoAspect) ){
					params.add(OPTION_VIDEO_ASPECT);
					params.add(videoAspect + "");
				}
			}else{
				params.add(OPTION_DISABLE_VIDEO);				
			}

			params.add(output);
			return (String[])params.toArray(new String[0]);
		}else{
			return null;
		}
	}
	
	/**
	 * True for any non-null, non-empty string; a lone space counts as valid.
	 */
	private boolean valid(String param){
		if ( param != null && param.length() > 0 ){
			return true;
		}else{
			return false;
		}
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

	public void setTarget(String target) {
		this.target = target;
	}

	public boolean isEnableAudio() {
		return enableAudio;
	}

	public void setEnableAudio(boolean enableAudio) {
		this.enableAudio = enableAudio;
	}

	public boolean isEnableVideo() {
		return enableVideo;
	}

	public void setEnableVideo(boolean enableVideo) {
		this.enableVideo = enableVideo;
	}

	/**
	 * Multiplies the duration in milliseconds by bps and divides by 8 * 1024. For "00:01:00.0" at
	 * 128 this is 60000 * 128 / 8192 = 937. A zero bps, a null duration or a string that does not
	 * match all give 0.
	 */
	public static int toKBytes(String duration, int bps) {
		if ( bps == 0 ){
			return 0;
		}
		int result = 0;
		if (duration != null) {
			Pattern durationPattern = Pattern
					.compile("(\\d+):(\\d+):(\\d+)\\.(\\d)+$");
			long time = 0;
			long millisecond = 0;
			Matcher match = durationPattern.matcher(duration);
			if (match.matches()) {
				int hour = Integer.parseInt(match.group(1));
				int minute = Integer.parseInt(match.group(2));
				int second = Integer.parseInt(match.group(3));
				int millis = Integer.parseInt(match.group(4));

				millisecond = hour * 60 * 60 * 1000;
				millisecond += minute * 60 * 1000;
				millisecond += second * 1000;
				millisecond += millis;
				// Whole seconds, used only in the log line below.
				time = millisecond / 1000;
			} else {
				System.out.println("invalid duration:" + duration);
			}
			
			// The product is formed in long before dividing, then cast back to int.
			result = (int) ((millisecond * bps) / (8 * 1024));
			System.out.println(duration + "," + time + "," + bps + "k" + " result=" + result);

		}
		return result;
	}
}
