/*
 * Second wizard page: lets the user pick where the exported XML is written and whether to launch
 * the external program afterwards. createControl builds a read-only path field preset to a
 * default, a button that opens a save dialog through chooseSaveFile, and a checkbox ticked by
 * default. The wizard reads the results through getSavePath and isLaunch when it finishes, so both
 * must only be called after createControl has created the widgets.
 */
package jp.quadevex.akjrcp.akj_betas.wizards;

import jp.quadevex.akjrcp.akj_betas.Messages;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

public class ChooseOutputWizardPage extends WizardPage {

	private Text outputText;

	private Button launchDVDStyler;

	/**
	 * @param pageName
	 */
	protected ChooseOutputWizardPage(String pageName) {
		super(pageName);
		setTitle(Messages.getString("dvdstyler.export_output_title")); //$NON-NLS-1$
		setDescription(Messages.getString("dvdstyler.export_output_description")); //$NON-NLS-1$
	}

	/**
	 * @return Returns the launch.
	 */
	public boolean isLaunch() {
		// Reflects the checkbox created in createControl, which starts ticked, so this is true
		// unless the user unticked it.
		return launchDVDStyler.getSelection();
	}


	/*
	 * （非 Javadoc）
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent) {
		//外側のパネル
		Composite composite=new Composite(parent,SWT.NONE);
		composite.setLayout(new GridLayout(1,false));

		Group panel = new Group(composite, SWT.NONE);
		panel.setText("export xml"); //$NON-NLS-1$
		panel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Two columns: the path field and the button share the first row, and the checkbox starts
		// the second.
		panel.setLayout(new GridLayout(2,false));

		// Read-only, so the path changes only through chooseSaveFile.
		outputText = new Text(panel, SWT.READ_ONLY);
		outputText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The default joins the working directory with a backslash, e.g. a user.dir of C:\work
		// gives C:\work\dvsstyler.xml.
		outputText.setText(
				System.getProperty("user.dir") +
				"\\" +
				"dvsstyler.xml"
				);

		// button.
		Button bt = new Button(panel,SWT.NONE);
		bt.addSelectionListener(
				new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						chooseSaveFile();
					}
				}
		);
		bt.setText("explorer"); //$NON-NLS-1$

		//launch
		launchDVDStyler=new Button(panel,SWT.CHECK);
		launchDVDStyler.setText("launch");
		launchDVDStyler.setSelection(true);

		setControl(composite);
	}

	/**
	 * @return Returns the savePath.
	 */
	public String getSavePath() {
		return  outputText.getText();
	}

	public void chooseSaveFile() {
		FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
		dialog.setFilterExtensions(new String[] { "*.xml" }); //$NON-NLS-1$
		// Returns null when the dialog is cancelled, which leaves the previous path in place.
		String file = dialog.open();
		if ( file != null) {
			outputText.setText(file);
			setPageComplete(true);
		}
	}
}
