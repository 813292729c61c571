/*
 * Contract for frame overlays that are ordered by Z. Horizontal and vertical alignment constants
 * reuse the values 1 to 3.
 */
package jp.quadevex.akjrcp.text_douga;

import java.io.IOException;

public interface ItemData {
	/** 配置の補正 */
	int RIGHT = 3;
	int NONE = 0;
	int TOP = 1;
	int MIDDLE = 2;
	int BOTTOM = 3;
	int LEFT = 1;
	int CENTER = 2;

	int getZ();

	double getLastTime();

	boolean writeFrame(DougaPreference dougaPreference, ImageObject imageObject,
			int i) throws IOException;

}
