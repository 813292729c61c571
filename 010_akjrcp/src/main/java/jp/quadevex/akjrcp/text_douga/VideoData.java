package jp.quadevex.akjrcp.text_douga;

import java.io.File;
import java.io.IOException;

public interface VideoData {

	/**
	 * VideoSystem passes the 1-based number of the first output frame and the overall frame limit
	 * (0 when unlimited). It uses the return value as the count of frames written.
	 */
	int writeData(File exportDir, DougaPreference videoPreference,
			int outputStartFrame, int outputTotalFrame) throws IOException;

	/** Hands the frames to the writer, numbered from writer.getWrited()+1; returns the count. */
	int writeData(VideoWriter writer, DougaPreference preference) throws IOException;

	void setAudioData(AudioData audioData);

	AudioData getAudioData();

	void setDuration(double duration);

	double getTotalTime();

}
