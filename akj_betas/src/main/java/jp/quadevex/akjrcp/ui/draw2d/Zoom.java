/*
 * Declares zooming by a table of factors, an index into it, single steps or a direct value.
 */
package jp.quadevex.akjrcp.ui.draw2d;

public interface Zoom {
	public void setZooms(double[] zooms);

	public void setZoomIndex(int index);

	public double getZoom();

	public void zoomUp();

	public void zoomDown();

	public void setZoomValue(double value);
}
