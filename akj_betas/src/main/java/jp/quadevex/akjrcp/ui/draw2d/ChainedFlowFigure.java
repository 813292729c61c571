/*
 * Lays out WaveFormFigure children in a row, each as wide as its length times wzoom and as tall as
 * this figure.
 */
package jp.quadevex.akjrcp.ui.draw2d;

import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Lays out WaveFormFigure chunks left to right, each getLength()*wzoom pixels wide.
 */
public class ChainedFlowFigure extends DoubleScalableFigure {
	public ChainedFlowFigure() {
		super(1, 1);
	}

	public void addChainedFigure(WaveFormFigure figure) {
		figure.setScale(wzoom, hzoom);
		add(figure);
	}

	@Override
	public void removeAll() {
		super.removeAll();
		revalidate();
	}

	@Override
	protected void layout() {
		Rectangle r = getBounds();
		double x = 0;
		for (Object o : (List<?>) getChildren()) {
			WaveFormFigure f = (WaveFormFigure) o;
			// Positions build up as doubles and widths are rounded up. With lengths 10 and 5 at
			// wzoom 1.5, the chunks sit at x 0 (width 15) and x 15 (width 8).
			double w = f.getLength() * wzoom;
			((IFigure) f).setBounds(new Rectangle(r.x + (int) x, r.y, (int) Math.ceil(w), r.height));
			x += w;
		}
	}
}
