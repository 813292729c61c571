/*
 * Scales each input image to the configured width x height and saves one output file per input
 * under the input's name. If one dimension is 0, it is derived from the image's aspect ratio. The
 * image is loaded through the shared cache, copied to ARGB, fitted with ImageUtils.fitImage,
 * converted to RGB and saved. Each intermediate image's graphics is then disposed.
 */
package jp.quadevex.akjrcp.psp.imageconvert;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import jp.quadevex.akjrcp.util.image.ImageUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImageResizer extends AbstractImageChanger {

	public static Log log = LogFactory.getLog(ImageResizer.class);

	public static final int TURN_RIGHT = 0;

	/**
	 * Output timestamps start at construction time and step 2000 ms per file.
	 */
	public ImageResizer() {
		time = System.currentTimeMillis();

	}

	public void changeImage(String imageFileName, InputStream imageInput,
			File exportDir) throws IOException {
		if (cancel) {
			return;
		}
		BufferedImage baseImage = imageLoader.loadImage(imageFileName,
				imageInput);
		if (baseImage == null) {
			log.warn("can't load image:" + imageFileName);
			return;
		}

		final BufferedImage argb = (BufferedImage) toARGB(baseImage);
		baseImage.getGraphics().dispose();

		// 幅か高さが0の場合は縦横比を保って計算する
		double ratio;
		int resizeW = width;
		int resizeH = height;
		if (width == 0 && height == 0) {
			log.warn("set width or height");
			return;
		} else if (width == 0) {
			// Example: a 1000x600 image with height 272 gives a ratio of 2.2059 and a width of
			// 1000/2.2059 = 453.3, which truncates to 453.
			ratio = (double) baseImage.getHeight() / (double) height;
			resizeW = (int) ((double) baseImage.getWidth() / ratio);
			resizeH = height;
		} else if (height == 0) {
			ratio = (double) baseImage.getWidth() / (double) width;
			resizeH = (int) ((double) baseImage.getHeight() / ratio);
			resizeW = width;
		}

		log.trace("resize:" + resizeW + "x" + resizeH);

		BufferedImage fit = ImageUtils.fitImage(argb, resizeW, resizeH);
		argb.getGraphics().dispose();

		BufferedImage rgb = toRGB(fit);
		fit.getGraphics().dispose();

		// The extension and name come from imageFileName, so an input named like a JPEG is written
		// as JPEG.
		saveImage(rgb, imageFileName, exportDir);
		rgb.getGraphics().dispose();
		System.gc();
	}
}
