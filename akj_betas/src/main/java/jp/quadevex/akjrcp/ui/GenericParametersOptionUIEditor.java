package jp.quadevex.akjrcp.ui;

import org.eclipse.swt.widgets.Composite;

/**
 * Option list that makes its own controls, e.g. inside GenericParametersEditorDialog.
 */
public interface GenericParametersOptionUIEditor extends GenericParametersOptionList {
	/**
	 * Builds the option controls under parent and returns their container.
	 */
	public Composite createControls(Composite parent);

	public void removeListener(GenericParametersEventListener listener);
}
