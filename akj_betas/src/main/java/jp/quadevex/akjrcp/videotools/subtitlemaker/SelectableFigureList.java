/*
 * Turns a draw2d panel into a selectable list. A child counts as selected exactly when its border
 * is the shared green LineBorder, so the borders hold all selection state. A mouse press maps the
 * hit figure to its direct child and changes the selection according to the modifier keys. Both
 * the press handler and selectAll snapshot the old selection and pass the old and new arrays to
 * every listener, even when nothing changed.
 */
package jp.quadevex.akjrcp.videotools.subtitlemaker;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.Panel;

/**
 * Panel whose children are selected by click, Ctrl+click and Shift+click (selection shown by a
 * border), telling listeners of every change.
 */
public class SelectableFigureList extends Panel {
	private LineBorder selectedBorder = new LineBorder(ColorConstants.green, 2);
	/**
	 * Unselected children get a margin of the same 2-pixel width as the selected line, so
	 * selecting a child doesn't shift the layout.
	 */
	private MarginBorder notSelectedBorder = new MarginBorder(2);
	private Figure lastSelected;
	private List<SelectionChangeListener> listeners = new ArrayList<SelectionChangeListener>();

	public SelectableFigureList() {
		addMouseListener(new MouseListener.Stub() {
			public void mousePressed(MouseEvent me) {
				Figure[] old = getSelectionFigures();
				Figure selected = toChild(findFigureAt(me.getLocation()));
				if (selected == null) {
					unselectAll();
				} else if ((me.getState() & MouseEvent.CONTROL) != 0) {
					// Ctrl toggles the clicked child and makes it the anchor for a later Shift
					// range.
					setSelection(selected, !isSelection(selected));
					lastSelected = selected;
				} else if ((me.getState() & MouseEvent.SHIFT) != 0) {
					// Shift adds the range from the anchor to the clicked child, without clearing
					// other selections or moving the anchor.
					selectBetween(selected);
				} else if (me.button != 3 || !isSelection(selected)) {
					unselectAll();
					setSelection(selected, true);
					lastSelected = selected;
				}
				fireSelectionChanged(old);
			}
		});
	}

	// the direct child holding the figure at the point, null on the background
	private Figure toChild(IFigure figure) {
		// Walks up the parent chain. A press on the panel's own background finds the panel itself,
		// whose parent is not this, so the walk climbs past it and returns null.
		while (figure != null && figure.getParent() != this) {
			figure = figure.getParent();
		}
		return (Figure) figure;
	}

	private void selectBetween(Figure selected) {
		List<?> list = getChildren();
		// With no anchor, or an anchor that is no longer a child, indexOf gives -1 and the range
		// starts at child 0. Example: anchor 5 and click 2 selects children 2 to 5.
		int a = Math.max(0, list.indexOf(lastSelected));
		int b = list.indexOf(selected);
		for (int i = Math.min(a, b); i <= Math.max(a, b); i++) {
			setSelection((Figure) list.get(i), true);
		}
	}

	private void unselectAll() {
		for (Object o : getChildren()) {
			setSelection((Figure) o, false);
		}
	}

	public void selectAll() {
		Figure[] old = getSelectionFigures();
		for (Object o : getChildren()) {
			setSelection((Figure) o, true);
		}
		fireSelectionChanged(old);
	}

	public Figure[] getSelectionFigures() {
		List<Figure> list = new ArrayList<Figure>();
		for (Object o : getChildren()) {
			if (isSelection((Figure) o)) {
				list.add((Figure) o);
			}
		}
		return list.toArray(new Figure[0]);
	}

	public void add(IFigure figure, Object constraint, int index) {
		// Every added child starts unselected; any border the caller set beforehand is replaced.
		figure.setBorder(notSelectedBorder);
		super.add(figure, constraint, index);
	}

	public boolean isSelection(Figure figure) {
		return figure.getBorder() == selectedBorder;
	}

	public void setSelection(Figure figure, boolean selected) {
		figure.setBorder(selected ? selectedBorder : notSelectedBorder);
		figure.repaint();
	}

	public void addSelectionChangeListener(SelectionChangeListener listener) {
		listeners.add(listener);
	}

	private void fireSelectionChanged(Figure[] old) {
		Figure[] now = getSelectionFigures();
		for (SelectionChangeListener l : listeners) {
			l.selectionChanged(this, old, now);
		}
	}
}
