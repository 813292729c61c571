/*
 * Contract for an audio file type: its description, dialog label, extensions and name.
 */
package org.fensafen.xucker.rcp.audio.format;

public interface AudioTypeFormat {

	public String getDescription();

	public String getFileDialogLabel();

	public String[] getExtension();

	public String getName();
}
