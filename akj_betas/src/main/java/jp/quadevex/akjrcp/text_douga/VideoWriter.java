/*
 * Sink for rendered video frames with a frame cap. getWrited counts frames written, and
 * getWorkingDir and getWorkingFrameFile expose the files it works with.
 */
package jp.quadevex.akjrcp.text_douga;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

public interface VideoWriter {
	/** @return true when maxFrame is reached */
	boolean writeFrame(VideoData videoData, BufferedImage image) throws IOException;

	void close() throws IOException;

	int getMaxFrame();

	void setMaxFrame(int maxFrame);

	int getWrited();

	File getWorkingDir();

	File getWorkingFrameFile(int index);
}
