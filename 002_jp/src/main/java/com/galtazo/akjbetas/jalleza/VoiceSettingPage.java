/*
 * Preference page that edits voice settings as one generic-parameters entry in the plugin's shared
 * preference store, under the key EXPORT_VOICE_SETTINGS. The constructor binds the store first,
 * and the framework then calls createFieldEditors, which builds the page's only editor. New
 * entries in that editor come from VoiceSettingList.
 */
package com.galtazo.akjbetas.jalleza;

import com.galtazo.vocaloidtools.wavtovsq.VoiceSettingList;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.ui.GenericParameters;
import jp.quadevex.akjrcp.ui.GenericParametersEditorDialog;
import jp.quadevex.akjrcp.ui.GenericParametersFieldEditor;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class VoiceSettingPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage{
    public static final String PREFERENCE_KEY="jalleza_voice";
    /**
     * Both keys are built from PREFERENCE_KEY. Changing it renames both stored entries, and values
     * saved under the old names are no longer read.
     */
    public static final String EXPORT_VOICE_SETTINGS=PREFERENCE_KEY+".settings_data";
    public static final String EXPORT_VOICE_SETTINGS_INDEX=PREFERENCE_KEY+".settings_selection_index";
	public VoiceSettingPage() {
		super(FieldEditorPreferencePage.GRID);
		setPreferenceStore(Akj_betasPlugin.getDefault().getPreferenceStore());
		initializeDefaults();
	}


	private void initializeDefaults() {

    }

	@Override
	protected void createFieldEditors() {
	  GenericParametersFieldEditor parametersEditor=  new GenericParametersFieldEditor(EXPORT_VOICE_SETTINGS, Messages.getString("jalleza.voice_settings"), getFieldEditorParent()){

	      @Override
	      protected GenericParameters createNewGenericParameters(
	              GenericParametersEditorDialog dialog) {
	          // Each entry added in the editor dialog starts from a fresh VoiceSettingList
	          // parameter set. The dialog argument is not used.
	          return VoiceSettingList.newGenericParameters();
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
