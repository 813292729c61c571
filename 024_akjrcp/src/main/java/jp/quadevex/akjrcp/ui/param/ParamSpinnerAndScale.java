/*
 * Edits a decimal parameter through a label and a combined spinner and scale widget, converting
 * between the double and the widget's integer selection using the spinner's digit count. setValue
 * keeps its string as the baseline, and isModified compares that baseline with the widget's
 * current digited selection. The digit count must be set before limits and values, since forDigit
 * scales by the digits in effect when it is called.
 */
package jp.quadevex.akjrcp.ui.param;

import java.math.BigDecimal;

import jp.quadevex.akjrcp.ui.SpinnerAndScale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class ParamSpinnerAndScale extends AbstractParamCompositeItem {
	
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
	/**
	 * 注釈の設定
	 */
	public void setToolTipText(String string) {
		labelItem.setToolTipText(string);
		spinnerAndScale.setToolTipText(string);
	}

	/**
	 * The result is formatted with Double.toString, so the baseline must be written the same way,
	 * for example "1.0", to compare equal.
	 */
	public String getValue() {
		return spinnerAndScale.getDigitedSelection() + "";
	}

	/**
	 * An empty string leaves the widget as it is and only resets the baseline.
	 */
	public void setValue(String value) {
		if (value.length() > 0) {
			double dvalue = Double.parseDouble(value);
			spinnerAndScale.setSelection(forDigit(dvalue));
		}
		this.value = value;
	}

	public ParamSpinnerAndScale(Composite parent, int style, String key, String label) {
		super(parent, style);
		this.key = key;
		this.label = label;
		setLayout(new GridLayout(2, false));
		labelItem = new Label(this, SWT.NONE);
		labelItem.setText(label);
		spinnerAndScale = new SpinnerAndScale(this, SWT.NONE);
		spinnerAndScale.addSelectionListener(new SelectionCheck());
		// Wheel events on the inner scale get their own check, in addition to the selection
		// listener.
		spinnerAndScale.getScale().addListener(SWT.MouseWheel, new WheelCheck());
	}

	@Override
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
	 * Reads the digit count from the inner spinner. Example: 2 digits give a base of 100, so 1.5
	 * becomes selection 150; fractions below the last digit are truncated.
	 */
	private int forDigit(double value) {
		int base = 1;
		for (int i = 0;i < spinnerAndScale.getSpinner().getDigits();i++) {
			base = base * 10;
		}
		return BigDecimal.valueOf(value).multiply(BigDecimal.valueOf(base)).intValue();
	}

	public SpinnerAndScale getSpinnerAndScale() {
		return spinnerAndScale;
	}

	public void setSpinnerAndScale(SpinnerAndScale spinnerAndScale) {
		this.spinnerAndScale = spinnerAndScale;
	}

}
