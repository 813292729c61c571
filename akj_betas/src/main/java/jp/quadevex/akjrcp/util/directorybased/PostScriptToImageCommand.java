/*
 * Composes an RGB image of the set width and height from three layers: a background colour, an
 * optional source image, and the lines that FreehepUtils draws from the PostScript input. The
 * result is then written with ImageIO. Width and height must be set above zero before execute,
 * since BufferedImage rejects zero sizes.
 */
package jp.quadevex.akjrcp.util.directorybased;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import jp.quadevex.akjrcp.potrace.FreehepUtils;
import jp.quadevex.akjrcp.util.ProcessPrinter;
import jp.quadevex.akjrcp.util.image.ImageUtils;

/**
 * Renders potrace's PostScript to png/jpg/bmp: background, the source image and the lines, each
 * with its alpha, then an optional blur.
 */
public class PostScriptToImageCommand implements DirectoryBasedCommand {
	private File input;
	private File output;
	private String extension;
	private BufferedImage image;
	/**
	 * Alphas run from 0 to 1 and both are fully opaque by default; a blur of 1 means no blur.
	 */
	private float lineTransparent = 1.0f;
	private float imageTransparent = 1.0f;
	private int backgroundColor = 0xffffff;
	private int blur = 1;
	private int width;
	private int height;

	public PostScriptToImageCommand(File input, File output, String extension) {
		this.input = input;
		this.output = output;
		this.extension = extension;
	}

	public int execute(ProcessPrinter printer) throws IOException {
		BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = result.createGraphics();
		g.setColor(new Color(backgroundColor));
		g.fillRect(0, 0, width, height);
		if (image != null) {
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, imageTransparent));
			// The source image is stretched to the output size and blended over the background
			// with imageTransparent.
			g.drawImage(image, 0, 0, width, height, null);
		}
		// lines are drawn on a clear layer first so that only they get the alpha
		BufferedImage lines = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D lg = lines.createGraphics();
		FreehepUtils.drawPostScript(lg, width, height, input);
		lg.dispose();
		// The whole line layer is blended with lineTransparent, and its clear pixels leave what
		// lies below unchanged.
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, lineTransparent));
		g.drawImage(lines, 0, 0, null);
		g.dispose();
		if (blur > 1) {
			// Takes the width-by-height region starting at (blur, blur) from the blurred image.
			result = ImageUtils.getBluredImage(result, blur).getSubimage(blur, blur, width, height);
		}
		// Returns 1 when ImageIO has no writer for the extension.
		return ImageIO.write(result, extension, output) ? 0 : 1;
	}

	public void cancel() {
	}

	public void setImage(BufferedImage image) {
		this.image = image;
	}

	public void setLineTransparent(float lineTransparent) {
		this.lineTransparent = lineTransparent;
	}

	public void setImageTransparent(float imageTransparent) {
		this.imageTransparent = imageTransparent;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public void setBlur(int blur) {
		this.blur = blur;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}
