package jp.quadevex.akjrcp.ui.draw2d;

import org.eclipse.draw2d.Figure;

/**
 * Figure with a width and height scale; setScale is passed on to child figures that scale.
 */
public class DoubleScalableFigure extends Figure {
	protected double wzoom;
	protected double hzoom;

	public DoubleScalableFigure(double wzoom, double hzoom) {
		this.wzoom = wzoom;
		this.hzoom = hzoom;
	}

	public void setScale(double w, double h) {
		wzoom = w;
		hzoom = h;
		// Walks a copy of the children. Only DoubleScalableFigure children get the new scale;
		// other children keep theirs.
		for (Object child : getChildren().toArray()) {
			if (child instanceof DoubleScalableFigure) {
				((DoubleScalableFigure) child).setScale(w, h);
			}
		}
		// Layout is redone with the new zoom.
		revalidate();
	}

	public double getWzoom() {
		return wzoom;
	}

	public double getHzoom() {
		return hzoom;
	}
}
