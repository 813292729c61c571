/*
 * Labelled check box that stores a flag as a string. Checked reads as "1" and unchecked as "".
 * setValue sets the box and records the baseline that isModified compares against, and each click
 * notifies the listener through SelectionCheck.
 */
package jp.quadevex.akjrcp.ui.param;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class ParamBoolean extends AbstractParamItem  {
	private String key;
	private String label;
	private Button check;
	private Label labelItem;
	private String value = "";

	public String getKey() {
		return key;
	}

	public String getLabel() {
		return label;
	}
	public void setToolTipText(String text) {
		labelItem.setToolTipText(text);
		check.setToolTipText(text);
	}

	public String getValue(){
		// The result always comes from the widget, never from the stored field, so it is "1" or
		// "".
		if(check.getSelection())
			return "1";
		else
			return "";
	}
	public boolean getBoolean(){
		return getValue().equals("1");
	}
	/**
	 * Any non-empty string checks the box, so "0" also turns it on. The raw string is kept as the
	 * baseline.
	 */
	public void setValue(String value){
		if(!value.equals(""))
			check.setSelection(true);
		else
			check.setSelection(false);
		this.value = value;
	}

	public void setBoolean(boolean b){
		setValue(b ? "1" : "");
	}
	public Button getButton(){
		return check;
	}
	public ParamBoolean(Composite parent, int style, String key,String label,boolean defaultValue) {
		this(parent, style, key, label);
		setBoolean(defaultValue);
	}

	public ParamBoolean(Composite parent, int style, String key,String label) {
		super(parent, style);
		this.key=key;
		this.label=label;
		setLayout(new GridLayout(2,false));
		labelItem = new Label(this, SWT.NONE);
		labelItem.setText(label);

		check= new Button(this,SWT.CHECK);
		check.addSelectionListener(new SelectionCheck());
		GridData gdata = new GridData();
		gdata.grabExcessHorizontalSpace=false;
	}
	/**
	 * Compares widget text with the baseline: after setValue("true"), an unchanged box reads "1",
	 * not "true", so it reports modified.
	 */
	public boolean isModified(){
		String oldValue = getValue();
		return !oldValue.equals(value);
	}

}
