package jp.quadevex.akjrcp.ui;

import java.util.Map;

/**
 * Options shown for a saved parameter set.
 */
public interface GenericParametersOptionList {
	public void addListener(GenericParametersEventListener listener);

	public Map<String, String> getParameters();

	/**
	 * Options are given and read back as name to value strings.
	 */
	public void setParameters(Map<String, String> parameters);
}
