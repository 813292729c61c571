/*
 * Dialog asking for the name and comment of a parameter set, with a checkbox to overwrite the
 * selected set. setName and setComment before open prefill the fields, because createDialogArea
 * reads them. okPressed copies the widget values back, and the getters are read after open
 * returns.
 */
package jp.quadevex.akjrcp.ui;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for the name and comment of a parameter set to save, and whether to overwrite the selected
 * set instead of adding a new one.
 */
public class GenericParametersSaveDialog extends Dialog {
	/**
	 * These start empty, so an unset name opens as a blank field.
	 */
	private String name = "";
	private String comment = "";
	private boolean saveOverwrite;
	private Text nameText;
	private Text commentText;
	private Button overwrite;

	public GenericParametersSaveDialog(Shell parentShell) {
		super(parentShell);
	}

	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		composite.setLayout(new GridLayout(2, false));
		new Label(composite, SWT.NONE).setText(Messages.getString("genericparameters.name"));
		nameText = new Text(composite, SWT.BORDER);
		nameText.setText(name);
		nameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		new Label(composite, SWT.NONE).setText(Messages.getString("genericparameters.comment"));
		commentText = new Text(composite, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
		commentText.setText(comment);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = 300;
		gd.heightHint = 48;
		commentText.setLayoutData(gd);
		overwrite = new Button(composite, SWT.CHECK);
		overwrite.setText(Messages.getString("genericparameters.overwrite"));
		// Only okPressed sets saveOverwrite, so a new dialog starts with the box unchecked.
		overwrite.setSelection(saveOverwrite);
		return composite;
	}

	/**
	 * The widgets are disposed when the dialog closes, so their values are saved first. After a
	 * cancel the fields keep the values they had before the dialog opened.
	 */
	protected void okPressed() {
		name = nameText.getText();
		comment = commentText.getText();
		saveOverwrite = overwrite.getSelection();
		super.okPressed();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public boolean isSaveOverwrite() {
		return saveOverwrite;
	}
}
