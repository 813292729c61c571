/*
 * Paints an SWT image at the figure's top-left corner, scaled by a zoom factor. It reports a
 * preferred size no smaller than 100 by 100 pixels. setImage resizes the figure to the image's own
 * bounds, or to the minimum when the image is null, then revalidates so the layout picks up the
 * change.
 */
package jp.quadevex.akjrcp.image.trimming;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Image;

/**
 * 画像表示図クラス
 */
public class DrawImageFigure extends Figure {

	// 表示するイメージ
	private Image image;
	// ズーム率
	private double zoom = 1.0d;
	// 表示エリアの幅（ｐｉｘｅｌ）
	private int minWidth = 100;
	// 表示エリアの高さ（ｐｉｘｅｌ）
	private int minHeight = 100;

	/**
	 * コンストラクタ
	 */
	public DrawImageFigure() {
		// 背景を塗らない（透過）
		setOpaque(false);
		setSize(1, 1);
	}

	public double getZoom() {
		return zoom;
	}

	public void setZoom(double zoom) {
		this.zoom = zoom;
	}

	/**
	 * 図の描画
	 */
	@Override
	public void paintFigure(Graphics graphics) {
		if (null != image) {
			if (zoom != 1.0d) {
				// The scaled size truncates toward zero, so a 301-pixel-wide image at zoom 0.5
				// draws 150 pixels wide.
				int w = (int) (image.getBounds().width * zoom);
				int h = (int) (image.getBounds().height * zoom);
				// The whole source rectangle is mapped onto a w by h destination at the origin, so
				// Draw2D stretches or shrinks the image.
				graphics.drawImage(image, 0, 0, image.getBounds().width,
						image.getBounds().height, 0, 0, w, h);
			} else {
				graphics.drawImage(image, 0, 0);
			}
		}
	}

	/**
	 * サイズ取得
	 *
	 * @return 図エリアのサイズ
	 */
	@Override
	public Dimension getPreferredSize(int wHint, int hHint) {
		if (null == image)
			return new Dimension(minWidth, minHeight);
		// Each side is clamped on its own, so a 50 by 300 image gives 100 by 300.
		return new Dimension(Math.max(minWidth, image.getBounds().width),
				Math.max(minHeight, image.getBounds().height));
	}

	public Image getImage() {
		return image;
	}

	public void setImage(Image image) {
		this.image = image;
		// イメージサイズをサイズ調整
		if (null != image) {
			setSize(image.getBounds().width, image.getBounds().height);
		} else {
			setSize(minWidth, minHeight);
		}
		// Marks the layout invalid so the parent lays the figure out again with its new size.
		revalidate();
	}

}
