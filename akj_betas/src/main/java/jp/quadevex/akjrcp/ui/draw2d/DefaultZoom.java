package jp.quadevex.akjrcp.ui.draw2d;

/**
 * Zoom that steps through a fixed list of values.
 */
public class DefaultZoom implements Zoom {
	private double[] zooms = { 1 };
	private int index;

	public void setZooms(double[] zooms) {
		this.zooms = zooms;
		// Shrinking the list pulls the index back to the last value.
		index = Math.min(index, zooms.length - 1);
	}

	public void setZoomIndex(int index) {
		// The index is clamped, so zooming past either end stays at that end.
		this.index = Math.max(0, Math.min(index, zooms.length - 1));
	}

	public double getZoom() {
		return zooms[index];
	}

	public void zoomUp() {
		setZoomIndex(index + 1);
	}

	public void zoomDown() {
		setZoomIndex(index - 1);
	}

	/** Selects the listed value nearest to value. */
	public void setZoomValue(double value) {
		int near = 0;
		for (int i = 1; i < zooms.length; i++) {
			// On a tie the earlier value wins. For example, with {1, 2}, 1.5 selects 1.
			if (Math.abs(zooms[i] - value) < Math.abs(zooms[near] - value)) {
				near = i;
			}
		}
		index = near;
	}
}
