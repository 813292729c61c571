/*
 * A preference page with one setting, the default subtitle encoding, edited through a
 * DefaultEncodingFieldEditor and stored in the plugin's preference store. The constructor binds
 * that store and registers UTF-8 as the default before any field editor loads its value.
 */
package jp.quadevex.akjrcp.subtitle;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.Messages;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class SubtitlePage extends FieldEditorPreferencePage implements
		IWorkbenchPreferencePage {
	/**
	 * Preference key of the default subtitle encoding.
	 */
	public static final String DEFAULT_ENCODING="subtitle.default_encoding";
	public static final String ENCODING_SHIFT_JIS="SHIFT_JIS";
	public static final String ENCODING_MS932="MS932";
	public static final String ENCODING_UTF_8="UTF-8";

	public SubtitlePage() {
		super(FieldEditorPreferencePage.GRID);
		// The store has to be set before initializeDefaults, because that method reaches it
		// through getPreferenceStore.
		this.setPreferenceStore(Akj_betasPlugin.getDefault().getPreferenceStore());
		this.initializeDefaults();
		
	}

	private void initializeDefaults() {
		getPreferenceStore().setDefault(DEFAULT_ENCODING, ENCODING_UTF_8);

	}

	@Override
	protected void createFieldEditors() {

		// The label comes from the message bundle under the same key as the preference, and 60 is
		// passed as the combo width.
		DefaultEncodingFieldEditor encodidng=new DefaultEncodingFieldEditor(DEFAULT_ENCODING,Messages.getString("subtitle.default_encoding"),60,getFieldEditorParent());
		this.addField(encodidng);


	}

	public void init(IWorkbench workbench) {
		this.getPreferenceStore();
	}
}
