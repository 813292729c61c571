/*
 * Preference page where the user picks the GREYCstoration executable with a file chooser; the
 * chosen path is saved under GREYCSTORATION_PATH in the plugin's preference store, and the tab in
 * this package reads that key both to allow conversion and to build the command.
 */
package jp.quadevex.akjrcp.greycstoration;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.Messages;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class GreycstorationPage extends FieldEditorPreferencePage implements
		IWorkbenchPreferencePage {
	/**
	 * GreycstorationTab reads this same key in isCanConvert and beforeConvert, so both depend on
	 * its value.
	 */
	public static final String GREYCSTORATION_PATH = "greycstoration_path";

	public GreycstorationPage() {
		super(FLAT);
		IPreferenceStore store = Akj_betasPlugin.getDefault()
				.getPreferenceStore();
		// The store is attached in the constructor, before the framework calls createFieldEditors,
		// so the file editor loads and saves against the plugin's store.
		setPreferenceStore(store);
		setDescription(Messages.getString("greycstoration_setting"));
		initializeDefaults();
	}

	private void initializeDefaults() {

	}

	protected void createFieldEditors() {
		FileFieldEditor fileField = new FileFieldEditor(GREYCSTORATION_PATH,
				Messages.getString("greycstoration.path"),
				getFieldEditorParent());
		// The chooser's filter list offers names starting with GREYCstoration first, with any file
		// as the fallback.
		fileField.setFileExtensions(new String[] { "GREYCstoration*", "*" });
		addField(fileField);
	}

	public void init(IWorkbench workbench) {

	}

}
