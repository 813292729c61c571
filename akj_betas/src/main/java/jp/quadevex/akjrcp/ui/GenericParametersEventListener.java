package jp.quadevex.akjrcp.ui;

/**
 * Told whenever the options in an editor come to differ from the loaded set, or match it again.
 */
public interface GenericParametersEventListener {
	/** modified: some option differs from the loaded set */
	public void updateModified(boolean modified);
}
