/*
 * Draws a ruler along length pixels starting at (x, y). There is a mark of mainSize pixels every
 * perMain pixels, an optional half-size mark midway between them, and optional labels from a
 * GraphLabelProvider. Horizontal rulers go right with marks hanging down; vertical rulers go up
 * from y with marks pointing right.
 */
package jp.quadevex.akjrcp.ui.draw2d;

import org.eclipse.draw2d.Graphics;
import org.eclipse.swt.graphics.Color;

/**
 * Ruler painter: a labelled mark every perMain pixels, along x (horizontal) or up from y
 * (vertical).
 */
public class SimpleGraphMemoryPainterDraw2D {
	private boolean verticalGraph;
	/** draw the labels */
	private boolean graphPlus = true;
	/** draw a short mark between main marks */
	private boolean gridPlus;
	private GraphLabelProvider labelProvider;
	private Color lineColor;
	private double perMain = 100;
	private int mainSize = 10;

	public void draw(Graphics g, int x, int y, int length) {
		// With perMain at zero or below, the loop condition i * perMain <= length would never end.
		if (perMain <= 0) {
			return;
		}
		if (lineColor != null) {
			g.setForegroundColor(lineColor);
		}
		// For example, perMain 100 and length 250 give main marks at 0, 100 and 200. With gridPlus
		// there are half marks at 50, 150 and 250, since 250 <= 250.
		for (int i = 0; i * perMain <= length; i++) {
			int p = (int) (i * perMain);
			int half = (int) (i * perMain + perMain / 2);
			if (verticalGraph) {
				g.drawLine(x, y - p, x + mainSize, y - p);
				if (gridPlus && half <= length) {
					g.drawLine(x, y - half, x + mainSize / 2, y - half);
				}
				if (graphPlus && labelProvider != null) {
					// The label index is the mark count i, so a provider can scale it by
					// getPerMain.
					g.drawText(labelProvider.getLabel(this, i), x + mainSize + 2, y - p - 6);
				}
			} else {
				g.drawLine(x + p, y, x + p, y + mainSize);
				if (gridPlus && half <= length) {
					g.drawLine(x + half, y, x + half, y + mainSize / 2);
				}
				if (graphPlus && labelProvider != null) {
					g.drawText(labelProvider.getLabel(this, i), x + p + 2, y + mainSize);
				}
			}
		}
	}

	public void setVerticalGraph(boolean verticalGraph) {
		this.verticalGraph = verticalGraph;
	}

	public void setGraphPlus(boolean graphPlus) {
		this.graphPlus = graphPlus;
	}

	public void setGridPlus(boolean gridPlus) {
		this.gridPlus = gridPlus;
	}

	public void setLabelProvider(GraphLabelProvider labelProvider) {
		this.labelProvider = labelProvider;
	}

	public void setLineColor(Color lineColor) {
		this.lineColor = lineColor;
	}

	public double getPerMain() {
		return perMain;
	}

	public void setPerMain(double perMain) {
		this.perMain = perMain;
	}
}
