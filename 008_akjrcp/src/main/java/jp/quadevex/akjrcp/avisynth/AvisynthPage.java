/*
 * Preference page for two Avisynth-related settings held in the workbench's shared preference
 * store: a checkbox under the key avisynth.use_avisource and a free-text fps value under
 * avisynth.wmv_fps. The constructor binds the store first, and the page framework later calls
 * createFieldEditors to build the editors, which load and save through that store.
 */
package jp.quadevex.akjrcp.avisynth;

import jp.quadevex.akjrcp.akj_betas.Messages;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

/**
 * 環境設定：Avisynthスクリプト
 */
public class AvisynthPage extends FieldEditorPreferencePage implements
		IWorkbenchPreferencePage {

	/**
	 * コンストラクタ
	 */
	public AvisynthPage() {
		super(FieldEditorPreferencePage.GRID);
		// Set in the constructor so the store is in place before createFieldEditors runs; both
		// editors read and write their keys in this store.
		setPreferenceStore(PlatformUI.getPreferenceStore());
		setDescription(Messages.getString("avisynth_description"));
		initializeDefaults();
	}

	/**
	 * 初期化。
	 * 
	 */
	private void initializeDefaults() {
	}

	/**
	 * {@inheritDoc}
	 * @see org.eclipse.jface.preference.FieldEditorPreferencePage#createFieldEditors()
	 */
	protected void createFieldEditors() {
		// use_avisource
		BooleanFieldEditor use_avisource_field = new BooleanFieldEditor(
				"avisynth.use_avisource", Messages
						.getString("avisynth.use_avisource"),
				getFieldEditorParent());
		// addField registers the editor so the page loads its value and saves it on OK; without it
		// the checkbox would show but never persist.
		addField(use_avisource_field);

		// WMV作成時のfps
		StringFieldEditor wmv_fps_field = new StringFieldEditor(
				"avisynth.wmv_fps", Messages
						.getString("avisynth.wmv_fps"),
				getFieldEditorParent());
		addField(wmv_fps_field);

	}

	/**
	 * {@inheritDoc}
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench) {
	}
}
