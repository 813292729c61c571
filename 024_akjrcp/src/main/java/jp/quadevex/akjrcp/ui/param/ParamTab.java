/*
 * Treats a tab folder as a parameter whose value is the text of the selected tab. Tabs are added
 * with createGridLayoutTab, which returns a composite with a grid layout for the caller to fill,
 * and the first tab's name becomes the baseline. Switching tabs notifies the registered listener,
 * and setValue selects a tab by its text.
 */
package jp.quadevex.akjrcp.ui.param;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class ParamTab implements ParamItem {
	
	/**
	 * Both maps are keyed by tab name, so a repeated name replaces the earlier entries while the
	 * folder keeps both tabs.
	 */
	private Map<String, TabItem> tabItems = new HashMap<String, TabItem>();
	private Map<String, Composite> composites = new HashMap<String, Composite>();
	private TabFolder tabFolder;
	private String key;
	/**
	 * This is null until the first tab is created or setValue is called.
	 */
	private String value;
	private ParamItemActionListener paramActionListener;

	public ParamTab(Composite parent, int style, String key) {
		tabFolder = new TabFolder(parent, style);
		this.key = key;
		tabFolder.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (paramActionListener != null)
					paramActionListener.paramItemModified(ParamTab.this);
			}
		});
	}
	
	public Composite createGridLayoutTab(String name, int style) {
		TabItem item = new TabItem(tabFolder, style);
		item.setText(name);
		Composite composite = new Composite(tabFolder, SWT.NONE);
		composite.setLayout(new GridLayout());
		item.setControl(composite);
		if (tabItems.size() == 0) {
			this.value = name;
		}
		tabItems.put(name, item);
		composites.put(name, composite);
		return composite;
	}

	@Override
	public String getValue() {
		// getSelectionIndex returns -1 when nothing is selected, which gives an empty string.
		int index = tabFolder.getSelectionIndex();
		if (index >= 0) {
			TabItem item = tabFolder.getItem(index);
			if (item != null) return item.getText();
		}
		return "";
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public boolean isModified() {
		return !getValue().equals(value);
	}

	@Override
	public void setParamItemActionListener(
			ParamItemActionListener paramActionListener) {
		this.paramActionListener = paramActionListener;
	}

	@Override
	public void setValue(String string) {
		value = string;
		for (int i = 0;i < tabFolder.getItemCount();i++) {
			TabItem item = tabFolder.getItem(i);
			if (item.getText().equals(string)) {
				tabFolder.setSelection(i);
				break;
			}
		}
	}

}
