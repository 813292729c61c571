/*
 * Group of check boxes, one per entry of params, whose value is a '+'-joined list of checked
 * labels such as "+a+c". setValue checks the boxes whose labels appear in the list and keeps the
 * string as the baseline. getValue rebuilds the list from the boxes and also keeps baseline
 * entries that match no box. isModified compares old and new lists without regard to order.
 */
package jp.quadevex.akjrcp.ui.param;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class ParamCheckGroup extends AbstractParamItem {
	private String key;
	private String label;
	private String[] params;
	private String value = "";
	List<Button> buttons = new ArrayList<Button>();
	private Group group;

	public String getKey() {
		return key;
	}

	public String getLabel() {
		return label;
	}

	public void setToolTipText(String text) {
		group.setToolTipText(text);
		for (int i = 0; i < buttons.size(); i++) {
			Button bt = buttons.get(i);
			bt.setToolTipText(text);
		}
	}

	public String[] getParams() {
		return params;
	}

	/**
	 * Example: buttons a and b, baseline "x+a", only b checked. The map starts as {x, a}; the loop
	 * appends "+b" and removes a and b, so x survives and the result is "+b+x". Leftover entries
	 * follow HashMap order.
	 */
	public String getValue() {
		Map<String, String> map = new HashMap<String, String>();
		String[] vs = value.split("\\+");
		for (int i = 0; i < vs.length; i++) {
			if (vs[i].length() > 0)
				map.put(vs[i], "");
		}

		String ret = "";
		for (int i = 0; i < buttons.size(); i++) {
			Button bt = buttons.get(i);
			if (bt.getSelection()) {
				ret += "+" + bt.getText();
			}
			map.remove(bt.getText());
		}
		// ボタンにない値はそのまま残す
		Iterator iter = map.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			ret += "+" + key;
		}

		return ret;
	}

	/**
	 * Unlike getValue, reports only the checked boxes, in button order, with no leftover baseline
	 * entries.
	 */
	public String getThisValue() {
		String ret = "";
		for (int i = 0; i < buttons.size(); i++) {
			Button bt = buttons.get(i);
			if (bt.getSelection()) {
				ret += "+" + bt.getText();
			}
		}
		return ret;
	}

	public void setValue(String value) {
		// Strings built by getValue start with '+', which yields an empty first token; they can
		// still be passed back here unchanged.
		String[] vs = value.split("\\+");
		for (int i = 0; i < buttons.size(); i++) {
			Button bt = buttons.get(i);
			boolean find = false;
			for (int j = 0; j < vs.length; j++) {
				if (bt.getText().equals(vs[j])) {
					find = true;
					break;
				}
			}
			// ボタンを選択状態にする
			bt.setSelection(find);
		}

		this.value = value;
	}

	public ParamCheckGroup(Composite parent, int style, String key,
			String label, String[] params, int grid) {
		super(parent, style);
		this.key = key;
		this.label = label;
		this.params = params;
		setLayout(new FillLayout());

		group = new Group(this, SWT.NONE);
		group.setText(label);

		group.setLayout(new GridLayout(grid, false));
		SelectionCheck ch = new SelectionCheck();
		for (int i = 0; i < params.length; i++) {
			Button check = new Button(group, SWT.CHECK);
			check.addSelectionListener(ch);
			check.setText(params[i]);
			buttons.add(check);
		}
	}

	/**
	 * Sorts keys in place and drops empties, so {"", "b", "a"} becomes "+a+b". Lists that differ
	 * only in order then compare equal.
	 */
	private String sortAndRemoveEmpty(String[] keys) {
		String ret = "";

		Arrays.sort(keys);
		for (int i = 0; i < keys.length; i++) {
			if (!keys[i].equals(""))
				ret += "+" + keys[i];
		}

		return ret;
	}

	public boolean isModified() {
		String[] values = value.split("\\+");
		String oldValue = sortAndRemoveEmpty(values);

		String[] newvalues = getValue().split("\\+");
		String newValue = sortAndRemoveEmpty(newvalues);
		return !oldValue.equals(newValue);
	}

}
