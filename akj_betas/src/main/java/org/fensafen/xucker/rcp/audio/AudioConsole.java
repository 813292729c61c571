package org.fensafen.xucker.rcp.audio;

/**
 * Where audio jobs print their lines.
 */
public interface AudioConsole {
	public void println(String line);

	/**
	 * Like println, but for error lines.
	 */
	public void errorln(String line);
}
