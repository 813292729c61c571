/*
 * Draw2d figure that outlines a red oval with a 3-pixel stroke inside its client area, and can
 * report whether a point lies in the 10-pixel square at its bottom-right corner.
 */
package jp.quadevex.akjrcp.imageedit.figures;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;

public class OvalFigure extends Figure {
	
	private Color color = new Color(null, 255, 0, 0);

	// リサイズアイコンのサイズ
	private int resizeBoxSize = 10;
	
	// これよりも小さくなるとおかしな表示になる（図形がつぶれるなど・・・）
	public int minBound = 20;

	public OvalFigure(int x, int y, int width, int height) {
		setSize(width, height);
		setLocation(new Point(x, y));
	}

	public boolean isResizeBox(Point pt) {
		// Rectangle.contains excludes the right and bottom edges, so a point exactly on the
		// figure's outer corner falls outside the handle.
		Rectangle rect = new Rectangle(getLocation().x + getBounds().width - resizeBoxSize, getLocation().y + getBounds().height - resizeBoxSize, resizeBoxSize, resizeBoxSize);
		return rect.contains(pt);
	}

	public void paintFigure(Graphics g) {
		g.setLineWidth(3);
		g.setForegroundColor(color);
		g.drawOval(getClientArea());
	}
	
}
