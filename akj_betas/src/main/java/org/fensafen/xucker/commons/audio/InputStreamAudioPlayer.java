/*
 * Plays audio from an input stream, whole or between two millisecond offsets; format, read and
 * line failures surface as checked exceptions.
 */
package org.fensafen.xucker.commons.audio;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

public interface InputStreamAudioPlayer {
	public void play(InputStream stream) throws UnsupportedAudioFileException, IOException, LineUnavailableException;

	public void play(InputStream stream, long startmillisecond, long endmillisecond)
			throws UnsupportedAudioFileException, IOException, LineUnavailableException;
}
