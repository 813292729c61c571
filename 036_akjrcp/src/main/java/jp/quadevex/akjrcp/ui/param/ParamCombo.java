/*
 * Labelled combo that offers params as choices and preselects the first. The value is the combo
 * text; setValue writes it and stores it as the baseline for isModified, and each text change
 * notifies the listener through ModifiCheck.
 */
package jp.quadevex.akjrcp.ui.param;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class ParamCombo extends AbstractParamItem {
	private String key;
	private String label;
	private String[] params;
	private CCombo combo;
	private Label labelItem;
	private String value = "";

	public String getKey() {
		return key;
	}

	public String getLabel() {
		return label;
	}

	public void setToolTipText(String text) {
		labelItem.setToolTipText(text);
		combo.setToolTipText(text);
	}

	public String[] getParams() {
		return params;
	}

	public String getValue() {
		return combo.getText();
	}

	public void setValue(String value) {
		combo.setText(value);
		this.value = value;
	}

	public ParamCombo(Composite parent, int style, String key, String label,
			String[] params) {
		super(parent, style);
		this.key = key;
		this.label = label;
		this.params = params;
		setLayout(new GridLayout(2, false));

		labelItem = new Label(this, SWT.NONE);
		labelItem.setText(label);
		// SWT.NONE leaves the combo editable, so getValue can return text not among params.
		combo = new CCombo(this, SWT.NONE);
		for (int i = 0; i < params.length; i++) {
			combo.add(params[i]);
		}
		// With empty params nothing is selected and the text stays empty.
		if (combo.getItemCount() > 0)
			combo.select(0);
		combo.addModifyListener(new ModifiCheck());
	}

	public boolean isModified() {
		String newValue = combo.getText();
		return !newValue.equals(value);
	}

}
