/*
 * Preference page that edits WAV-to-VSQ conversion settings as one generic-parameters entry in the
 * plugin's shared preference store, under the key EXPORT_WAVTOVSQ_SETTINGS. The constructor binds
 * the store first, and the framework then calls createFieldEditors, which builds the page's only
 * editor. New entries in that editor come from WavToVSQSettingList.
 */
package com.galtazo.akjbetas.jalleza;

import com.galtazo.vocaloidtools.wavtovsq.WavToVSQSettingList;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.ui.GenericParameters;
import jp.quadevex.akjrcp.ui.GenericParametersEditorDialog;
import jp.quadevex.akjrcp.ui.GenericParametersFieldEditor;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class WavToVsqSettingPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage{
    public static final String PREFERENCE_KEY="wavToVsq";
    public static final String EXPORT_WAVTOVSQ_SETTINGS=PREFERENCE_KEY+".settings_data";
    /**
     * Both keys are built from PREFERENCE_KEY. Changing it renames both stored entries, and values
     * saved under the old names are no longer read.
     */
    public static final String EXPORT_WAVTOVSQ_SETTINGS_INDEX=PREFERENCE_KEY+".settings_selection_index";
	public WavToVsqSettingPage() {
		super(FieldEditorPreferencePage.GRID);
		setPreferenceStore(Akj_betasPlugin.getDefault().getPreferenceStore());
		initializeDefaults();
	}


	private void initializeDefaults() {

    }

	@Override
	protected void createFieldEditors() {
	  GenericParametersFieldEditor parametersEditor=  new GenericParametersFieldEditor(EXPORT_WAVTOVSQ_SETTINGS, Messages.getString("jalleza.wavtovsq_settings"), getFieldEditorParent()){

	      @Override
	      protected GenericParameters createNewGenericParameters(
	              GenericParametersEditorDialog dialog) {
	          // Each entry added in the editor dialog starts from a fresh WavToVSQSettingList
	          // parameter set. The dialog argument is not used.
	          return WavToVSQSettingList.newGenericParameters();
	      }

	    };
	    parametersEditor.setDialogWidth(720);
	    parametersEditor.setDialogHeight(640);
	    addField(parametersEditor);
	    // Runs after addField so that the page grid's column count fits the editor just added.
	    adjustGridLayout();
	}


	@Override
	public void init(IWorkbench workbench) {

	}


}
