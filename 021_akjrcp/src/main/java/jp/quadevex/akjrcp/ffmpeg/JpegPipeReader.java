package jp.quadevex.akjrcp.ffmpeg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Splits a stream of back-to-back JPEG images into single images, cutting where an end marker is
 * directly followed by a start marker.
 */
public class JpegPipeReader {
	public static Log log = LogFactory.getLog(JpegPipeReader.class);

	private InputStream inputStream;

	private boolean started = false;

	private boolean done = false;

	public final static int[] START_JPEG = { 0xFF, 0xD8 };

	public final static int[] END_JPEG = { 0xFF, 0xD9 };

	/**
	 * Separator pattern: end marker FF D9 followed by start marker FF D8.
	 */
	private final static int[] checkSeparate = {
			JpegPipeReader.END_JPEG[0], JpegPipeReader.END_JPEG[1],
			JpegPipeReader.START_JPEG[0], JpegPipeReader.START_JPEG[1] };

	public JpegPipeReader(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	/**
	 * <pre>
	 * if have more data, return byte array
	 * if not have more data, return null
	 * </pre>
	 * 
	 * @return
	 */
	public byte[] nextImage() {
		if (done) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (!started) {
			try {
				int first = inputStream.read();
				int second = inputStream.read();
				// The first two bytes must be a JPEG start marker; otherwise null is returned and
				// started stays false.
				if (!(first == START_JPEG[0] && second == START_JPEG[1])) {
					log.info("not header");
					return null;
				}
				baos.write(START_JPEG[0]);
				baos.write(START_JPEG[1]);
				started = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// The previous call consumed this image's start marker while finding the separator, so
			// it is written back here.
			baos.write(START_JPEG[0]);
			baos.write(START_JPEG[1]);
		}
		// search for an end marker directly followed by the next start marker;
		// currentCompare is the number of separator bytes matched so far

		int currentCompare = 0;
		int b = -1;
		try {
			while ((b = inputStream.read()) != -1) {
				if (checkSeparate[currentCompare] != b) {
					// An FF after the end marker was held back; it belongs to this image.
					if (currentCompare == 3) {
						baos.write(checkSeparate[2]);
					}
					baos.write(b);
					currentCompare = 0;
				} else {
					// All four separator bytes matched; the trailing start marker is dropped and
					// rewritten on the next call.
					if (currentCompare == 3) {
						break;
					}
					// The end marker bytes belong to the current image; the next start marker
					// bytes do not.
					if (currentCompare < 2) {
						baos.write(b);
					}
					currentCompare++;

					// After an end marker, pause briefly so a writer can call setDone before more
					// data is read.
					if (currentCompare == 2) {
						try {
							Thread.sleep(25);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (done) {
							started = true;
							return baos.toByteArray();
						}
					}
				}
			}
			// Stream ended right after an end marker, so the next call expects a fresh header.
			if (currentCompare == 2 && b == -1) {
				log.info("guess finish jpeg");
				started = false;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Null when nothing was read.
		if (baos.toByteArray().length == 0) {
			return null;
		}
		return baos.toByteArray();
	}

	public void close() throws IOException {
		if (inputStream != null) {
			inputStream.close();
		}
	}

	public boolean isDone() {
		return done;
	}

	public void setDone(boolean done) {
		this.done = done;
	}
}
