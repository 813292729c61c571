/*
 * Scales an image to the target width, or to twice the target when supportDoubleSize is on and the
 * source is wider than doubleSizeLimit. If the scaled image fits one screen height, it is saved as
 * a single file; otherwise it is cut into overlapping screen-height slices saved with increasing
 * indexes. PIXEL_MODE uses a fixed overlap. Any other mode derives the overlap from the wanted
 * slice count.
 */
package jp.quadevex.akjrcp.psp.imageconvert;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 画像をPSP用に変換します。
 * 大型サイズは上下2ｘ分割に対応。
 */
public class ImageSplitter extends AbstractImageChanger {

	/**
	 * Overlap in pixels between slices in PIXEL_MODE; the default equals half the default 272
	 * height.
	 */
	private int overwrap = 136;

	/**
	 * Tolerance in pixels. An image at most this much taller than the screen stays one file, and a
	 * last slice that would add no more than this is skipped.
	 */
	private int ignore = 3;

	private int splitNum = 4;

	private int mode;

	public static final int PIXEL_MODE = 0;

	public static final int NUMBER_MODE = 1;

	/**
	 * With defaults, a source wider than 1300 is split at 960x544.
	 */
	private boolean supportDoubleSize;

	private int doubleSizeLimit = 1300;

	public ImageSplitter() {
		super();
		time = System.currentTimeMillis();
	}

	public void changeImage(String imageFileName, InputStream imageInput,
			File exportDir) throws IOException {
		if (cancel) {
			return;
		}

		BufferedImage baseImage = imageLoader.loadImage(imageFileName, imageInput);

		if (baseImage == null)
			return;

		int thisWidth;
		int thisHeight;

		if (supportDoubleSize && baseImage.getWidth() > doubleSizeLimit) {
			thisWidth = width * 2;
			thisHeight = height * 2;
		} else {
			thisWidth = width;
			thisHeight = height;
		}

		double ratio = 1.0;
		// Example: a 1200x3000 source at width 480 gives a ratio of 0.4 and a scaled height of
		// 1200.
		ratio = (double) thisWidth / (double) baseImage.getWidth();

		int resizedImageHeight = (int) (baseImage.getHeight() * ratio);

		BufferedImage resizedImage = baseImage;
		// An exact ratio of 1 skips scaling, so resizedImage is the cached image itself.
		if (ratio != 1) {
			BufferedImage rgb = toRGB(baseImage);
			baseImage.getGraphics().dispose();
			baseImage = null;
			System.gc();
			resizedImage = resize(rgb, thisWidth, resizedImageHeight);
			rgb.getGraphics().dispose();
			rgb = null;
			System.gc();
		}

		// Example: a scaled height of 274 gives 274-3 = 271, which is within 272, so the whole
		// 274-pixel-tall image is saved uncropped as index 1.
		if ((resizedImageHeight - ignore) <= thisHeight) {
			saveImage(toRGB(resizedImage), 1, imageFileName, exportDir);
		} else {
			// 画像の分割
			if (mode == PIXEL_MODE) {
				splitImage(imageFileName, exportDir, resizedImage,
						resizedImageHeight, overwrap, thisWidth, thisHeight);
			} else {
				// 分割数から重なり幅を計算する
				int mod = (thisHeight * splitNum) - resizedImageHeight;
				if (mod <= 0) {
					// Example: 1200 does not fit in four slices of 272, so 1200/272 = 4 remainder
					// 112 gives 5 slices, and (1360-1200)/4 = 40 overlap. An exact multiple gives
					// 0 overlap.
					int minSplit = resizedImageHeight / thisHeight;
					if (((resizedImageHeight % thisHeight) > 0)) {
						minSplit += 1;
					}
					int m = (thisHeight * minSplit) - resizedImageHeight;
					double ov = 0;
					if (m > 0) {
						ov = (double) m / (double) (minSplit - 1);
					}
					splitImage(imageFileName, exportDir, resizedImage,
							resizedImageHeight, ov, thisWidth, thisHeight);
				} else {

					double ov = (double) mod / (double) (splitNum - 1);
					if (thisHeight == height * 2 && ov > (thisHeight / 2)) {
						// 重なりが画面の半分以下になるまで分割数を減らす
						int num = splitNum;
						// Example: a double-size height of 544 with a scaled height of 1200 gives
						// an overlap of 325.3 for both 4 and 3 slices. At 2 slices the overlap is
						// 216, within 272, so 216 is used. Only the overlap is passed on, and
						// splitImage derives the count from it.
						do {
							mod = (thisHeight * num) - resizedImageHeight;
							ov = (double) mod / (double) (num - 1);
							num--;
						} while (ov > thisHeight / 2 && num != 1);
						splitImage(imageFileName, exportDir, resizedImage,
								resizedImageHeight, ov, thisWidth, thisHeight);

					} else {
						splitImage(imageFileName, exportDir, resizedImage,
								resizedImageHeight, ov, thisWidth, thisHeight);
					}
				}
			}
			resizedImage.getGraphics().dispose();
			System.gc();
		}

	}

