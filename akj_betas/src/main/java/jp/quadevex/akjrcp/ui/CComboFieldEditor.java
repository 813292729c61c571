/*
 * Preference field editor whose value is the free text of a bordered, editable CCombo, with a
 * label and the combo in one grid row. Either constructor calls createControl, which runs
 * doFillIntoGrid: it builds the combo and then has the subclass fill it through addValues. doLoad
 * and doLoadDefault copy the stored or default string into the combo, and doStore writes the combo
 * text back.
 */
package jp.quadevex.akjrcp.ui;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * Field editor storing the text of a CCombo; subclasses put the items in addValues.
 */
public abstract class CComboFieldEditor extends FieldEditor {
	private CCombo combo;
	private int width = SWT.DEFAULT;

	public CComboFieldEditor(String name, String labelText, Composite parent) {
		init(name, labelText);
		createControl(parent);
	}

	/**
	 * The width is set before createControl because doFillIntoGrid reads it as the width hint. The
	 * other constructor keeps SWT.DEFAULT, which means no hint.
	 */
	public CComboFieldEditor(String name, String labelText, int width, Composite parent) {
		init(name, labelText);
		this.width = width;
		createControl(parent);
	}

	protected abstract void addValues();

	public CCombo getCComboControl() {
		return combo;
	}

	protected void adjustForNumColumns(int numColumns) {
		((GridData) combo.getLayoutData()).horizontalSpan = numColumns - 1;
	}

	protected void doFillIntoGrid(Composite parent, int numColumns) {
		getLabelControl(parent);
		combo = new CCombo(parent, SWT.BORDER);
		GridData gd = new GridData();
		gd.horizontalSpan = numColumns - 1;
		gd.widthHint = width;
		combo.setLayoutData(gd);
		// Runs after the combo exists, so a subclass can fill it through getCComboControl.
		addValues();
	}

	protected void doLoad() {
		combo.setText(getPreferenceStore().getString(getPreferenceName()));
	}

	protected void doLoadDefault() {
		combo.setText(getPreferenceStore().getDefaultString(getPreferenceName()));
	}

	protected void doStore() {
		getPreferenceStore().setValue(getPreferenceName(), combo.getText());
	}

	public int getNumberOfControls() {
		// The label and the combo.
		return 2;
	}
}
