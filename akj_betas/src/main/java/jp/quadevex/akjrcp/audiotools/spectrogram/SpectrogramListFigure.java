/*
 * Draws a horizontal strip of spectrogram GIF tiles from a folder, one tile for each imageWidth
 * source pixels, scaled by wzoom and hzoom. Only the tiles that cross the clip rectangle are
 * loaded from the FileImageCache and drawn, and tiles the cache returns as null are skipped.
 * Nothing is drawn until init has supplied the cache, the folder and a non-zero width.
 */
package jp.quadevex.akjrcp.audiotools.spectrogram;

import java.io.File;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Image;

import com.galtazo.lib.swt.images.cashe.FileImageCache;

/**
 * Tiles the spectrogram GIFs NNNNN.gif of a folder left to right, each imageWidth*wzoom wide,
 * loaded on paint through the cache.
 */
public class SpectrogramListFigure extends Figure {
	private int imageWidth;
	private int imageHeight;
	private int totalPixelSize;
	private FileImageCache imageCache;
	private File baseFolder;
	private double wzoom = 1;
	private double hzoom = 1;

	public void init(int imageWidth, int imageHeight, int totalPixelSize, FileImageCache imageCache, File baseFolder) {
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.totalPixelSize = totalPixelSize;
		this.imageCache = imageCache;
		this.baseFolder = baseFolder;
		repaint();
	}

	public void setZoom(double w, double h) {
		wzoom = w;
		hzoom = h;
		repaint();
	}

	public double getWzoom() {
		return wzoom;
	}

	public void removeAll() {
		super.removeAll();
		baseFolder = null;
		totalPixelSize = 0;
		repaint();
	}

	@Override
	protected void paintFigure(Graphics g) {
		if (baseFolder == null || imageCache == null || imageWidth == 0) {
			return;
		}
		Rectangle r = getBounds();
		Rectangle clip = g.getClip(new Rectangle());
		double tileWidth = imageWidth * wzoom;
		// The tile count rounds up: a totalPixelSize of 250 with an imageWidth of 100 gives 3
		// tiles, the last one partly empty.
		int count = (int) Math.ceil(totalPixelSize / (double) imageWidth);
		// The visible range comes from the clip. With a tileWidth of 200 and the clip spanning 450
		// to 650 from the figure's left edge, from is 2 and to is 4, so tiles 2 and 3 are drawn.
		int from = Math.max(0, (int) ((clip.x - r.x) / tileWidth));
		int to = Math.min(count, (int) ((clip.right() - r.x) / tileWidth) + 1);
		for (int i = from; i < to; i++) {
			Image img = imageCache.loadImage(new File(baseFolder, toLabel(i) + ".gif"));
			if (img == null) {
				continue;
			}
			int x = r.x + (int) (i * tileWidth);
			g.drawImage(img, 0, 0, imageWidth, imageHeight, x, r.y, (int) Math.ceil(tileWidth), (int) (imageHeight * hzoom));
		}
	}

	/** same names as SpectrogramGifConverter.toLabel */
	public static String toLabel(int index) {
		// Zero-pads to five digits, so 7 becomes 00007.
		String v = index + "";
		while (v.length() < 5) {
			v = "0" + v;
		}
		return v;
	}
}
