package jp.quadevex.akjrcp.flvtools.basic;

import java.io.File;
import java.util.ArrayList;

import jp.quadevex.akjrcp.ui.DirectoryList;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;

/**
 * The FLV files of one folder.
 */
public class FLVDirectoryList extends DirectoryList {

	public FLVDirectoryList(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * Reloads the folder and shows the new rows.
	 */
	public void updateDirectory() {
		// The reload must come before refresh, or the viewer shows the old rows.
		super.updateDirectory();
		refresh();
	}

	/**
	 * Selects the files that have no extension (FLV found by content).
	 */
	public void setlectAllUnknown() {
		ArrayList unknown = new ArrayList();
		for (int i = 0; i < fileList.size(); i++) {
			File file = (File) fileList.get(i);
			// Any dot counts, so a name like "a.b" is left out. File contents are not read here.
			if (file.getName().indexOf(".") == -1) {
				unknown.add(file);
			}
		}
		// An empty list clears the selection.
		setSelection(new StructuredSelection(unknown));
	}
}
