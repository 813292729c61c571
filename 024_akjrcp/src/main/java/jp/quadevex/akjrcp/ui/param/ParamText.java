/*
 * Pairs a label with a single-line text field for one keyed string parameter, and remembers the
 * last value set so isModified can detect edits.
 */
package jp.quadevex.akjrcp.ui.param;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ParamText extends AbstractParamCompositeItem {
	
	private String key;
	private String label;
	private Text text;
	private Label labelItem;
	private String value = "";
	
	public Text getTextComposite() {
		return text;
	}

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
		labelItem.setToolTipText(string);
		text.setToolTipText(string);
	}

	public String getValue() {
		return text.getText();
	}

	public void setValue(String value) {
		text.setText(value);
		this.value = value;
	}

	public ParamText(Composite parent, int style, String key, String label) {
		this(parent, style, key, label, 30);
	}
	/**
	 * width picks the layout: a negative value fills both directions, 0 fills horizontally, and a
	 * positive value is a width hint in pixels; the short constructor passes 30.
	 */
	public ParamText(Composite parent, int style, String key, String label, int width) {
		super(parent, style);
		this.key = key;
		this.label = label;
		setLayout(new GridLayout(2, false));
		labelItem = new Label(this, SWT.NONE);
		labelItem.setText(label);
		text = new Text(this, SWT.NONE);
		text.addModifyListener(new ModifiCheck());
		GridData gdata;
		if (width < 0) {
			gdata = new GridData();
			gdata = new GridData(GridData.FILL_BOTH);
		} else if (width == 0) {
			gdata = new GridData(GridData.FILL_HORIZONTAL);
		} else {
			gdata = new GridData();
			gdata.widthHint = width;
		}
		text.setLayoutData(gdata);
	}

	@Override
	public boolean isModified() {
		String oldValue = text.getText();
		return !oldValue.equals(value);
	}

}
