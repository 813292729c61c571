package jp.quadevex.akjrcp.text_douga.utils;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;

/**
 * Timing of animated GIFs, read from the standard GIF metadata (delays in 1/100 s).
 */
public class GifAnimeUtils {
	public static Log log = LogFactory.getLog(GifAnimeUtils.class);

	/** A GIF reader with the file as input; null when no reader or the file can't be opened. */
	public static ImageReader getGifReader(File file) {
		// Only the first GIF reader that ImageIO lists is used.
		Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("GIF");
		if (!readers.hasNext()) {
			log.warn("render null");
			return null;
		}
		ImageReader reader = readers.next();
		try {
			// ImageIO returns null rather than throwing when no stream can be made for the file.
			ImageInputStream iis = ImageIO.createImageInputStream(file);
			if (iis == null) {
				log.warn("open faild:" + file);
				return null;
			}
			reader.setInput(iis);
		} catch (IOException e) {
			log.warn("open faild:" + file, e);
			return null;
		}
		return reader;
	}

	/** Delay of frame i in 1/100 s. */
	private static int getDelay(ImageReader reader, int i) throws IOException {
		IIOMetadata md = reader.getImageMetadata(i);
		// A frame with no GraphicControlExtension counts as a delay of 0.
		Node root = md.getAsTree("javax_imageio_gif_image_1.0");
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeName().equals("GraphicControlExtension")) {
				return Integer.parseInt(n.getAttributes().getNamedItem("delayTime").getNodeValue());
			}
		}
		return 0;
	}

	/** Seconds of one cycle of the animation; 0 when every delay is 0. */
	public static double getGifDuration(ImageReader reader) {
		int deleys = 0;
		try {
			// Passing true makes the reader scan the whole file to count the frames.
			int num = reader.getNumImages(true);
			for (int i = 0; i < num; i++) {
				deleys += getDelay(reader, i);
			}
		} catch (IOException e) {
			log.warn("gif", e);
		}
		// For example, 10 frames of delay 5 give 50, which is 0.5 s. After an IOException, the
		// delays summed up to that point are returned.
		return deleys / 100.0;
	}

	/** Index of the frame shown animationTime seconds after the start (the cycle repeats). */
	public static int findAnimationFrame(ImageReader reader, double animationTime) {
		// For example, delays 10, 20 and 30 make a 0.6 s cycle. At 1.45 s, mod is 0.25 and fnumber
		// is 25, which first falls under the running total 30, so frame 1 is shown. When the
		// duration is 0, every frame has delay 0 and the result is frame 0.
		double mod = animationTime % getGifDuration(reader);
		int fnumber = (int) (mod * 100);
		try {
			int num = reader.getNumImages(true);
			int total = 0;
			for (int i = 0; i < num; i++) {
				total += getDelay(reader, i);
				if (fnumber < total)
					return i;
			}
		} catch (IOException e) {
			log.warn("gif", e);
		}
		return 0;
	}
}
