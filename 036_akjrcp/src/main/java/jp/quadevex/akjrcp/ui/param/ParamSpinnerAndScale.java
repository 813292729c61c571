/*
 * Labelled SpinnerAndScale control for a decimal parameter, following ParamSpinner's scheme.
 * setValue parses the string, scales it by 10 to the power of the inner spinner's digits and
 * stores the raw string as the baseline. getValue returns the control's getDigitedSelection as a
 * string, and isModified compares the two strings. Bounds are scaled the same way.
 */
package jp.quadevex.akjrcp.ui.param;

import jp.quadevex.akjrcp.ui.SpinnerAndScale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class ParamSpinnerAndScale extends AbstractParamItem {
	private String key;
	private String label;
	private Label labelItem;
	private String value = "";
	private SpinnerAndScale spinnerAndScale;

	public String getKey() {
		return key;
	}

	public String getLabel() {
		return label;
	}

	public void setDigits(int digit) {
		spinnerAndScale.setDigits(digit);
	}

	public void setToolTipText(String text) {
		labelItem.setToolTipText(text);
		spinnerAndScale.setToolTipText(text);
	}

	public String getValue() {
		return "" + spinnerAndScale.getDigitedSelection();
	}

	/**
	 * An empty string skips the widget update but still becomes the baseline. Unparseable text
	 * throws NumberFormatException.
	 */
	public void setValue(String value) {
		if (value.length() > 0) {

			double dvalue = Double.parseDouble(value);
			spinnerAndScale.setSelection(forDigit(dvalue));
		}
		this.value = value;
	}

	public ParamSpinnerAndScale(Composite parent, int style, String key,
			String label) {
		super(parent, style);
		this.key = key;
		this.label = label;
		setLayout(new GridLayout(2, false));

		labelItem = new Label(this, SWT.NONE);
		labelItem.setText(label);

		spinnerAndScale = new SpinnerAndScale(this, SWT.NONE);
		spinnerAndScale.addSelectionListener(new SelectionCheck());
	}

	/**
	 * The comparison is textual, so a baseline of "3" differs from a read-back of "3.0" even when
	 * the number is equal.
	 */
	public boolean isModified() {
		String oldValue = getValue();
		return !oldValue.equals(value);
	}

	public void setMaximum(double max) {
		spinnerAndScale.setMaximum(forDigit(max));
	}

	public void setMinimum(double min) {
		spinnerAndScale.setMinimum(forDigit(min));
	}

	/**
	 * Digits are read from the inner spinner when called, so values set before a digit change keep
	 * the old scale. With 3 digits, 0.5 becomes round(500.0) = 500.
	 */
	private int forDigit(double value) {
		int base = 1;
		for (int i = 0; i < spinnerAndScale.getSpinner().getDigits(); i++) {
			base *= 10;
		}
		return (int) Math.round(value * base);
	}

	public SpinnerAndScale getSpinnerAndScale() {
		return spinnerAndScale;
	}

	public void setSpinnerAndScale(SpinnerAndScale spinnerAndScale) {
		this.spinnerAndScale = spinnerAndScale;
	}

}
