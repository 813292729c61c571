/*
 * Preference page with three file pickers: the youtube-dl executable, a Python interpreter, and
 * the youtube-dl script. The values go to the workbench-wide store under the same keys that
 * YoutubeDLView reads. That view uses either the interpreter and script pair or the executable to
 * launch downloads.
 */
package jp.quadevex.akjrcp.youtubedl;

import jp.quadevex.akjrcp.akj_betas.Messages;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class YoutubeDLSettingPage  extends  FieldEditorPreferencePage implements IWorkbenchPreferencePage {

		public YoutubeDLSettingPage() {
			super(FieldEditorPreferencePage.GRID);
			setPreferenceStore(PlatformUI.getPreferenceStore());
			setDescription(Messages.getString("youtubedl.description"));
			initializeDefaults();
		}


		private void initializeDefaults() {
		}



		@Override
		protected void createFieldEditors() {
			FileFieldEditor filefield = new FileFieldEditor(
					"youtubedl.path_youtubedl.exe",
					Messages.getString("youtubedl.path_youtubedl.exe"),
					getFieldEditorParent());
			// The filter is a full file name rather than an extension pattern, so the file dialog
			// lists only files with exactly that name.
			filefield.setFileExtensions(new String[] { "youtube-dl.exe" });
			addField(filefield);

			filefield = new FileFieldEditor(
					"youtubedl.path_python",
					Messages.getString("youtubedl.path_python"),
					getFieldEditorParent());
			filefield.setFileExtensions(new String[] { "python.exe" });
			addField(filefield);

			filefield = new FileFieldEditor(
					"youtubedl.path_youtubedl.py",
					Messages.getString("youtubedl.path_youtubedl.py"),
					getFieldEditorParent());
			filefield.setFileExtensions(new String[] { "youtube-dl.py" });
			addField(filefield);

		}


		@Override
		public void init(IWorkbench workbench) {
		}
}
