/*
 * Holds the settings shared by the thumbnail writer and the checker that waits for its files:
 * folder, file prefix, extension, pixel size and the source video path. clearOldFiles belongs
 * before a new batch, since the checker takes any existing numbered file as a finished thumbnail.
 */
package jp.quadevex.akjrcp.videotools.subtitlemaker;

import java.io.File;

/**
 * Where and how big the one-per-second thumbnails are made: &lt;baseDir&gt;/&lt;baseName&gt;00001.jpg ...
 */
public class ThumbnailPreference {
	private File baseDir = new File(System.getProperty("java.io.tmpdir"), "akj_subtitlemaker");
	private String baseName = "thumbs";
	private String extension = "jpg";
	private int width = 240;
	private int height = 180;
	private String videoPath;

	/**
	 * empties the thumbnail folder (made if missing)
	 */
	public void clearOldFiles() {
		baseDir.mkdirs();
		File[] files = baseDir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			// Only names beginning with baseName are deleted; other files in the folder stay, and
			// a failed delete goes unnoticed.
			if (files[i].getName().startsWith(baseName)) {
				files[i].delete();
			}
		}
	}

	public File getBaseDir() {
		return baseDir;
	}

	public void setBaseDir(File baseDir) {
		this.baseDir = baseDir;
	}

	public String getBaseName() {
		return baseName;
	}

	public String getExtension() {
		return extension;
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

	public String getVideoPath() {
		return videoPath;
	}

	public void setVideoPath(String videoPath) {
		this.videoPath = videoPath;
	}
}
