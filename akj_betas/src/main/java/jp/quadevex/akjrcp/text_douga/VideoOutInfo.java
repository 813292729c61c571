/*
 * Pairs a VideoData with the frame count it produced; neither can change after construction.
 */
package jp.quadevex.akjrcp.text_douga;

/** Frames one VideoData wrote. */
public class VideoOutInfo {
	private VideoData videoData;
	private int frames;

	public VideoOutInfo(VideoData videoData, int frames) {
		this.videoData = videoData;
		this.frames = frames;
	}
	public VideoData getVideoData() {
		return videoData;
	}
	public int getFrames() {
		return frames;
	}
}
