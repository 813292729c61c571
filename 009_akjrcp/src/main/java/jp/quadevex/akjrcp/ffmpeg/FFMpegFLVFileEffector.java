/*
 * Applies a per-frame image effect to a video. One ffmpeg process supplies the frames, each frame
 * goes through the subclass's effect(File, File), and the results are piped into a second ffmpeg
 * process that encodes with "-vcodec flv" at the source frame rate, reusing the source audio if
 * there is any. start() extracts the audio first and then runs the reader and the writer on their
 * own threads. Their listeners set ready and done flags, and a ReadyGo thread polls these flags
 * before calling fileConvert. The image types are read on that later thread, so set them before
 * start().
 */
package jp.quadevex.akjrcp.ffmpeg;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class FFMpegFLVFileEffector {
	private String ffmpegPath;
	private File inputFile;
	private File outputFile;
	/**
	 * Written as "-b <bitrate>k", so 2000 gives "2000k".
	 */
	private int bitrate = 2000;
	private FFMpegJpegPipeReader fFMpegJpegPipeReader;
	private FFMpegJpegPipeWriter fFMpegJpegPipeWriter;
	/**
	 * Set from the pipe threads by the listeners' started() callbacks, and polled by ReadyGo.
	 */
	private boolean readyRead, readyWrite;
	private File tmpMP3;

	public FFMpegFLVFileEffector(String ffmpegPath, File input, File output) {
		this.ffmpegPath = ffmpegPath;
		this.inputFile = input;
		this.outputFile = output;
	}

	public abstract void effect(File input, File output);

	public void start() {
		FLVInfomation info = new FFMpegFLVParser(ffmpegPath)
				.parseFile(new File(inputFile.getAbsolutePath()));
		log.info(info.toString());
		if (info.isHaveAudio()) {
			try {
				// The writer command names this temporary file as a second "-i" and copies its
				// audio stream.
				tmpMP3 = File.createTempFile("temp", ".mp3");
				tmpMP3.deleteOnExit();
				String[] mp3copy = FFMpegCommandUtil.copyAudioCommand(ffmpegPath,
						inputFile.getAbsolutePath(), tmpMP3.getAbsolutePath());
				SimpleCommandExecuter executer = new SimpleCommandExecuter(
						mp3copy);
				executer.execute();
			} catch (IOException e) {

				e.printStackTrace();
			}
		}
		fFMpegJpegPipeReader = new FFMpegJpegPipeReader(ffmpegPath,
				inputFile.getAbsolutePath(), new String[0]);
		fFMpegJpegPipeReader.setProcessListener(new IProcesListener());
		Thread t = new Thread(fFMpegJpegPipeReader);
		t.start();
		// Both branches pass "-r <video rate>" first. For example, a 30 fps source with audio
		// gives [-r 30] and [-i tmp.mp3 -b 2000k -vcodec flv -acodec copy -r 30]. Without audio,
		// "-an" is used in place of the extra input.
		if (info.isHaveAudio()) {

			fFMpegJpegPipeWriter = new FFMpegJpegPipeWriter(ffmpegPath, true,
					new String[] { "-r", new StringBuilder().append(info.getVideoRate())
							.toString() }, new String[] { "-i",
							tmpMP3.getAbsolutePath(), "-b", new StringBuilder().append(bitrate)
									.append("k").toString(), "-vcodec", "flv",
							"-acodec", "copy", "-r", new StringBuilder().append(info.getVideoRate())
									.toString()
					}, outputFile.getAbsolutePath());
		} else {
			fFMpegJpegPipeWriter = new FFMpegJpegPipeWriter(ffmpegPath, true,
					new String[] { "-r", new StringBuilder().append(info.getVideoRate())
							.toString() }, new String[] {
							"-b",
							new StringBuilder().append(bitrate)
									.append("k").toString(), "-vcodec", "flv",
							"-r", new StringBuilder().append(info.getVideoRate())
									.toString(), "-an" },
					outputFile.getAbsolutePath());
		}
		log.info(ArrayUtils
				.toString(fFMpegJpegPipeWriter.getCommand()));
		fFMpegJpegPipeWriter.setProcessListener(new IProcesListener2());
		Thread t2 = new Thread(fFMpegJpegPipeWriter);
		t2.start();

		// 読み込みと書き込みができた段階で自動的に実行されます。
		Thread ready = new Thread(new ReadyGo());
		ready.start();

	}

	/**
	 * Needs both pipe objects, which only start() or the setters create.
	 */
	public void cancel() {
		fFMpegJpegPipeReader.cancel();
		fFMpegJpegPipeWriter.cancel();
	}

	/**
	 * started() sets readyRead, which ReadyGo waits on, and finished() sets doneRead for
	 * isDoneRead.
	 */
	public class IProcesListener implements ProcessListener {

		public void finished() {
			doneRead = true;
		}

		public void started() {
			readyRead = true;
		}

	}

	public class IProcesListener2 implements ProcessListener {

		public void finished() {
			doneWrite = true;
		}

		public void started() {
			readyWrite = true;
		}

	}

	public class ReadyGo implements Runnable {
		/**
		 * Checks every 10 ms until both processes report started, then runs the whole frame loop
		 * on this thread.
		 */
		public void run() {
			while (!readyRead || !readyWrite) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {

					e.printStackTrace();
				}
			}
			try {
				fileConvert(fFMpegJpegPipeReader.getJpegPipeReader(),
						fFMpegJpegPipeWriter.getJpegPipeWriter());
			} catch (IOException e) {

				e.printStackTrace();
			}
		}

	}

	/**
	 * Static, so every instance shares one counter. fileConvert resets it to 0 and increments it
	 * once per frame written.
	 */
	public static long doneFrames;

	/**
	 * Type codes for setInputImageType and setOutputImageType; fileConvert handles only these two.
	 */
	public static final int IMAGE_JPEG = 0;
	private boolean doneRead, doneWrite;

	/**
	 * @return the doneRead
	 */
	public boolean isDoneRead() {
		return doneRead;
	}

	/**
	 * @param doneRead
	 *            the doneRead to set
	 */
	public void setDoneRead(boolean doneRead) {
		this.doneRead = doneRead;
	}

	/**
	 * @return the doneWrite
	 */
	public boolean isDoneWrite() {
		return doneWrite;
	}

	/**
	 * @param doneWrite
	 *            the doneWrite to set
	 */
	public void setDoneWrite(boolean doneWrite) {
		this.doneWrite = doneWrite;
	}

	public static final int IMAGE_BMP = 1;
	private int inputImageType, outputImageType;
	public static Log log = LogFactory
			.getLog(FFMpegFLVFileEffector.class);

	private File tmpInputImage, tmpOutputImage;

	private void fileConvert(JpegPipeReader reader, JpegPipeWriter writer)
			throws IOException {
		// One pair of temp files, named with the extension of each type, is reused for every
		// frame. For BMP input, the bytes are decoded with ImageIO and saved as BMP, and a frame
		// that cannot be decoded ends the loop. An IOException on a frame also ends it, and the
		// reader and writer are closed after the loop either way.
		byte[] imgbyte = (byte[]) null;
		if (inputImageType == IMAGE_JPEG) {
			tmpInputImage = File.createTempFile("effect", ".jpg");
		} else if (inputImageType == IMAGE_BMP) {
			tmpInputImage = File.createTempFile("effect", ".bmp");
		}
		tmpInputImage.deleteOnExit();
		if (outputImageType == IMAGE_JPEG) {
			tmpOutputImage = File.createTempFile("effect", ".jpg");
		} else if (outputImageType == IMAGE_BMP) {
			tmpOutputImage = File.createTempFile("effect", ".bmp");
		}
		tmpOutputImage.deleteOnExit();
		doneFrames = 0;
		while ((imgbyte = reader.nextImage()) != null) {
			log.trace(new StringBuilder().append("readed:").append(doneFrames + 1)
					.append(",").append(imgbyte.length).append("bytes")
					.toString());
			try {

				if (inputImageType == IMAGE_JPEG) {
					FileUtils.writeByteArrayToFile(tmpInputImage, imgbyte);
				} else if (inputImageType == IMAGE_BMP) {

					BufferedImage bimage = ImageIO.read(new ByteArrayInputStream(
							imgbyte));
					log.trace(new StringBuilder().append("read image:").append(
							doneFrames + 1).toString());
					if (bimage == null) {
						log.warn("img:null");
						break;
					}
					ImageIO.write(bimage, "BMP", tmpInputImage);
				}
				log.trace(new StringBuilder().append("pre effect:").append(
						doneFrames + 1).toString());
				effect(tmpInputImage, tmpOutputImage);
				log.trace(new StringBuilder().append("effected:").append(
						doneFrames + 1).toString());
				// JPEG output is streamed from the file. BMP output is decoded back into a
				// BufferedImage for the writer.
				if (outputImageType == IMAGE_JPEG) {
					writer.writeJpeg(new FileInputStream(tmpOutputImage));
				} else if (outputImageType == IMAGE_BMP) {
					BufferedImage bimage = ImageIO.read(tmpOutputImage);
					writer.writeJpeg(bimage);
				}
				log.trace(new StringBuilder().append("writed:").append(
						doneFrames + 1).toString());
				doneFrames++;
				// Requests garbage collection after frames 100, 200 and so on.
				if (doneFrames % 100 == 0) {
					System.gc();
				}
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
		}
		reader.close();
		writer.close();
	}

	public int getInputImageType() {
		return inputImageType;
	}

	public void setInputImageType(int inputImageType) {
		this.inputImageType = inputImageType;
	}

	public int getOutputImageType() {
		return outputImageType;
	}

	public void setOutputImageType(int outputImageType) {
		this.outputImageType = outputImageType;
	}

	/**
	 * @return the fFMpegJpegPipeReader
	 */
	public FFMpegJpegPipeReader getFFMpegJpegPipeReader() {
		return fFMpegJpegPipeReader;
	}

	/**
	 * @param mpegJpegPipeReader
	 *            the fFMpegJpegPipeReader to set
	 */
	public void setFFMpegJpegPipeReader(
			FFMpegJpegPipeReader mpegJpegPipeReader) {
		fFMpegJpegPipeReader = mpegJpegPipeReader;
	}

	/**
	 * @return the fFMpegJpegPipeWriter
	 */
	public FFMpegJpegPipeWriter getFFMpegJpegPipeWriter() {
		return fFMpegJpegPipeWriter;
	}

	/**
	 * @param mpegJpegPipeWriter
	 *            the fFMpegJpegPipeWriter to set
	 */
	public void setFFMpegJpegPipeWriter(
			FFMpegJpegPipeWriter mpegJpegPipeWriter) {
		fFMpegJpegPipeWriter = mpegJpegPipeWriter;
	}
}
