/*
 * Plays audio files, either whole or between start and end times in milliseconds, once, looped, or
 * with a loop count. The ranged forms report an unsupported format, a read failure or an
 * unavailable line as checked exceptions.
 */
package org.fensafen.xucker.commons.audio;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

public interface FileAudioPlayer {
	public void play(File file);

	public void play(File file, long startmillisecond, long endmillisecond)
			throws UnsupportedAudioFileException, IOException, LineUnavailableException;

	public void playLoop(File file, long startmillisecond, long endmillisecond)
			throws UnsupportedAudioFileException, IOException, LineUnavailableException;

	public void play(File file, long startmillisecond, long endmillisecond, int loop)
			throws UnsupportedAudioFileException, IOException, LineUnavailableException;
}
