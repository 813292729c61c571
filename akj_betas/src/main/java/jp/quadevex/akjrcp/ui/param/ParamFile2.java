/*
 * Wraps a FileDirChoicer as a ParamItem. setValue records the value and shows it in the chooser,
 * getValue reads back the chooser's absolute path, and isModified compares the two. Adding or
 * removing a file in the chooser is reported to the registered ParamItemActionListener.
 */
package jp.quadevex.akjrcp.ui.param;

import jp.quadevex.akjrcp.commons.ui.AbstractFileDirChoicer.FileStatusChangeEvent;
import jp.quadevex.akjrcp.commons.ui.AbstractFileDirChoicer.FileStatusChangeListener;
import jp.quadevex.akjrcp.commons.ui.FileDirChoicer;
import jp.quadevex.akjrcp.commons.ui.widget.LayoutBuilder;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * A path setting shown with a FileDirChoicer (mode 0=open, 1=directory, 2=save).
 */
public class ParamFile2 extends AbstractParamItem {
	private String key;
	/**
	 * Holds the value from the last setValue, the baseline for isModified.
	 */
	private String value = "";
	private FileDirChoicer fileDirChoicer;

	public ParamFile2(Composite parent, int style, String key, String label, int mode, boolean clearButton) {
		super(parent, style);
		this.key = key;
		// One column without margins, so the chooser fills the item across.
		setLayout(LayoutBuilder.makeGridLayoutNoMargin(1, false));
		fileDirChoicer = new FileDirChoicer(this, style, mode, label, clearButton);
		fileDirChoicer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fileDirChoicer.addFileListChangeListener(new FileStatusChangeListener() {
			public void addList(FileStatusChangeEvent event) {
				if (paramActionListener != null)
					paramActionListener.paramItemModified(self);
			}

			public void removeList(FileStatusChangeEvent event) {
				if (paramActionListener != null)
					paramActionListener.paramItemModified(self);
			}
		});
	}

	public FileDirChoicer getFileDirChoicer() {
		return fileDirChoicer;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		// Reads the chooser each time rather than the stored value, so edits made in the chooser
		// show up here.
		return fileDirChoicer.getAbsoluteFilePath();
	}

	public void setValue(String value) {
		this.value = value;
		fileDirChoicer.setFilePath(value);
	}

	public boolean isModified() {
		return !getValue().equals(value);
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// The chooser is switched too, keeping its controls in step with the item.
		fileDirChoicer.setEnabled(enabled);
	}
}
