package jp.quadevex.akjrcp.ui.draw2d;

/**
 * Figure on the canvas time axis: x = ms * wzoom / (1000 * splitFrame), as in the canvas.
 */
public abstract class TimeBasedFigure extends DoubleScalableFigure {
	protected double splitFrame;

	public TimeBasedFigure(int width, int height, double splitFrame) {
		// The zoom starts at 1 × 1 until setScale is called.
		super(1, 1);
		this.splitFrame = splitFrame;
		setSize(width, height);
	}

	public abstract void updateScale();

	@Override
	public void setScale(double w, double h) {
		super.setScale(w, h);
		// Subclasses recompute their layout after the new zoom is stored, then the figure is
		// redrawn.
		updateScale();
		repaint();
	}

	/** seconds to pixels from the figure's left edge */
	public int calculateTimeToX(double sec) {
		return (int) (sec * 1000 * wzoom / (1000 * splitFrame));
	}

	public int calculateMillisecondToX(long ms) {
		// The result is truncated. For example, ms 2000, wzoom 2 and splitFrame 1 give 4 pixels.
		return (int) (ms * wzoom / (1000 * splitFrame));
	}
}
