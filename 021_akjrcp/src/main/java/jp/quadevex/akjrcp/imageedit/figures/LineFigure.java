/*
 * Draw2d figure for a resizable horizontal marker line. It paints a 6-pixel red stroke along the
 * top edge of its bounds and a square handle at the bottom-right corner, which callers hit-test
 * and drag to change the length.
 */
package jp.quadevex.akjrcp.imageedit.figures;

import jp.quadevex.akjrcp.imageedit.ImageEditView;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;

public class LineFigure extends Figure implements ImageEditView.ResizableFigure {
	
	private Color color = new Color(null, 200, 0, 0);

	// リサイズアイコンのサイズ
	private int resizeBoxSize = 20;
	
	// これよりも小さくなるとおかしな表示になる（図形がつぶれるなど・・・）
	private int minBound = 20;

	public LineFigure(int x, int y, int width, int height) {
		// The height argument is ignored; the figure is always exactly one handle tall, so the
		// handle spans its full height.
		setSize(width, resizeBoxSize);
		setLocation(new Point(x, y));
	}

	/* (非 Javadoc)
	 * @see jp.quadevex.akjrcp.imageedit.ImageEditView.ResizableFigure#isResizeBox(org.eclipse.draw2d.geometry.Point)
	 */
	public boolean isResizeBox(Point pt) {
		// Example: at (10,10) with width 100, the handle is the 20-pixel square starting at
		// (90,10).
		Rectangle rect = new Rectangle(getLocation().x + getBounds().width - resizeBoxSize, getLocation().y + getBounds().height - resizeBoxSize, resizeBoxSize, resizeBoxSize);
		return rect.contains(pt);
	}

	public void paintFigure(Graphics g) {
		g.setForegroundColor(color);
		g.setLineWidth(6);
		g.drawLine(getLocation().x, getLocation().y, getLocation().x + getBounds().width, getLocation().y);
		g.setLineWidth(1);
		// The box is one pixel smaller because drawRectangle covers width plus one pixel; this
		// keeps the outline inside the bounds.
		g.drawRectangle(getLocation().x + getBounds().width - resizeBoxSize, getLocation().y + getBounds().height - resizeBoxSize, resizeBoxSize - 1, resizeBoxSize - 1);
	}
	
	public void resize(int incrementWidth, int incrementHeight) {
		// Only the width changes, clamped at minBound; shrinking a 30-pixel line by 25 gives 20.
		setSize(Math.max(minBound, getBounds().width + incrementWidth), getBounds().height);
	}
}
