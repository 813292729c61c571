/*
 * Receives the list together with its selected children before and after each change.
 */
package jp.quadevex.akjrcp.videotools.subtitlemaker;

import org.eclipse.draw2d.Figure;

public interface SelectionChangeListener {
	public void selectionChanged(SelectableFigureList parent, Figure[] oldSelections, Figure[] newSelections);
}
