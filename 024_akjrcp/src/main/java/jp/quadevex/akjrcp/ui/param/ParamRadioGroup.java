/*
 * Maps radio buttons to parameter values in the same way as a plain radio set, but wraps them in a
 * titled Group that shows the item's label. Buttons are built in label order, so button i stands
 * for values[i]. setValue sets both the selection and the baseline used by isModified, and also
 * notifies the inherited action listener when it finds a match.
 */
package jp.quadevex.akjrcp.ui.param;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class ParamRadioGroup extends AbstractParamCompositeItem {
	
	private String key;
	private String label;
	private String[] paramsValues;
	private String[] paramLabels;
	private String value = "";
	List<Button> buttons = new ArrayList<Button>();
	private Group group;
	
	public String getKey() {
		return key;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * 注釈の設定
	 */
	public void setToolTipText(String string) {
		group.setToolTipText(string);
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
	 * Matching runs from value to index, then to label, then to button text; an unknown value
	 * changes nothing and sends no notification.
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
					// This fires from setValue itself, so loading a value from code also triggers
					// the listener.
					if (paramActionListener != null) {
						paramActionListener.paramItemModified(this);
					}
				} else {
					bt.setSelection(false);
				}
			}
		}
	}

	public ParamRadioGroup(Composite parent, int style, String key, String label, String[] values, String[] labels) {
		this(parent, style, key, label, values, labels, 1);
	}
	
	public ParamRadioGroup(Composite parent, int style, String key, String label, String[] values, String[] labels, int grid) {
		super(parent, style);
		this.key = key;
		this.label = label;
		this.paramsValues = values;
		this.paramLabels = labels;
		setLayout(new FillLayout());
		group = new Group(this, SWT.NONE);
		group.setText(label);
		// grid sets the number of columns inside the group, and defaults to 1.
		group.setLayout(new GridLayout(grid, false));
		SelectionCheck ch = new SelectionCheck();
		for (int i = 0;i < labels.length;i++) {
			Button radio = new Button(group, SWT.RADIO);
			// The first button starts selected, and the baseline stays empty until setValue finds
			// a match.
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
