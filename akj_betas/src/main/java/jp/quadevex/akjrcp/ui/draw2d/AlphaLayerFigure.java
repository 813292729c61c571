/*
 * Fills its bounds with the background color at the given alpha (0 to 255 in SWT).
 */
package jp.quadevex.akjrcp.ui.draw2d;

import org.eclipse.draw2d.Graphics;
import org.eclipse.swt.graphics.Color;

/**
 * Translucent rectangle (selection overlays).
 */
public class AlphaLayerFigure extends DoubleScalableFigure {
	private int alpha;

	public AlphaLayerFigure(Color color, int alpha) {
		super(1, 1);
		this.alpha = alpha;
		setBackgroundColor(color);
	}

	/**
	 * Only stores the zoom: no children to update and no revalidate.
	 */
	@Override
	public void setScale(double w, double h) {
		wzoom = w;
		hzoom = h;
	}

	@Override
	protected void paintFigure(Graphics g) {
		g.setAlpha(alpha);
		g.fillRectangle(getBounds());
	}
}
