/*
 * Writes a series of JPEG images onto one output stream, which is held for the object's lifetime
 * and closed only by close. Images are either encoded from a BufferedImage at a fixed quality of
 * 1.0 or copied from a stream of already-encoded bytes. Successive calls append each image
 * directly after the previous one.
 */
package jp.quadevex.akjrcp.ffmpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

public class JpegPipeWriter {

	OutputStream outputStream;

	private float quality = 1.0f;

	public JpegPipeWriter(OutputStream outputStream) {
		this.outputStream = outputStream;
	}

	public void writeJpeg(BufferedImage image) throws IOException {
		writeJpegWithQuality(image, outputStream, quality);
	}

	public void close() throws IOException {
		if (outputStream != null) {
			outputStream.close();
		}
	}

	/**
	 * Copies the bytes unchanged, one at a time, then closes the input stream but leaves the
	 * shared output stream open.
	 */
	public void writeJpeg(InputStream inputStream) throws IOException {
		int b = -1;
		while ((b = inputStream.read()) != -1) {
			outputStream.write(b);
		}
		inputStream.close();
	}

	private static void writeJpegWithQuality(BufferedImage image,
			OutputStream outputStream, float quality) throws IOException {
		ImageWriter writer = null;
		// Uses the first registered JPEG writer and fails with an IOException if there is none.
		Iterator iter = ImageIO.getImageWritersByFormatName("jpeg");
		if (iter.hasNext()) {
			writer = (ImageWriter) iter.next();
		}
		if (writer == null) {
			throw new IOException("imageWriter not found");
		}
		ImageOutputStream ios = ImageIO.createImageOutputStream(outputStream);
		try {
			writer.setOutput(ios);
			IIOImage iioImage = new IIOImage(image, null, null);
			// Explicit compression mode is required for setCompressionQuality to take effect;
			// quality 1.0 is the highest setting.
			ImageWriteParam param = new JPEGImageWriteParam(null);
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(quality);
			writer.write(null, iioImage, param);
		} finally {
			writer.dispose();
			// Closing the image stream flushes it but leaves the shared output stream open for later images.
			ios.close();
		}
	}
}