	/**
	 * Walks a fractional offset from the top, cutting a thisWidth x thisHeight slice at each step
	 * and advancing by thisHeight - wrapValue. It stops when the offset plus the overlap passes
	 * imageHeight - ignore, and wrapValue must stay below thisHeight for the offset to move.
	 * Example: height 1000 with overlap 29.33 cuts slices at 0, 242.67, 485.33 and 728; at 970.67,
	 * 970.67 + 29.33 exceeds 997, so it stops.
	 */
	public void splitImage(String imageFileName, File exportDir,
			BufferedImage resizedImage, int imageHeight, double wrapValue,
			int thisWidth, int thisHeight) throws IOException {
		int index = 1;
		double current = 0;
		BufferedImage clipImage;
		while (current < imageHeight) {
			if (cancel) {
				return;
			}
			if ((current + wrapValue) > (imageHeight - ignore)) {
				break;
			}
			clipImage = new BufferedImage(thisWidth, thisHeight,
					BufferedImage.TYPE_INT_RGB);

			// The source rows run from the truncated offset for thisHeight rows and can extend
			// past the image bottom in PIXEL_MODE.
			clipImage.getGraphics().drawImage(resizedImage, 0, 0, thisWidth,
					thisHeight, 0, (int) current, thisWidth,
					(int) (thisHeight + current), null);
			// Slices share the running timestamp, so they sort by time in index order.
			saveImage(clipImage, index, imageFileName, exportDir);
			current = current + thisHeight - wrapValue;
			index++;
			clipImage = null;
		}

	}

	/**
	 * Bilinear scale into a new ARGB image of the given size.
	 */
	public static BufferedImage resize(BufferedImage baseImage, int width,
			int height) {
		BufferedImage image = new BufferedImage(width, height,
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = (Graphics2D) image.getGraphics();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage(baseImage, 0, 0, width, height, 0, 0, baseImage.getWidth(),
				baseImage.getHeight(), null);
		return image;
	}

	public int getOverwrap() {
		return overwrap;
	}

	public void setOverwrap(int overwrap) {
		this.overwrap = overwrap;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public boolean isSupportDoubleSize() {
		return supportDoubleSize;
	}

	public void setSupportDoubleSize(boolean supportDoubleSize) {
		this.supportDoubleSize = supportDoubleSize;
	}

	public int getSplitNum() {
		return splitNum;
	}

	public void setSplitNum(int splitNum) {
		this.splitNum = splitNum;
	}

	public int getDoubleSizeLimit() {
		return doubleSizeLimit;
	}

	public void setDoubleSizeLimit(int doubleSizeLimit) {
		this.doubleSizeLimit = doubleSizeLimit;
	}

}
