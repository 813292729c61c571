/*
 * Callback that receives a new current value as an int.
 */
package jp.quadevex.akjrcp.ui.draw2d;

public interface WaveFormListener {
	public void changeCurrent(int current);
}
