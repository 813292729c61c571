/*
 * Three playback event callbacks: start, stop and finish.
 */
package org.fensafen.xucker.commons.audio;

public interface AudioListener {
	public void startPlaying();

	public void stopPlaying();

	public void finishPlaying();
}
