package jp.quadevex.akjrcp.videotools.subtitlemaker;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Control;

/**
 * The file being edited, its encoding and whether it has unsaved changes; its controls are enabled
 * only while it is modified.
 */
public class FileModifiedControler {
	private List<Control> controls = new ArrayList<Control>();
	private String filePath;
	private String encoding;
	private boolean modified;

	public void addControl(Control control) {
		controls.add(control);
		// A new control takes the current state at once.
		control.setEnabled(modified);
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
		for (Control control : controls) {
			// Disposed controls stay in the list but are skipped, since SWT throws on setEnabled
			// for a disposed widget.
			if (!control.isDisposed()) {
				control.setEnabled(modified);
			}
		}
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
}
