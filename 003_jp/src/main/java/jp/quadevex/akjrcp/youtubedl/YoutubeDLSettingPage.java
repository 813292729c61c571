/*
 * Builds a grid-laid preference page for youtube-dl settings, stored in the workbench preference
 * store. The constructor binds the store and description first. The framework later calls
 * createFieldEditors, which registers three file pickers and a format combo. Each is keyed by its
 * preference name and labelled through Messages.
 */
package jp.quadevex.akjrcp.youtubedl;

import jp.quadevex.akjrcp.akj_betas.Messages;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class YoutubeDLSettingPage extends FieldEditorPreferencePage implements
		IWorkbenchPreferencePage {

	public final static String USER = "youtubedl.user";
	public final static String PASSWORD = "youtubedl.password";


	public YoutubeDLSettingPage() {
		super(FieldEditorPreferencePage.GRID);
		
		// The store is set here, before createFieldEditors runs, so every field editor loads and
		// saves its value in the shared workbench store.
		setPreferenceStore(PlatformUI.getPreferenceStore());
		setDescription(Messages.getString("youtubedl.description"));
		initializeDefaults();
	}

	private void initializeDefaults() {


	}

	@Override
	protected void createFieldEditors() {
		FileFieldEditor filefield;
		filefield = new FileFieldEditor("youtubedl.path_youtubedl.exe",
				Messages.getString("youtubedl.path_youtubedl.exe"),
				getFieldEditorParent());
		// The filter is a full file name rather than a wildcard, so the file dialog lists only
		// files with exactly that name.
		filefield.setFileExtensions(new String[] { "youtube-dl.exe" });
		addField(filefield);
		filefield = new FileFieldEditor("youtubedl.path_python",
				Messages.getString("youtubedl.path_python"),
				getFieldEditorParent());
		filefield.setFileExtensions(new String[] { "python.exe" });

		addField(filefield);

		filefield = new FileFieldEditor("youtubedl.path_youtubedl.py",
				Messages.getString("youtubedl.path_youtubedl.py"),
				getFieldEditorParent());
		filefield.setFileExtensions(new String[] { "youtube-dl.py" });

		addField(filefield);

		// The width of 60 is passed to CComboFieldEditor. The stored value is the combo label,
		// which YoutubeDLFmtFieldEditor.parseFormat can turn into a number.
		addField(new YoutubeDLFmtFieldEditor("youtubedl.download_format",
				Messages.getString("youtubedl.download_format"), 60,
				getFieldEditorParent()));
	}

	@Override
	public void init(IWorkbench workbench) {

	}


}
