/*
 * Base for video writers that holds the shared frame counters and a working directory. maxFrame is
 * the frame limit and writed counts the frames written so far; the data classes read both to pick
 * their start index and remaining budget.
 */
package jp.quadevex.akjrcp.text_douga.video;

import java.io.File;

import jp.quadevex.akjrcp.text_douga.VideoWriter;

public abstract class AbstractVideoWriter implements VideoWriter {
	protected int maxFrame;
	protected int writed;
	public int getMaxFrame() {
		return maxFrame;
	}
	public void setMaxFrame(int maxFrame) {
		this.maxFrame = maxFrame;
	}
	public int getWrited() {
		return writed;
	}
	public void setWrited(int writed) {
		this.writed = writed;
	}
	protected File workingDir;
	public File getWorkingDir() {
		return workingDir;
	}
	public void setWorkingDir(File workingDir) {
		this.workingDir = workingDir;
	}
	protected String frameHeader="";
	/**
	 * Builds the frame path inside workingDir from frameHeader, the index, 5 and "jpg" through
	 * toFileName.
	 */
	public File getWorkingFrameFile(final int index) {
		return new File(workingDir,TextDougaVideoUtils.toFileName(frameHeader, index, 5, "jpg"));
	}

}
