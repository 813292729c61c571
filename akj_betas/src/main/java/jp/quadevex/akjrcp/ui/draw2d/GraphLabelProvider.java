/*
 * Gives the label text for each ruler mark index.
 */
package jp.quadevex.akjrcp.ui.draw2d;

public interface GraphLabelProvider {
	public String getLabel(SimpleGraphMemoryPainterDraw2D painter, int index);
}
