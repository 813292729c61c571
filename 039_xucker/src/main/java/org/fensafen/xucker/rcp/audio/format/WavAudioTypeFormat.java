/*
 * Describes the Wave file type using fixed strings for every part of the format contract.
 */
package org.fensafen.xucker.rcp.audio.format;

public class WavAudioTypeFormat implements AudioTypeFormat {

	@Override
	public String getDescription() {
		return "Windows Basic Audio File";
	}

	@Override
	public String getFileDialogLabel() {
		return "Wave Audio File (*.wav)";
	}

	@Override
	public String[] getExtension() {
		return new String[] { "wav" };
	}


	@Override
	public String getName() {
		// The name "wave" differs from the "wav" extension returned above.
		return "wave";
	}
}
