/*
 * Plain value holder for one saved conversion setting; PSPMovieSettingEditor turns it into one
 * preference line and back, and the table viewer shows it as one row.
 */
package jp.quadevex.akjrcp.psp;

/**
 * One saved PSP movie setting. videoCodec 0 is xvid, 1 is h264; bitrates in kbps.
 */
public class PSPMovieSetting {
	private int videoCodec;
	/**
	 * Size and comment start as empty strings, never null, so a new setting is stored with empty
	 * fields.
	 */
	private String videoSize = "";
	private int videoBitrate;
	/**
	 * Written with Double.toString, so 29.97 stays 29.97 and 30 becomes 30.0 in the stored line.
	 */
	private double videoRate;
	private int audioBitrate;
	private int audioChannel;
	private int audioRate;
	private boolean highQuality;
	private String comment = "";

	public int getVideoCodec() {
		return videoCodec;
	}

	public void setVideoCodec(int videoCodec) {
		this.videoCodec = videoCodec;
	}

	public String getVideoSize() {
		return videoSize;
	}

	public void setVideoSize(String videoSize) {
		this.videoSize = videoSize;
	}

	public int getVideoBitrate() {
		return videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate) {
		this.videoBitrate = videoBitrate;
	}

	public double getVideoRate() {
		return videoRate;
	}

	public void setVideoRate(double videoRate) {
		this.videoRate = videoRate;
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

	public int getAudioRate() {
		return audioRate;
	}

	public void setAudioRate(int audioRate) {
		this.audioRate = audioRate;
	}

	public boolean isHighQuality() {
		return highQuality;
	}

	public void setHighQuality(boolean highQuality) {
		this.highQuality = highQuality;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		// Null becomes empty, so getComment never returns null; newlines are kept here and are
		// replaced only when the setting is stored.
		this.comment = comment == null ? "" : comment;
	}
}
