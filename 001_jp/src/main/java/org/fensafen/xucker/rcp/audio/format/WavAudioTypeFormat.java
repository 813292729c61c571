/*
 * Describes the WAVE audio type: name "wave", the single extension "wav", a file-dialog label and
 * a description.
 */
package org.fensafen.xucker.rcp.audio.format;

public class WavAudioTypeFormat implements AudioTypeFormat {


	public String getDescription() {
		return "Windows Basic Audio File";
	}

	public String getFileDialogLabel() {
		return "Wave Audio File (*.wav)";
	}

	public String[] getExtension() {
		return new String[]{"wav"};
	}

	public String getName() {
		return "wave";
	}

}
