/*
 * Callback told which ParamItem changed, as ParamFile2 does on chooser edits.
 */
package jp.quadevex.akjrcp.ui.param;

public interface ParamItemActionListener {
	public void paramItemModified(ParamItem item);
}
