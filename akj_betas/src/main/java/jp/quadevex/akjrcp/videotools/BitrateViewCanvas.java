/*
 * Keeps one list of (time, kbps) points per series index and draws each series as a blue polyline,
 * scaled to the largest time and rate seen. Writers grow the series list on demand. Every access
 * to the list, including painting on the UI thread, synchronizes on the canvas. Points added from
 * another thread show up the next time the canvas is painted.
 */
package jp.quadevex.akjrcp.videotools;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * Plots kbps over seconds. setData may be called from any thread.
 */
public class BitrateViewCanvas extends Canvas {
	private static final int MARGIN = 30;

	/**
	 * Index i holds series i; each point is {seconds, kbps}.
	 */
	private List<List<double[]>> series = new ArrayList<List<double[]>>();

	public BitrateViewCanvas(Composite parent, int style) {
		super(parent, style | SWT.DOUBLE_BUFFERED);
		setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				paint(e.gc);
			}
		});
	}

	/**
	 * clears the data of this series (and adds the series if new)
	 */
	public synchronized void init(int index) {
		// Missing indexes in between are filled with empty series, so init(3) on an empty canvas
		// creates four lists.
		while (series.size() <= index) {
			series.add(new ArrayList<double[]>());
		}
		series.get(index).clear();
	}

	public synchronized void setData(int index, double time, double kbps) {
		while (series.size() <= index) {
			series.add(new ArrayList<double[]>());
		}
		series.get(index).add(new double[] { time, kbps });
	}

	public synchronized List<double[]> getData(int index) {
		return new ArrayList<double[]>(series.get(index));
	}

	private synchronized void paint(GC gc) {
		Rectangle r = getClientArea();
		// Starting at 1 keeps both divisors nonzero when there are no points, and gives the axes a
		// floor of 1 second and 1 kbps.
		double maxTime = 1;
		double maxKbps = 1;
		for (List<double[]> list : series) {
			for (double[] d : list) {
				maxTime = Math.max(maxTime, d[0]);
				maxKbps = Math.max(maxKbps, d[1]);
			}
		}
		int w = r.width - MARGIN * 2;
		int h = r.height - MARGIN * 2;
		gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
		gc.drawLine(MARGIN, MARGIN, MARGIN, MARGIN + h);
		gc.drawLine(MARGIN, MARGIN + h, MARGIN + w, MARGIN + h);
		gc.drawText((int) maxKbps + "kbps", 2, 2, true);
		gc.drawText((int) maxTime + "sec", MARGIN + w - 40, MARGIN + h + 4, true);
		gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLUE));
		for (List<double[]> list : series) {
			int[] points = new int[list.size() * 2];
			for (int i = 0; i < list.size(); i++) {
				// Example: with a plot width w of 400 and maxTime 100, a point at 25 s lands 100
				// pixels right of the margin. The y value is flipped so that higher kbps is drawn
				// higher.
				points[i * 2] = MARGIN + (int) (w * list.get(i)[0] / maxTime);
				points[i * 2 + 1] = MARGIN + h - (int) (h * list.get(i)[1] / maxKbps);
			}
			gc.drawPolyline(points);
		}
	}
}
