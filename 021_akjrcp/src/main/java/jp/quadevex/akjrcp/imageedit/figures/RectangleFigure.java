/*
 * Draw2d figure that outlines a red rectangle and draws a 30-pixel square resize handle in its
 * bottom-right corner. Callers hit-test the handle with isResizeBox and pass drag deltas to
 * resize.
 */
package jp.quadevex.akjrcp.imageedit.figures;

import jp.quadevex.akjrcp.imageedit.ImageEditView;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;

/**
 * 長方形描画用図形クラス
 * @see jp.quadevex.akjrcp.imageedit.ImageEditView.ResizableFigure
 */
public class RectangleFigure extends Figure implements ImageEditView.ResizableFigure {
	
	private Color color = new Color(null, 200, 0, 0);

	// リサイズアイコンのサイズ
	private int resizeBoxSize = 30;
	
	// これよりも小さくなるとおかしな表示になる（図形がつぶれるなど・・・）
	private int minBound = 30;

	public RectangleFigure(int x, int y, int width, int height) {
		setSize(width, height);
		setLocation(new Point(x, y));
	}

	/* (非 Javadoc)
	 * @see jp.quadevex.akjrcp.imageedit.ImageEditView.ResizableFigure#isResizeBox(org.eclipse.draw2d.geometry.Point)
	 */
	public boolean isResizeBox(Point pt) {
		Rectangle rect = new Rectangle(getLocation().x + getBounds().width - resizeBoxSize, getLocation().y + getBounds().height - resizeBoxSize, resizeBoxSize, resizeBoxSize);
		return rect.contains(pt);
	}

	public void paintFigure(Graphics g) {
		g.setForegroundColor(color);
		// Width and height minus one keep the outline inside the bounds, since drawRectangle spans
		// one extra pixel.
		g.drawRectangle(getLocation().x, getLocation().y, getBounds().width - 1, getBounds().height - 1);
		g.drawRectangle(getLocation().x + getBounds().width - resizeBoxSize, getLocation().y + getBounds().height - resizeBoxSize, resizeBoxSize, resizeBoxSize);
	}
	
	public void resize(int incrementWidth, int incrementHeight) {
		// Both sides clamp at minBound so the 30-pixel handle always fits. For example, a 50x40
		// shape resized by (-30,-5) becomes 30x35.
		setSize(Math.max(minBound, getBounds().width + incrementWidth), Math.max(minBound, getBounds().height + incrementHeight));
	}
}
