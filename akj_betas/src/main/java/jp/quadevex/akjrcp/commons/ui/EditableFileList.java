/*
 * Adds to ui.EditableFileList the helpers that the commons code calls: adding by path string,
 * clearing, counting, a name-only label, and a filter built from a semicolon-separated pattern
 * list.
 */
package jp.quadevex.akjrcp.commons.ui;

import java.io.File;
import java.io.FilenameFilter;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Composite;

/**
 * ui.EditableFileList with the members the commons callers use.
 */
public class EditableFileList extends jp.quadevex.akjrcp.ui.EditableFileList {

	public EditableFileList(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * Layout data goes to the underlying table, the control that the parent's layout lays out.
	 */
	public void setLayoutData(Object layoutData) {
		getTable().setLayoutData(layoutData);
	}

	public void addFilePath(String path) {
		addFile(new File(path));
	}

	public void clear() {
		fileList.clear();
		firePropertyChanged(ACTION_REMOVE);
		refresh(true);
	}

	public int countFiles() {
		return fileList.size();
	}

	/** shows only the file names instead of the full paths */
	public void setShowNameOnly(boolean nameOnly) {
		if (nameOnly) {
			setLabelProvider(new LabelProvider() {
				public String getText(Object element) {
					return ((File) element).getName();
				}
			});
		} else {
			setLabelProvider(new LabelProvider() {
				public String getText(Object element) {
					return ((File) element).getAbsolutePath();
				}
			});
		}
	}

	/** accepts only files matching the patterns, e.g. "*.gif;*.png" */
	public void setFilterExtension(String extensions) {
		// The patterns are lowercased once here, and each name is lowercased when it is checked.
		final String[] patterns = extensions.toLowerCase().split(";");
		setFilenameFilter(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				for (int i = 0; i < patterns.length; i++) {
					String p = patterns[i].trim();
					// Matching is by suffix and ignores case: "*.gif; *.PNG" accepts a.Png. A
					// pattern of "*" or "*.*" accepts every name.
					if (p.equals("*.*") || p.equals("*") || (p.startsWith("*") && name.toLowerCase().endsWith(p.substring(1)))) {
						return true;
					}
				}
				return false;
			}
		});
	}
}
