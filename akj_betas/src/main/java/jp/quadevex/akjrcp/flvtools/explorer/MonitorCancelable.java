/*
 * Anything that can be asked to stop through a single call.
 */
package jp.quadevex.akjrcp.flvtools.explorer;

public interface MonitorCancelable {
	public void cancel();
}
