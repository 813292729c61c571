/*
 * Draws a trimming selection rectangle as a red outline with a square resize box in its
 * bottom-right corner. It implements ResizableFigure so a caller can hit-test that box and grow or
 * shrink the figure by drag deltas. The static ENABLE_PAINT flag is shared by all instances and
 * turns off both border and outline painting.
 */
package jp.quadevex.akjrcp.image.trimming;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.graphics.Color;

/**
 * 画像トリミング範囲選択図
 */
public class SelectAreaFigure extends Figure implements ResizableFigure {

	/** 枠とリサイズボックスを描画するか */
	public static boolean ENABLE_PAINT = true;

	// 線の太さ
	private int lineWidth = 1;
	// 線の色
	private Color lineColor = new Color(null, 255, 0, 0);
	// 表示エリアの幅（ｐｉｘｅｌ）
	private int minWidth = 24;
	// 表示エリアの高さ（ｐｉｘｅｌ）
	private int minHeight = 24;
	// リサイズボックスサイズ
	private int boxSize = 24;

	/**
	 * ボーダーの描画
	 */
	@Override
	protected void paintBorder(Graphics graphics) {
		if (ENABLE_PAINT)
			super.paintBorder(graphics);
	}

	/**
	 * 図の描画
	 */
	@Override
	public void paintFigure(Graphics graphics) {
		if (ENABLE_PAINT) {
			graphics.setForegroundColor(lineColor);
			graphics.setLineWidth(lineWidth);
			// Subtracting one keeps the one-pixel stroke inside the client area, so a width of 100
			// spans x to x+99.
			graphics.drawRectangle(getClientArea().x, getClientArea().y, getClientArea().width-1, getClientArea().height-1);
		    // リサイズボックス表示
			graphics.drawRectangle(getClientArea().x+getClientArea().width-boxSize,
					getClientArea().y+getClientArea().height-boxSize,
					boxSize-1, boxSize-1);
		}
	}

	/**
	 * The point is compared against location plus size, so it must be in the same coordinates as
	 * the figure's bounds. Both tests are strict: with location (10,10) and size 100 by 100, only
	 * points with x and y above 86 hit.
	 */
	@Override
	public boolean isResizeBox(Point point) {
		// ボックス判定
		if (point.x > getLocation().x+getSize().width - boxSize
				&& point.y > getLocation().y+getSize().height - boxSize)
			return true;
		return false;
	}

	/**
	 * Deltas may be negative, and each side is floored at 24, so width 30 with an increment of -10
	 * becomes 24.
	 */
	@Override
	public void resize(int incrementWidth, int incrementHeight) {
		// 選択エリアサイズ変更
		int w = Math.max(minWidth, getSize().width+incrementWidth);
		int h = Math.max(minHeight, getSize().height+incrementHeight);
		// setSize leaves the location unchanged, so the top-left corner stays fixed while
		// dragging.
		setSize(w, h);
	}

}
