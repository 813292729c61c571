/*
 * Untitled grid of radio buttons that pairs each label with the value at the same index; the first
 * button starts selected. setValue finds the value's index, selects the button carrying the
 * matching label and records the baseline. getValue returns the value paired with the first
 * selected button, and isModified compares the two.
 */
package jp.quadevex.akjrcp.ui.param;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class ParamRadioComposite extends AbstractParamItem {

	private String key;
	private String[] paramsValues;
	private String[] paramLabels;
	private String value = "";
	List<Button> buttons = new ArrayList<Button>();
	private Composite composite;

	public String getKey() {
		return key;
	}

	public void setToolTipText(String text) {
		composite.setToolTipText(text);

		for (int i = 0; i < buttons.size(); i++) {
			Button bt = buttons.get(i);
			bt.setToolTipText(text);
		}
	}

	public String[] getParams() {
		return paramsValues;
	}

	/**
	 * Buttons map to paramsValues by index, so values must be at least as long as labels. Returns
	 * "" only when no button is selected.
	 */
	public String getValue() {
		String ret = "";
		for (int i = 0; i < buttons.size(); i++) {
			Button bt = buttons.get(i);
			if (bt.getSelection()) {
				return paramsValues[i];
			}
		}
		return ret;
	}

	/**
	 * Example: values {"a","b"}, labels {"A","B"}; setValue("b") finds index 1 and label "B", so B
	 * is selected and A cleared. An unknown value returns early, leaving the selection and
	 * baseline untouched.
	 */
	public void setValue(String value) {
		// valueで指定した文字列にマッチしたindexを出す
		int index = -1;
		for (int i = 0; i < paramsValues.length; i++) {
			if (paramsValues[i].equals(value)) {
				index = i;
				break;
			}
		}
		if (index == -1) {
			// 一致しなければ無視する
			return;
		}
		// indexからselectLabelをとる
		String selectLabel = paramLabels[index];
		for (int i = 0; i < buttons.size(); i++) {
			Button bt = buttons.get(i);
			if (bt.getText().equals(selectLabel)) {
				bt.setSelection(true);
				// The baseline is stored only if some button's text matches, and every button with
				// that text is selected.
				this.value = value;
			} else {
				bt.setSelection(false);
			}
		}
	}

	public ParamRadioComposite(Composite parent, int style, String key,
			String[] values, String[] labels) {
		this(parent, style, key, values, labels, 1);
	}

	public ParamRadioComposite(Composite parent, int style, String key,
			String[] values, String[] labels, int grid) {
		super(parent, style);
		this.key = key;
		this.paramsValues = values;
		this.paramLabels = labels;
		setLayout(new FillLayout());

		composite = new Composite(this, SWT.NONE);
		composite.setLayout(new GridLayout(grid, false));
		SelectionCheck ch = new SelectionCheck();
		for (int i = 0; i < labels.length; i++) {
			Button radio = new Button(composite, SWT.RADIO);
			if (i == 0)
				radio.setSelection(true);
			radio.addSelectionListener(ch);
			radio.setText(labels[i]);
			buttons.add(radio);
		}
	}

	/**
	 * Before any setValue the baseline is "" while the first button is selected, so a fresh item
	 * with a non-empty first value reports modified.
	 */
	public boolean isModified() {
		String newValue = getValue();
		return !value.equals(newValue);
	}

}
