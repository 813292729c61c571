/*
 * Static factories for SWT GridData in three fill styles plus a size-hint variant; each call
 * returns a new instance.
 */
package jp.quadevex.akjrcp.ui.param;

import org.eclipse.swt.layout.GridData;

public class LayoutDataBuilder {
	public static GridData fillHorizontalGridData() {
		GridData gdata = new GridData(GridData.FILL_HORIZONTAL);
		return gdata;
	}

	public static GridData fillBothGridData() {
		GridData gdata = new GridData(GridData.FILL_BOTH);
		return gdata;
	}

	public static GridData fillverticalGridData() {
		GridData gdata = new GridData(GridData.FILL_VERTICAL);
		return gdata;
	}

	/**
	 * A zero width or height leaves that hint at its GridData default, so hintGridData(120, 0)
	 * sets only a 120-pixel width hint.
	 */
	public static GridData hintGridData(int width, int height) {
		GridData gdata = new GridData();
		if (width != 0)
			gdata.widthHint = width;
		if (height != 0)
			gdata.heightHint = height;
		return gdata;
	}
}
