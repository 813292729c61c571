/*
 * Keeps a keyed radio selection whose buttons are created on demand in whatever parents the caller
 * passes, each mapped to its own value. The first button created is selected and its value becomes
 * the baseline. setValue moves both the selection and the baseline, and any click on a button
 * notifies the registered listener.
 */
package jp.quadevex.akjrcp.ui.param;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class ParamRadioContainer implements ParamItem {
	
	private String key;
	private String value = "";
	List<Button> buttons = new ArrayList<Button>();
	/**
	 * Holds the value for each button: the itemValue given to createButton, or the label when
	 * itemValue is null.
	 */
	Map<Button, String> valueMap = new HashMap<Button, String>();
	
	public String getKey() {
		return key;
	}

	/**
	 * 注釈の設定
	 */
	public void setToolTipText(String string) {
		for (int i = 0;i < buttons.size();i++) {
			buttons.get(i).setToolTipText(string);
		}
	}

	/**
	 * Checks buttons in creation order and returns the mapped value of the first selected one;
	 * radios placed in different parents can be selected at the same time, and the earliest
	 * created wins.
	 */
	public String getValue() {
		String ret = "";
		for (int i = 0;i < buttons.size();i++) {
			Button bt = buttons.get(i);
			if (bt.getSelection()) {
				return valueMap.get(bt);
			}
		}
		return ret;
	}
	
	/**
	 * A value that matches no button clears every selection and is still stored, so getValue then
	 * returns an empty string.
	 */
	public void setValue(String value) {
		for (int i = 0;i < buttons.size();i++) {
			Button bt = buttons.get(i);
			String btKey = valueMap.get(bt);
			if (btKey.equals(value)) {
				bt.setSelection(true);
			} else {
				bt.setSelection(false);
			}
		}
		this.value = value;
	}

	private ParamItemActionListener paramActionListener;

	public void setParamItemActionListener(ParamItemActionListener listener) {
		this.paramActionListener = listener;
	}

	/**
	 * Shared by every created button; it only forwards to the listener, and does nothing while
	 * none is set.
	 */
	private SelectionAdapter selectionCheck = new SelectionAdapter() {
		public void widgetSelected(SelectionEvent e) {
			if (paramActionListener != null)
				paramActionListener.paramItemModified(ParamRadioContainer.this);
		}
	};

	public ParamRadioContainer(String key) {
		this.key = key;
	}
	
	/**
	 * style is OR-ed with SWT.RADIO. Example: createButton(p, 0, "High", "h") adds a radio
	 * labelled High whose value is h.
	 */
	public Button createButton(Composite parent, int style, String label, String itemValue) {
		Button radio = new Button(parent, SWT.RADIO | style);
		if (buttons.size() == 0) {
			radio.setSelection(true);
			if (itemValue != null) {
				this.value = itemValue;
			} else {
				this.value = label;
			}
		}
		radio.addSelectionListener(selectionCheck);
		radio.setText(label);
		buttons.add(radio);
		if (itemValue != null) {
			valueMap.put(radio, itemValue);
		} else {
			valueMap.put(radio, label);
		}
		return radio;
	}
	
	public Button createButton(Composite parent, int style, String label) {
		return createButton(parent, style, label, null);
	}

	public boolean isModified() {
		String newValue = getValue();
		return !value.equals(newValue);
	}

	

}
