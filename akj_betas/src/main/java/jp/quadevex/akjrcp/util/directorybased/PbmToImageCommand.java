/*
 * Converts a binary netpbm file into an image file through ImageIO. readNetpbm parses the header
 * tokens with readToken, then decodes the raster row by row into an RGB BufferedImage.
 */
package jp.quadevex.akjrcp.util.directorybased;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import jp.quadevex.akjrcp.util.ProcessPrinter;

/**
 * Writes a raw netpbm file (P4 bitmap or P5 greymap, as mkbitmap makes) as png/jpg/bmp.
 */
public class PbmToImageCommand implements DirectoryBasedCommand {
	private File input;
	private File output;
	private String extension;

	public PbmToImageCommand(File input, File output, String extension) {
		this.input = input;
		this.output = output;
		this.extension = extension;
	}

	public int execute(ProcessPrinter printer) throws IOException {
		BufferedImage image = readNetpbm(input);
		// ImageIO.write returns false when no writer fits the extension, and that becomes exit
		// code 1.
		return ImageIO.write(image, extension, output) ? 0 : 1;
	}

	public void cancel() {
	}

	public static BufferedImage readNetpbm(File file) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try {
			String magic = readToken(in);
			int w = Integer.parseInt(readToken(in));
			int h = Integer.parseInt(readToken(in));
			// The maximum grey value exists only in P5 headers; the magic is checked only after
			// the size is read.
			int max = magic.equals("P5") ? Integer.parseInt(readToken(in)) : 1;
			if (!magic.equals("P4") && !magic.equals("P5")) {
				throw new IOException("unsupported netpbm:" + magic);
			}
			BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			// Rows are padded to whole bytes: a width of 10 takes 2 bytes per row, with the last 6
			// bits unused.
			int rowBytes = (w + 7) / 8;
			for (int y = 0; y < h; y++) {
				if (magic.equals("P4")) {
					byte[] row = in.readNBytes(rowBytes);
					for (int x = 0; x < w; x++) {
						// bit 1 = black
						boolean black = (row[x / 8] & (0x80 >> (x % 8))) != 0;
						image.setRGB(x, y, black ? 0 : 0xffffff);
					}
				} else {
					for (int x = 0; x < w; x++) {
						// When max is above 255, each sample takes two bytes, high byte first.
						int v = max > 255 ? (in.read() << 8 | in.read()) : in.read();
						// Scales each sample to 0–255: with max 15, a sample of 7 becomes 119.
						v = v * 255 / max;
						image.setRGB(x, y, v << 16 | v << 8 | v);
					}
				}
			}
			return image;
		} finally {
			in.close();
		}
	}

	/**
	 * Reads one header token; skips white space and # comments. Eats the one white space after it.
	 */
	private static String readToken(InputStream in) throws IOException {
		StringBuffer buffer = new StringBuffer();
		int b;
		while ((b = in.read()) != -1) {
			// A # starts a comment only at the start of a token, and the comment runs to the end
			// of the line.
			if (b == '#' && buffer.length() == 0) {
				while ((b = in.read()) != -1 && b != '\n') {
				}
				continue;
			}
			if (Character.isWhitespace(b)) {
				// Stopping on one white-space byte leaves the stream at the raster after the last
				// header token.
				if (buffer.length() > 0) {
					break;
				}
				continue;
			}
			buffer.append((char) b);
		}
		// At end of stream, the text read so far is returned, which may be empty.
		return buffer.toString();
	}
}
