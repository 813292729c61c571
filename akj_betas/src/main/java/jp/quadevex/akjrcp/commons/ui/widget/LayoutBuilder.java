/*
 * Builds GridLayouts with zero outer margins, so that nested composites line up with their
 * parent's edges.
 */
package jp.quadevex.akjrcp.commons.ui.widget;

import org.eclipse.swt.layout.GridLayout;

public class LayoutBuilder {
	/** a GridLayout without margins */
	public static GridLayout makeGridLayoutNoMargin(int cols, boolean equal) {
		GridLayout layout = new GridLayout(cols, equal);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		return layout;
	}
}
