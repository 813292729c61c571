/*
 * An effect that writes numbered frames onto an ImageObject, given a key frame and an export
 * directory.
 */
package jp.quadevex.akjrcp.text_douga;

import java.io.File;
import java.io.IOException;

public interface EffectData {
	boolean writeFrame(DougaPreference dougaPreference, ImageObject imageObject, int frame) throws IOException;

	void setKeyFrame(int keyFrame);

	void setExportDir(File exportDir);
}
