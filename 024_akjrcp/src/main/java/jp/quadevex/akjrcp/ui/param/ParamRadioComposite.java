/*
 * Shows the radio buttons for one keyed parameter in an inner grid composite, and maps the
 * selected button back to a parameter value. The values and labels arrays are parallel, so button
 * i shows labels[i] and stands for values[i]. setValue records a baseline, and isModified compares
 * that baseline with the current selection.
 */
package jp.quadevex.akjrcp.ui.param;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class ParamRadioComposite extends AbstractParamCompositeItem {
	
	private String key;
	private String[] paramsValues;
	private String[] paramLabels;
	private String value = "";
	/**
	 * Buttons are kept in creation order, so list index i lines up with paramsValues[i] and
	 * paramLabels[i].
	 */
	List<Button> buttons = new ArrayList<Button>();
	private Composite composite;
	
	public String getKey() {
		return key;
	}

	/**
	 * 注釈の設定
	 */
	public void setToolTipText(String string) {
		composite.setToolTipText(string);
		for (int i = 0;i < buttons.size();i++) {
			buttons.get(i).setToolTipText(string);
		}
	}

	public String[] getParams() {
		return paramsValues;
	}
	
	/**
	 * Returns values[i] for the first selected button i, or an empty string when no button is
	 * selected.
	 */
	public String getValue() {
		String ret = "";
		for (int i = 0;i < buttons.size();i++) {
			Button bt = buttons.get(i);
			if (bt.getSelection()) {
				return paramsValues[i];
			}
		}
		return ret;
	}
	
	/**
	 * Looks up the value's index, then selects the button whose text equals that label and clears
	 * the others; a value not in paramsValues leaves both the selection and the baseline
	 * unchanged.
	 */
	public void setValue(String value) {
		int index = -1;
		for (int i = 0;i < paramsValues.length;i++) {
			if (paramsValues[i].equals(value)) {
				index = i;
				break;
			}
		}
		if (index != -1) {
			String selectLabel = paramLabels[index];
			for (int i = 0;i < buttons.size();i++) {
				Button bt = buttons.get(i);
				if (bt.getText().equals(selectLabel)) {
					// 設定先を選択状態に
					bt.setSelection(true);
					this.value = value;
				} else {
					bt.setSelection(false);
				}
			}
		}
	}

	public ParamRadioComposite(Composite parent, int style, String key, String[] values, String[] labels) {
		this(parent, style, key, values, labels, 1);
	}
	
	public ParamRadioComposite(Composite parent, int style, String key, String[] values, String[] labels, int grid) {
		super(parent, style);
		this.key = key;
		this.paramsValues = values;
		this.paramLabels = labels;
		setLayout(new FillLayout());
		composite = new Composite(this, SWT.NONE);
		// grid is the column count, and with the default of 1 the buttons stack vertically.
		composite.setLayout(new GridLayout(grid, false));
		SelectionCheck ch = new SelectionCheck();
		for (int i = 0;i < labels.length;i++) {
			Button radio = new Button(composite, SWT.RADIO);
			// The first button starts selected while the baseline stays empty, so isModified
			// reports true until setValue finds a match, unless values[0] is empty.
			if (i == 0) radio.setSelection(true);
			radio.addSelectionListener(ch);
			radio.setText(labels[i]);
			buttons.add(radio);
		}
	}
	
	public boolean isModified() {
		String newValue = getValue();
		return !value.equals(newValue);
	}
	

}
