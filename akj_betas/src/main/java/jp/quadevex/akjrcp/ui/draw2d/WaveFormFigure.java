/*
 * Paints a byte array as vertical lines, one per sample and spaced wzoom pixels apart, rising from
 * the middle row for positive values and falling for negative ones.
 */
package jp.quadevex.akjrcp.ui.draw2d;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * One chunk of the waveform: one signed byte per column, drawn from the middle line.
 */
public class WaveFormFigure extends DoubleScalableFigure {
	private byte[] data;
	private int height;

	public WaveFormFigure(byte[] data, int height) {
		super(1, 1);
		this.data = data;
		this.height = height;
	}

	public int getLength() {
		return data.length;
	}

	public int getByteAt(int index) {
		return data[index];
	}

	@Override
	protected void paintFigure(Graphics g) {
		Rectangle r = getBounds();
		int mid = r.y + height / 2;
		Rectangle clip = g.getClip(new Rectangle());
		// Only samples inside the clip, plus one extra on each side, are drawn: with wzoom 2 and a
		// clip from 100 to 200 px the loop runs i = 49 to 100.
		int from = Math.max(0, (int) ((clip.x - r.x) / wzoom) - 1);
		int to = Math.min(data.length, (int) ((clip.right() - r.x) / wzoom) + 1);
		for (int i = from; i < to; i++) {
			int x = r.x + (int) (i * wzoom);
			g.drawLine(x, mid, x, mid - data[i]);
		}
	}
}
