package jp.quadevex.akjrcp.ui.param;

/**
 * A labelled control holding one setting under a key.
 */
public interface ParamItem {
	public String getKey();

	public String getValue();

	public void setValue(String value);

	/** true when the shown value differs from the one last set */
	public boolean isModified();

	/**
	 * This listener gets paramItemModified when the user changes the control.
	 */
	public void setParamItemActionListener(ParamItemActionListener listener);
}
