/*
 * Extracts a time window of raw 16-bit PCM from a media file through an FFMpegPCMPipeReader and
 * passes it to callers through an in-memory pipe. The constructor joins a PipedOutputStream to the
 * PipedInputStream that getInputStream returns. startInput runs the reader on a new thread and
 * registers this object as its listener. When started is invoked, it skips to startTime, copies
 * the requested span into the pipe, pads with silence if the source runs short, and closes the
 * pipe. The pipe must be read on a thread other than the one running started, because pipe writes
 * block once the pipe buffer is full.
 */
package jp.quadevex.akjrcp.text_douga.audio;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import jp.quadevex.akjrcp.ffmpeg.FFMpegPCMPipeReader;
import jp.quadevex.akjrcp.ffmpeg.ProcessListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AudioInput implements ProcessListener {
	public static Log log = LogFactory.getLog(AudioInput.class);
	/**
	 * Rate and channel count are used both to launch the reader and for all byte arithmetic at 2
	 * bytes per sample, so their setters only take effect if called before startInput.
	 */
	private int rate = 48000;
	private int channel = 2;
	public static final int NOT_SPECIFIED = -1;
	private String ffmpegPath;
	private String inputPath;
	private double startTime;
	/**
	 * NOT_SPECIFIED means copy until the source ends, with no trimming or padding. A duration of 0
	 * writes no bytes at all, because mustread stays 0 and the first chunk is cut to nothing.
	 */
	private double duration = NOT_SPECIFIED;

	private PipedInputStream inputStream;
	private PipedOutputStream outputStream;
	/**
	 * startInput sets this flag and the finally block of started clears it. canceling is checked
	 * only by the main copy loop in started.
	 */
	private boolean copying;
	private boolean canceling;

	private FFMpegPCMPipeReader ffreader;

	public AudioInput(String ffmpegPath, String inputPath) throws IOException {
		this(ffmpegPath, inputPath, 0, NOT_SPECIFIED);
	}
	
	public AudioInput(String ffmpegPath, String inputPath,double start, double duration) throws IOException {
		this.ffmpegPath = ffmpegPath;
		this.inputPath = inputPath;
		this.startTime = start;
		this.duration = duration;
		outputStream = new PipedOutputStream();
		inputStream = new PipedInputStream(outputStream);
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public void startInput() {

		ffreader = new FFMpegPCMPipeReader(ffmpegPath, inputPath, rate,
				channel);
		Thread t = new Thread(ffreader);
		ffreader.setProcessListener(this);
		t.start();
		copying = true;
	}

	public void finished() {
		log.info("finish loading");
	}

	public void started() {
		try {
			BufferedInputStream binput = new BufferedInputStream(ffreader.
					getPCMPipeReader()
					.getInputStream());
			// 必要なバイト数
			long skipbyte = 0;
			if (startTime != 0) {
				// The skip is rounded to whole frames so the output stays sample-aligned: 48000
				// Hz, 2 channels and a 1.5 s start give 72000 frames times 4 = 288000 bytes.
				skipbyte =
						Math.round(rate * startTime) *
						(2 * channel);
			}
			log.info("should skipbyte:" + skipbyte + " " + startTime + "s");
			long mustread = 0;
			if (duration != NOT_SPECIFIED) {
				// The target length in bytes is truncated, for example 48000 * 4 * 2.5 s = 480000
				// bytes.
				mustread =
						(long) (rate * (2 * channel) *
						duration);
			}
			log.info("mustread:" + mustread);
			long skipped = 0;
			byte[] bts2 = new byte[1024];
			while (skipped < skipbyte) {
				int r;
				// Reads at most 1024 bytes at a time and trims the last chunk, so no byte past the
				// skip point is consumed.
				if ((skipped + bts2.length) < skipbyte) {
					r = bts2.length;
				} else {
					r = (int) (skipbyte - skipped);
				}
				int readed = binput.read(bts2, 0, r);
				skipped += readed;
				if (readed == -1) {
					break;
				}
			}
			if (skipped > 0) {
				log.info("skipped:" + skipped);
			}

			byte[] bytes = new byte[1024];
			long readed = 0;
			int read = 0;
			while (read != -1 && canceling == false) {
				read = binput.read(bytes, 0, bytes.length);
				if (read != -1) {
					if (duration != NOT_SPECIFIED) {
						// The chunk that reaches mustread is cut to the remaining count and the
						// loop exits, so exactly mustread bytes are written when the source is
						// long enough.
						if (readed + read
								>= mustread) {
							int canwrite = (int) (mustread - readed);
							outputStream.write(bytes, 0, canwrite);
							readed += canwrite;
							log.info("over duration:");
							break;
						} else {
							outputStream.write(bytes, 0, read);
						}
					} else {
						outputStream.write(bytes, 0, read);
					}
					readed += read;
				}
			}
			log.info("audio readed:" + readed + " " +
					(readed / 2 / channel / rate) + "s");

			if (canceling == false) {
				if (duration != NOT_SPECIFIED) {
					byte[] bts = new byte[1024];
					long writed = readed;
					// A short source is padded with zero bytes up to mustread; for example, 400000
					// bytes read out of 480000 adds 80000 bytes of silence.
					while (writed < mustread) {
						int w;
						if ((writed + bts.length) < mustread) {
							w = bts.length;
						} else {
							w = (int) (mustread - writed);
						}
						outputStream.write(bts, 0, w);
						writed += w;
					}
					log.info("fill 0 data:" + (writed - readed) + " " +
							((writed - readed) / 2 / channel / rate) + "s");
				}
			}

			outputStream.flush();
			// Closing the write end lets the reader of getInputStream see end of stream once the
			// buffered bytes are drained.
			outputStream.close();

			try {
				// The reader's process is destroyed after a half-second pause, because the
				// requested span can end before the process finishes on its own.
				Thread.sleep(500);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
			ffreader.getProcess().destroy();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			copying = false;
		}
	}

	public boolean isCanceling() {
		return canceling;
	}

	public void setCanceling(boolean canceling) {
		this.canceling = canceling;
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public boolean isCopying() {
		return copying;
	}

	public void setCopying(boolean copying) {
		this.copying = copying;
	}

	public double getDuration() {
		return duration;
	}

	public void setDuration(double duration) {
		this.duration = duration;
	}

	public String getFfmpegPath() {
		return ffmpegPath;
	}

	public void setFfmpegPath(String ffmpegPath) {
		this.ffmpegPath = ffmpegPath;
	}

	public FFMpegPCMPipeReader getFfreader() {
		return ffreader;
	}

	public void setFfreader(FFMpegPCMPipeReader ffreader) {
		this.ffreader = ffreader;
	}

	public String getInputPath() {
		return inputPath;
	}

	public void setInputPath(String inputPath) {
		this.inputPath = inputPath;
	}

	public PipedOutputStream getOutputStream() {
		return outputStream;
	}

	public void setOutputStream(PipedOutputStream outputStream) {
		this.outputStream = outputStream;
	}

	public int getRate() {
		return rate;
	}

	public void setRate(int rate) {
		this.rate = rate;
	}

	public double getStartTime() {
		return startTime;
	}

	public void setStartTime(double startTime) {
		this.startTime = startTime;
	}

	public void setInputStream(PipedInputStream inputStream) {
		this.inputStream = inputStream;
	}

}
