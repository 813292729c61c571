/*
 * Holds what ffmpeg reported about one media file: the duration, the video properties and, for
 * each audio stream, its codec, rate, channels and bitrate. Video values are single fields. Audio
 * values sit in four parallel lists indexed by stream number, and a padding setter fills them, so
 * streams can be set in any order. The indexed getters return null or 0 for streams never set, and
 * the no-argument getters read stream 0.
 */
package jp.quadevex.akjrcp.ffmpeg;

import java.util.ArrayList;
import java.util.List;

/**
 * What "ffmpeg -i file" tells about a file. Audio values are per stream; the no-arg getters return stream 0.
 */
public class FFMpegFileInfomation {
	private String text;
	private String duration;
	private boolean haveVideo;
	private boolean haveAudio;
	private String videoCodec;
	private double videoRate;
	private int videoWidth;
	private int videoHeight;
	private int videoBitrate;
	private String aspectRatio;
	/**
	 * Only this list's size decides countAudioTracks, so a stream counts once its own codec, or
	 * the codec of a higher stream, has been set.
	 */
	private List<String> audioCodecs = new ArrayList<String>();
	private List<Integer> audioRates = new ArrayList<Integer>();
	private List<Integer> audioChannels = new ArrayList<Integer>();
	private List<Integer> audioBitrates = new ArrayList<Integer>();

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * @return like 00:01:02.50
	 */
	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public boolean isHaveVideo() {
		return haveVideo;
	}

	public void setHaveVideo(boolean haveVideo) {
		this.haveVideo = haveVideo;
	}

	public boolean isHaveAudio() {
		return haveAudio;
	}

	public void setHaveAudio(boolean haveAudio) {
		this.haveAudio = haveAudio;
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

	public int getVideoWidth() {
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth) {
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight) {
		this.videoHeight = videoHeight;
	}

	public int getVideoBitrate() {
		return videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate) {
		this.videoBitrate = videoBitrate;
	}

	public String getAspectRatio() {
		return aspectRatio;
	}

	public void setAspectRatio(String aspectRatio) {
		this.aspectRatio = aspectRatio;
	}

	/**
	 * Counts codecs only; the rate, channel and bitrate lists may be longer or shorter than this
	 * count.
	 */
	public int countAudioTracks() {
		return audioCodecs.size();
	}

	/**
	 * Pads with the empty value up to index, then stores the value: setAudioRate(44100, 2) on an
	 * empty list gives [0, 0, 44100]. A negative index skips the loop and throws
	 * IndexOutOfBoundsException from List.set.
	 */
	private static <T> void set(List<T> list, int index, T value, T empty) {
		while (list.size() <= index) {
			list.add(empty);
		}
		list.set(index, value);
	}

	/**
	 * An index past the end gives the empty value instead of throwing; a negative index still
	 * reaches List.get and throws.
	 */
	private static <T> T get(List<T> list, int index, T empty) {
		return index < list.size() ? list.get(index) : empty;
	}

	public void setAudioCodec(String codec, int index) {
		set(audioCodecs, index, codec, null);
	}

	public void setAudioRate(int rate, int index) {
		set(audioRates, index, rate, 0);
	}

	public void setAudioChannel(int channel, int index) {
		set(audioChannels, index, channel, 0);
	}

	public void setAudioBitrate(int bitrate, int index) {
		set(audioBitrates, index, bitrate, 0);
	}

	public String getAudioCodec(int index) {
		return get(audioCodecs, index, null);
	}

	public int getAudioRate(int index) {
		return get(audioRates, index, 0);
	}

	public int getAudioChannel(int index) {
		return get(audioChannels, index, 0);
	}

	public int getAudioBitrate(int index) {
		return get(audioBitrates, index, 0);
	}

	public String getAudioCodec() {
		return getAudioCodec(0);
	}

	public int getAudioRate() {
		return getAudioRate(0);
	}

	public int getAudioChannel() {
		return getAudioChannel(0);
	}

	public int getAudioBitrate() {
		return getAudioBitrate(0);
	}
}
