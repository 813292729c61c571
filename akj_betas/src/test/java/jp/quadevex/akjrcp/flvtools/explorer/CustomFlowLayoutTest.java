package jp.quadevex.akjrcp.flvtools.explorer;

import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * The explorer's grid: a short folder figure ending a row must not pull the next row over the
 * taller thumbnails (their labels were hidden).
 */
public class CustomFlowLayoutTest {

	static Figure child(int w, int h) {
		Figure f = new Figure();
		f.setPreferredSize(new Dimension(w, h));
		return f;
	}

	@Test
	void nextRowStartsBelowTallestChild() {
		Shell shell = new Shell(Display.getDefault());
		try {
			FigureCanvas canvas = new FigureCanvas(shell);
			Figure root = new Figure();
			root.setBounds(new org.eclipse.draw2d.geometry.Rectangle(0, 0, 260, 400));
			Figure tall = child(120, 140), shortFolder = child(100, 20), next = child(120, 140);
			root.add(tall);
			root.add(shortFolder);
			root.add(next);
			// At 260 wide, the 120 and 100 figures fit on one row and next wraps to a new row.
			new ExplorerView.CustomFlowLayout(canvas, root).layout(root);
			assertEquals(tall.getLocation().y, shortFolder.getLocation().y);
			assertEquals(2, next.getLocation().x);
			// The second row starts 141 below the first, measured from the 140-high child, not the
			// 20-high folder.
			assertEquals(2 + 141, next.getLocation().y);
		} finally {
			shell.dispose();
		}
	}
}
