package jp.quadevex.akjrcp.ui.draw2d;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;

/**
 * AlphaLayerFigure whose area can be grabbed to move it.
 */
public class DraggableAlaphaLayerFigure extends AlphaLayerFigure {
	public DraggableAlaphaLayerFigure(Color color, int alpha) {
		super(color, alpha);
	}

	/** The grab area: the whole figure. */
	public Rectangle getMovableRect() {
		// This is a copy, so callers can move or grow it without changing the figure's bounds.
		return getBounds().getCopy();
	}
}
