/*
 * Builds a three-column grid with one row per file: the current name, a destination-folder combo
 * made by the explorer view, and an editable name combo that starts with the name minus its
 * extension. Each row is stored in the view's shared action list, which the view's MoveAction
 * reads when OK is pressed.
 */
package jp.quadevex.akjrcp.flvtools.explorer;

import java.io.File;

import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.util.FileNameUtils;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchSite;

/**
 * One row per file: a sub-folder to move it to and a new name (the names used in the sub-folders
 * are offered). OK runs the explorer's MoveAction.
 */
public class RenameDialog extends Dialog {
	private File[] files = new File[0];
	private ExplorerView view;

	public RenameDialog(IWorkbenchSite site) {
		super(site.getShell());
		// The site must belong to an ExplorerView; any other part throws ClassCastException.
		view = (ExplorerView) ((IWorkbenchPartSite) site).getPart();
	}

	public void setFiles(File[] files) {
		this.files = files;
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.getString("explorer.rename_file"));
	}

	protected Control createDialogArea(Composite parent) {
		Composite root = (Composite) super.createDialogArea(parent);
		root.setLayout(new GridLayout(3, false));
		// Cleared first so that rows left from an earlier dialog are not moved again.
		view.actionValueList.clear();
		for (int i = 0; i < files.length; i++) {
			new Label(root, SWT.NONE).setText(files[i].getName());
			CCombo dir = view.makeComboBox(root);
			CCombo name = new CCombo(root, SWT.BORDER);
			name.setText(FileNameUtils.getRemovedExtensionName(files[i].getName()));
			for (int j = 0; j < view.assistantNames.length; j++) {
				name.add(view.assistantNames[j]);
			}
			name.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			view.actionValueList.add(view.new ActionValues(files[i], dir, name));
		}
		return root;
	}

	protected void okPressed() {
		// Runs while the dialog is still open; super.okPressed then closes it.
		view.new MoveAction().run();
		super.okPressed();
	}
}
