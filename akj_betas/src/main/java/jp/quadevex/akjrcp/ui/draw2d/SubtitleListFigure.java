/*
 * Keeps a list of StandardSubObject subtitles and paints each one as a light-blue box with a
 * dark-blue border and its text, placed on the time axis inherited from TimeBasedFigure. Adding,
 * removing or replacing the list repaints the whole figure. Two lookups find subtitles by a time
 * selection or by a single millisecond.
 */
package jp.quadevex.akjrcp.ui.draw2d;

import java.util.ArrayList;
import java.util.List;

import jp.quadevex.akjrcp.subtitle.StandardSubObject;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.widgets.Shell;

/**
 * Draws the subtitles as boxes with their text on the canvas time axis.
 */
public class SubtitleListFigure extends TimeBasedFigure {
	private List<StandardSubObject> standardSubObjectList = new ArrayList<StandardSubObject>();
	private Shell shell;
	private int boxTop = 24;
	private int boxHeight = 36;

	public SubtitleListFigure(Shell shell, int width, int height, double splitFrame) {
		super(width, height, splitFrame);
		this.shell = shell;
	}

	@Override
	public void updateScale() {
	}

	public List<StandardSubObject> getStandardSubObjectList() {
		return standardSubObjectList;
	}

	public void setStandardSubObjectList(List<StandardSubObject> list) {
		this.standardSubObjectList = list;
		rerect();
	}

	public void rerect() {
		repaint();
	}

	/**
	 * Repaints the whole figure; the given subtitle is not used to narrow the area.
	 */
	public void rerect(StandardSubObject sub) {
		repaint();
	}

	public void updateSubtitles() {
		rerect();
	}

	public void add(StandardSubObject sub) {
		standardSubObjectList.add(sub);
		rerect(sub);
	}

	public void remove(StandardSubObject sub) {
		standardSubObjectList.remove(sub);
		rerect();
	}

	/** subtitles overlapping the selection */
	public StandardSubObject[] containSubtitles(WaveFormFigureCanvas.TimeSelection select) {
		List<StandardSubObject> ret = new ArrayList<StandardSubObject>();
		// A null selection gives an empty array, not null.
		if (select != null) {
			for (StandardSubObject sub : standardSubObjectList) {
				if (sub.intersect(select.getStart(), select.getEnd())) {
					ret.add(sub);
				}
			}
		}
		return ret.toArray(new StandardSubObject[ret.size()]);
	}

	/** the subtitle at ms, or null */
	public StandardSubObject intersectItem(long ms) {
		// Ranges are inclusive at both ends and the first match in list order wins: a subtitle at
		// 1000–2000 is returned for ms 2000.
		for (StandardSubObject sub : standardSubObjectList) {
			if (sub.getStartTime() <= ms && ms <= sub.getEndTime()) {
				return sub;
			}
		}
		return null;
	}

	@Override
	protected void paintFigure(Graphics g) {
		Rectangle r = getBounds();
		// Iterates over an array copy, so a change to the list during painting does not disturb
		// the loop.
		for (StandardSubObject sub : standardSubObjectList.toArray(new StandardSubObject[0])) {
			int x1 = r.x + calculateMillisecondToX(sub.getStartTime());
			int x2 = r.x + calculateMillisecondToX(sub.getEndTime());
			// With wzoom 1 and splitFrame 0.1, 1500 ms maps to 15 px; the width is kept at least 1
			// px so a zero-length subtitle still shows.
			Rectangle box = new Rectangle(x1, r.y + boxTop, Math.max(1, x2 - x1), boxHeight);
			g.setBackgroundColor(ColorConstants.lightBlue);
			g.fillRectangle(box);
			g.setForegroundColor(ColorConstants.darkBlue);
			g.drawRectangle(box);
			if (sub.getText() != null) {
				// The clip keeps the text inside its box, and popState restores the clip for the
				// next subtitle.
				g.pushState();
				g.clipRect(box);
				g.drawText(sub.getText(), x1 + 2, box.y + 2);
				g.popState();
			}
		}
	}
}
