/*
 * Preference page that edits paths to external tools in the plugin's preference store. Its fields
 * are a file field for pitch2, filtered by name, two more tool file paths and one image directory.
 * The values are saved under the given keys when the page is applied. WavToMidiViewer reads the
 * PATH_PITCH2 key when it starts a conversion.
 */
package jp.quadevex.akjrcp.tools;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.Messages;

import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * 他の設定
 */
public class OtherToolsSettingPage extends FieldEditorPreferencePage
		implements IWorkbenchPreferencePage {

	/** pitch2.exe */
	public static final String PATH_PITCH2 = "othertools.path_pitch2";
	
	
	/**
	 * コンストラクタ
	 */
	public OtherToolsSettingPage() {
		// GRID lays each field editor's label and controls out in columns.
		super(FieldEditorPreferencePage.GRID);
		// The store must be set before the field editors load and save, or they would have nowhere
		// to read from.
		setPreferenceStore(Akj_betasPlugin.getDefault().getPreferenceStore());
		setDescription(Messages.getString("othertools.description"));

		initializeDefaults();
	}

	/**
	 * 初期化
	 */
	private void initializeDefaults() {
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	protected void createFieldEditors() {
		// WavToMidiViewer reads this same key. An empty value there stops the conversion with a
		// status message.
		FileFieldEditor filefield =new FileFieldEditor(PATH_PITCH2,
				Messages.getString("othertools.path_pitch2"),
				getFieldEditorParent());
		// Restricts the browse dialog to files named pitch2 (pitch2.exe on Windows).
		filefield.setFileExtensions(new String[]{"pitch2*"});
		addField(filefield);
		// the Snack tools the wave/subtitle view (WaveFormViewer) runs
		addField(new FileFieldEditor("audiotools.path_formant",
				Messages.getString("othertools.path_formant"), getFieldEditorParent()));
		addField(new FileFieldEditor("audiotools.path_spectram",
				Messages.getString("othertools.path_spectram"), getFieldEditorParent()));
		// Chooses a directory rather than a file.
		addField(new DirectoryFieldEditor("audiotools.path_spectram_images",
				Messages.getString("othertools.path_spectram_images"), getFieldEditorParent()));
	}

	public void init(IWorkbench workbench) {
		
	}

}
