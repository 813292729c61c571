/*
 * An AudioConsole whose println and errorln discard every line.
 */
package org.fensafen.xucker.rcp.audio;

public class EmptyAudioConsole implements AudioConsole {

	public void errorln(String line) {
		// EMPTY			
	}

	public void println(String line) {
		// EMPTY			
	}

}
