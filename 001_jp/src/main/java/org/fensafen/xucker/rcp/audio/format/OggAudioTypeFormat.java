/*
 * Describes the Ogg Vorbis audio type: name "ogg", the single extension "ogg", a file-dialog label
 * and a description.
 */
package org.fensafen.xucker.rcp.audio.format;

public class OggAudioTypeFormat implements AudioTypeFormat {


	public String getDescription() {
		return "Opensource compressed Audio File";
	}

	public String getFileDialogLabel() {
		return "Vorbis Ogg Audio File (*.ogg)";
	}

	public String[] getExtension() {
		return new String[]{"ogg"};
	}

	public String getName() {
		return "ogg";
	}

}
