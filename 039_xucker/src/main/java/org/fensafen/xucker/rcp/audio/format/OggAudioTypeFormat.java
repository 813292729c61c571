/*
 * Describes the Ogg Vorbis file type using fixed strings for every part of the format contract.
 */
package org.fensafen.xucker.rcp.audio.format;

public class OggAudioTypeFormat implements AudioTypeFormat {

	@Override
	public String getDescription() {
		return "Opensource compressed Audio File";
	}

	@Override
	public String getFileDialogLabel() {
		return "Vorbis Ogg Audio File (*.ogg)";
	}

	@Override
	public String[] getExtension() {
		// A new one-element array is built on each call, so changing it never affects later calls.
		return new String[] { "ogg" };
	}


	@Override
	public String getName() {
		return "ogg";
	}
}
