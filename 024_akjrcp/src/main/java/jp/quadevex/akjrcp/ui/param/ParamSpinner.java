/*
 * Edits a decimal parameter with a labelled spinner that holds an integer scaled by 10 to the
 * power of its digit count. getDigitedSelection divides the selection back into a double, forDigit
 * multiplies a double up into a selection, and setValue keeps its string as the baseline for
 * isModified. Set the digit count before setMinimum, setMaximum and setValue, because each one
 * scales by the digits in effect when it is called.
 */
package jp.quadevex.akjrcp.ui.param;

import java.math.BigDecimal;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

public class ParamSpinner extends AbstractParamCompositeItem {
	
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

	/**
	 * 注釈の設定
	 */
	public void setToolTipText(String string) {
		labelItem.setToolTipText(string);
		spinner.setToolTipText(string);
	}

	/**
	 * Example: a selection of 1234 with 2 digits gives 12.34.
	 */
	public double getDigitedSelection() {
		int base = 1;
		for (int i = 0;i < spinner.getDigits();i++) {
			base = base * 10;
		}
		return ((double)spinner.getSelection()) / base;
	}

	/**
	 * The value comes out in Double.toString form, so 5 reads "5.0", and only a baseline written
	 * that way compares equal in isModified.
	 */
	public String getValue() {
		return getDigitedSelection() + "";
	}

	public void setValue(String value) {
		// An empty string leaves the spinner as it is and only resets the baseline.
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
	 * BigDecimal.valueOf keeps the decimal text of the value, so 0.29 with 2 digits gives exactly
	 * 29, where a plain double product would be 28.999... and truncate to 28; intValue drops any
	 * fraction that remains.
	 */
	private int forDigit(double value) {
		int base = 1;
		for (int i = 0;i < spinner.getDigits();i++) {
			base = base * 10;
		}
		return BigDecimal.valueOf(value).multiply(BigDecimal.valueOf(base)).intValue();
	}

	public Spinner getSpinner() {
		return spinner;
	}

	public void setSpinner(Spinner spinner) {
		this.spinner = spinner;
	}

}
