/*
 * Preference page with a single checkbox for "avisynth.use_avisource". It is laid out in GRID
 * style and bound to the workbench-wide store from PlatformUI rather than the plugin's own store,
 * so readers of this key must use that same store.
 */
package jp.quadevex.akjrcp.avisynth;

import jp.quadevex.akjrcp.akj_betas.Messages;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class AvisynthPage
extends FieldEditorPreferencePage
implements IWorkbenchPreferencePage
{

	public AvisynthPage() {
		super(FieldEditorPreferencePage.GRID);
		setPreferenceStore(PlatformUI.getPreferenceStore());
		setDescription(Messages.getString("avisynth_description"));
		initializeDefaults();
	}


	private void initializeDefaults() {
	}



	@Override
	protected void createFieldEditors() {
		BooleanFieldEditor booldate = new BooleanFieldEditor("avisynth.use_avisource",Messages.getString("avisynth.use_avisource"),getFieldEditorParent());
		// addField hands the editor to FieldEditorPreferencePage, which loads and stores the value
		// when the page opens and when it is applied.
		addField(booldate);
	}


	@Override
	public void init(IWorkbench workbench) {
	}

}
