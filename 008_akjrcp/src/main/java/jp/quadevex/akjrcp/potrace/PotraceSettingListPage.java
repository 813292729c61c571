/*
 * Preference page that edits the stored list of potrace settings through a single
 * GenericParametersFieldEditor backed by the plugin's preference store.
 */
package jp.quadevex.akjrcp.potrace;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.ui.GenericParametersFieldEditor;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class PotraceSettingListPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public PotraceSettingListPage() {
		super(FieldEditorPreferencePage.GRID);
		setPreferenceStore(Akj_betasPlugin.getDefault().getPreferenceStore());
		initializeDefaults();
	}

	private void initializeDefaults() {
	}

	protected void createFieldEditors() {
		// Its key equals PotraceSettingPage.EXPORT_POTRACE_SETTINGS, so both refer to the same
		// stored value.
		GenericParametersFieldEditor editor = new GenericParametersFieldEditor("potracesetting.potrace_settings", 
				Messages.getString("potracegsetting.potrace_settings"),this.getFieldEditorParent());
		addField(editor);
	}

	public void init(IWorkbench workbench) {
	}

}
