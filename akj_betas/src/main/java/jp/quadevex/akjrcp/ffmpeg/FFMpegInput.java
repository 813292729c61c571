/*
 * Describes one input of an ffmpeg command line: its path, an optional forced format, a loop flag
 * and an optional stream map. After construction, only the format, loop and map can change.
 */
package jp.quadevex.akjrcp.ffmpeg;

/**
 * One input of an ffmpeg command: [-loop 1] [-f format] -i path [-map map]
 */
public class FFMpegInput {
	private String path;
	private String format;
	private boolean loop;
	private String map;

	public FFMpegInput(String path) {
		this.path = path;
	}

	public FFMpegInput(String path, String format) {
		this.path = path;
		this.format = format;
	}

	public String getPath() {
		return path;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public boolean isLoop() {
		return loop;
	}

	public void setLoop(boolean loop) {
		this.loop = loop;
	}

	public String getMap() {
		return map;
	}

	public void setMap(String map) {
		this.map = map;
	}
}
