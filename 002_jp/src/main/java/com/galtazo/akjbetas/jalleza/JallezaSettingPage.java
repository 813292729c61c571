package com.galtazo.akjbetas.jalleza;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page for the jalleza section. It binds to the plugin's shared preference store but
 * defines no field editors of its own.
 */
public class JallezaSettingPage extends FieldEditorPreferencePage
		implements IWorkbenchPreferencePage {

	public JallezaSettingPage() {
		// GRID lays field editors out in a grid, one editor per row.
		super(FieldEditorPreferencePage.GRID);
		setPreferenceStore(Akj_betasPlugin.getDefault().getPreferenceStore());
		initializeDefaults();
	}
	private void initializeDefaults() {

	}
	@Override
	protected void createFieldEditors() {


	}

	@Override
	public void init(IWorkbench workbench) {
	}


}
