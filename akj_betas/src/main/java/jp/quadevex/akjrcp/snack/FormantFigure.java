/*
 * Draw2D figure that paints each frame's nonzero formants as small red squares, drawing only the
 * frames inside the clip.
 */
package jp.quadevex.akjrcp.snack;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Formant dots over the spectrogram: x in spectrogram pixels (160 a second) times wzoom, y in Hz
 * over 512 pixels up to samplerate/2.
 */
public class FormantFigure extends Figure {
	private SmallFormant[] formants;
	private double wzoom = 1;
	private int sampleRate = 48000;
	private int offsetX;
	private int height = 512;
	/**
	 * 10 ms frames at 160 px a second: 10 * 160 / 1000 = 1.6 px per frame before zoom.
	 */
	private double pixelsPerFrame = SmallFormant.PER_FORMANT * 160 / 1000.0;
	private int dotSize = 2;

	public void setWzoom(double wzoom) {
		this.wzoom = wzoom;
		repaint();
	}

	/**
	 * Does not repaint; the new rate shows at the next paint.
	 */
	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public void setFormants(SmallFormant[] formants) {
		this.formants = formants;
		repaint();
	}

	public void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
	}

	public void resize() {
		revalidate();
		repaint();
	}

	@Override
	protected void paintFigure(Graphics g) {
		if (formants == null || sampleRate <= 0) {
			return;
		}
		Rectangle r = getBounds();
		Rectangle clip = g.getClip(new Rectangle());
		double step = pixelsPerFrame * wzoom;
		// Visible frame range: with the clip 160 px right of the origin and wzoom 1, from = 160 /
		// 1.6 = 100; to is capped at the array length.
		int from = Math.max(0, (int) ((clip.x - r.x - offsetX) / step));
		int to = Math.min(formants.length, (int) ((clip.right() - r.x - offsetX) / step) + 1);
		g.setBackgroundColor(ColorConstants.red);
		for (int i = from; i < to; i++) {
			int x = r.x + offsetX + (int) (i * step);
			for (int j = 0; j < 4; j++) {
				float hz = formants[i].getFormant(j);
				if (hz <= 0) {
					continue;
				}
				// 0 Hz is at the bottom and half the sample rate at the top: 12000 Hz at 48000
				// gives 12000 * 512 / 24000 = 256 px up.
				int y = r.y + height - (int) (hz * height / (sampleRate / 2.0));
				g.fillRectangle(x, y, dotSize, dotSize);
			}
		}
	}
}
