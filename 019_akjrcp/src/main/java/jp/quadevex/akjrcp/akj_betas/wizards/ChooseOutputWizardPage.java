/*
 * Wizard page that collects the export options for the DVDStyler XML: a loop-play checkbox, a
 * format version choice, the target file path and whether to launch DVDStyler afterwards.
 * createControl builds the widgets and stores them in fields, and the public getters read those
 * widgets directly. The getters therefore work only after createControl has run and while the
 * page's controls are alive. The browse button opens a save dialog that replaces the shown path
 * and marks the page complete.
 */
package jp.quadevex.akjrcp.akj_betas.wizards;

import jp.quadevex.akjrcp.akj_betas.Messages;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * DVDstyler用xmlエクスポートの出力先選択ページ
 * 
 *
 */
public class ChooseOutputWizardPage extends WizardPage {

	private Text outputText;
	private Button launchDVDStyler;
	private Button checkLoop;
	private CCombo formatVersion;

	protected ChooseOutputWizardPage(String pageName) {
		super(pageName);
		setTitle(Messages.getString("dvdstyler.export_output_title"));
		setDescription(Messages.getString("dvdstyler.export_output_description"));
	}
	
	public boolean isLoop() {
		return checkLoop.getSelection();
	}
	
	public boolean isLaunch() {
		return launchDVDStyler.getSelection();
	}
	
	/**
	 * Parses the label of the selected combo item, so the result is 1 or 2; with the default
	 * selection at index 1 it returns 2.
	 */
	public int getVersion() {
		return Integer.parseInt(formatVersion.getItem(formatVersion.getSelectionIndex()));
	}

	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);

		composite.setLayout(new GridLayout(1, false));

		Group panel1 = new Group(composite, SWT.NONE);
		panel1.setText(Messages.getString("dvdstyler.option"));
		panel1.setLayout(new GridLayout(1, false));
		
		checkLoop = new Button(panel1, SWT.CHECK);
		checkLoop.setText(Messages.getString("dvdstyler.loop_play"));

		Group panel = new Group(composite, SWT.NONE);
		panel.setText(Messages.getString("dvdstyler.export_export_xml"));
		panel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		panel.setLayout(new GridLayout(2, false));
		
		Label label = new Label(panel, SWT.NONE);
		label.setText(Messages.getString("dvdstyler.format_version"));

		formatVersion = new CCombo(panel, SWT.READ_ONLY);
		formatVersion.add("1");
		formatVersion.add("2");
		// Index 1 holds "2", so format version 2 is preselected; the read-only style keeps the
		// choice to the two listed items.
		formatVersion.select(1);

		outputText = new Text(panel, SWT.READ_ONLY);
		outputText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The default target is dvsstyler.xml in the working directory; the text is read-only, so
		// only the file dialog below can change it.
		outputText.setText(new java.io.File(System.getProperty("user.dir"), "dvsstyler.xml").getPath());
		
		Button bt = new Button(panel, SWT.NONE);
		bt.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				chooseSaveFile();
			}
		});
		bt.setText(Messages.getString("dvdstyler.explorer"));
		
		launchDVDStyler = new Button(panel, SWT.CHECK);
		launchDVDStyler.setText(Messages.getString("dvdstyler.launch"));
		// Launching DVDStyler after export is on by default.
		launchDVDStyler.setSelection(true);
		
		setControl(composite);
	}
	
	public String getSavePath() {
		return outputText.getText();
	}
	
	public void chooseSaveFile() {
		FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
		dialog.setFilterExtensions(new String[] { "*.xml" });
		String path = dialog.open();
		// A cancelled dialog returns null, and in that case the previous path is kept.
		if (path != null) {
			outputText.setText(path);
			setPageComplete(true);
		}
	}
}
