/*
 * Labelled SWT spinner that holds a decimal as a scaled integer: with d digits, the spinner stores
 * value × 10^d. setValue parses the string, rounds it onto that scale and keeps the raw string as
 * the baseline. getValue divides back and formats the double, and isModified compares the strings.
 * Bounds are scaled the same way.
 */
package jp.quadevex.akjrcp.ui.param;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

public class ParamSpinner extends AbstractParamItem {
	private String key;
	private String label;
	private Label labelItem;
	private String value = "";
	private Spinner spinner;

	public String getKey() {
		return key;
	}

	public String getLabel() {
		return label;
	}

	public void setDigits(int digit) {
		spinner.setDigits(digit);
	}

	public void setToolTipText(String text) {
		labelItem.setToolTipText(text);
		spinner.setToolTipText(text);
	}

	/**
	 * With 2 digits, a selection of 1250 gives 1250 / 100 = 12.5.
	 */
	public double getDigitedSelection() {
		int base = 1;
		for (int i = 0; i < spinner.getDigits(); i++) {
			base *= 10;
		}
		return (double) ((double) spinner.getSelection() / base);
	}

	public String getValue() {
		return "" + getDigitedSelection();
	}

	/**
	 * An empty string leaves the spinner as it is but still becomes the baseline. Non-numeric text
	 * throws NumberFormatException.
	 */
	public void setValue(String value) {
		if (value.length() > 0) {

			double dvalue = Double.parseDouble(value);
			spinner.setSelection(forDigit(dvalue));
		}
		this.value = value;
	}

	public ParamSpinner(Composite parent, int style, String key, String label) {
		super(parent, style);
		this.key = key;
		this.label = label;
		setLayout(new GridLayout(2, false));

		labelItem = new Label(this, SWT.NONE);
		labelItem.setText(label);

		spinner = new Spinner(this, SWT.NONE);
		spinner.addSelectionListener(new SelectionCheck());
	}

	/**
	 * The comparison is textual, so after setValue("5") the value reads back "5.0" and counts as
	 * modified.
	 */
	public boolean isModified() {
		String oldValue = getValue();
		return !oldValue.equals(value);
	}

	public void setMaximum(double max) {
		spinner.setMaximum(forDigit(max));
	}

	public void setMinimum(double min) {
		spinner.setMinimum(forDigit(min));
	}

	/**
	 * Uses the digit count at call time, so setDigits should come before setMinimum, setMaximum
	 * and setValue. With 1 digit, 2.34 becomes round(23.4) = 23.
	 */
	private int forDigit(double value) {
		int base = 1;
		for (int i = 0; i < spinner.getDigits(); i++) {
			base *= 10;
		}
		return (int) Math.round(value * base);
	}
	
	

	public Spinner getSpinner() {
		return spinner;
	}

	public void setSpinner(Spinner spinner) {
		this.spinner = spinner;
	}

}
