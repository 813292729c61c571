/*
 * A preference page, tied to the plugin's preference store, that shows only a localized
 * description; it adds no field editors and sets no defaults.
 */
package jp.quadevex.akjrcp.tools;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.Messages;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * OtherToolsSettingPage.java
 * 
 * jp/quadevex/akjrcp/tools
 */
public class OtherToolsSettingPage extends FieldEditorPreferencePage implements
		IWorkbenchPreferencePage {
	public OtherToolsSettingPage() {
		super(GRID);
		setPreferenceStore(Akj_betasPlugin.getDefault().getPreferenceStore());
		setDescription(Messages.getString("othertools.description"));
		initializeDefaults();
	}

	private void initializeDefaults() {
	}

	@Override
	protected void createFieldEditors() {
	}

	public void init(IWorkbench workbench) {
	}
}
