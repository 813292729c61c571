/*
 * Callback pair fired when a process starts and when it finishes.
 */
package jp.quadevex.akjrcp.ffmpeg;

public interface ProcessListener {

	public abstract void started();

	public abstract void finished();

}
