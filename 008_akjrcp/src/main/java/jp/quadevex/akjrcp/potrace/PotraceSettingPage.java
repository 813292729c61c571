/*
 * Preference page where the user picks the potrace and mkbitmap executables. The chosen paths are
 * saved in the plugin's preference store under POTRACE_PAHT and MKBITMAP_PAHT, where
 * PotraceUtils.getPotracePath and MkBitmapUtils.getMkbitmapPath read them.
 */
package jp.quadevex.akjrcp.potrace;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.Messages;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class PotraceSettingPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	/**
	 * Preference keys for the stored potrace settings list and its index entry.
	 */
	public static final String EXPORT_POTRACE_SETTINGS = "potracesetting.potrace_settings";
	public static final String EXPORT_POTRACE_SETTINGS_INDEX = "potracesetting.potrace_settings_index";
	
	public static final String POTRACE_PAHT = "potracesetting.potrace_path";
	public static final String MKBITMAP_PAHT = "potracesetting.mkbitmpap_path";

	public PotraceSettingPage() {
		super(FieldEditorPreferencePage.GRID);
		setPreferenceStore(Akj_betasPlugin.getDefault().getPreferenceStore());
		setDescription(Messages.getString("potracesetting.description"));
		initializeDefaults();
	}

	private void initializeDefaults() {
	}

	protected void createFieldEditors() {
		FileFieldEditor fileField = new FileFieldEditor(POTRACE_PAHT, Messages.getString("potracesetting.potrace_path"),this.getFieldEditorParent());
		// The dialog filter matches file names that start with potrace, so names with a suffix
		// after it still show up.
		fileField.setFileExtensions(new String[]{"potrace*"});
		addField(fileField);
		

		FileFieldEditor fileField2 = new FileFieldEditor(MKBITMAP_PAHT, Messages.getString("potracesetting.mkbitmap_path"),this.getFieldEditorParent());
		// The same prefix filter is applied for mkbitmap.
		fileField2.setFileExtensions(new String[]{"mkbitmap*"});
		addField(fileField2);

	}

	public void init(IWorkbench workbench) {
	}

}
