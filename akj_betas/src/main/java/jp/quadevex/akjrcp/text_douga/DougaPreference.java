package jp.quadevex.akjrcp.text_douga;

/**
 * Output settings of one script: frame size and rate, ffmpeg path and the PCM format
 * (the ffmpeg PCM commands are fixed to 48000 Hz stereo s16le).
 */
public class DougaPreference {
	private double fps = 30;
	private int width = 320;
	private int height = 240;
	/**
	 * Stays null until it is set.
	 */
	private String ffmpegPath;
	/**
	 * There are no setters for rate or channels, so AudioSystem's byte math always uses 48000 and
	 * 2.
	 */
	private int audioRate = 48000;
	private int audioChannel = 2;

	public double getFps() {
		return fps;
	}
	public void setFps(double fps) {
		this.fps = fps;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public String getFfmpegPath() {
		return ffmpegPath;
	}
	public void setFfmpegPath(String ffmpegPath) {
		this.ffmpegPath = ffmpegPath;
	}
	public int getAudioRate() {
		return audioRate;
	}
	public int getAudioChannel() {
		return audioChannel;
	}
}
