package jp.quadevex.akjrcp.text_douga;

import java.io.IOException;
import java.io.OutputStream;

/**
 * AudioSystem writes each of these in turn, passing the bytes still allowed.
 */
public interface AudioData {
	/** Writes s16le PCM; maxbytes 0 or less = no limit. Returns the bytes written. */
	long writeData(DougaPreference preference, OutputStream outputStream, long maxbytes) throws IOException;

	/** -1 = forever. */
	double getTotalTime();

	void setDuration(double duration);

	void setSynch(boolean synch);

	void setSynchLength(double synchLength);
}
