package jp.quadevex.akjrcp.ffmpeg;

import java.io.IOException;
import java.io.InputStream;

/**
 * Holds the raw PCM stream of ffmpeg's stdout; done is set when the process ended.
 */
public class PCMPipeReader {
	private InputStream inputStream;
	private boolean done;

	public PCMPipeReader(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public boolean isDone() {
		// Only what setDone last set; false until then.
		return done;
	}

	public void setDone(boolean done) {
		this.done = done;
	}

	public void close() throws IOException {
		// Closes only the stream; done is left as it is.
		inputStream.close();
	}
}
