/*
 * Preference page for the general text video settings, frame rate and frame size, edited as free
 * text in the Akj_betasPlugin store; PreferenceInitializer supplies the defaults "30" and
 * "320x240" through the key constants declared here.
 */
package jp.quadevex.akjrcp.text_douga.rcp;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class TextDougaPage extends FieldEditorPreferencePage implements
	IWorkbenchPreferencePage {

	public static final String VIDEO_FPS = "textdouga.video_fps";

	/**
	 * Held as text in width-x-height form, such as the default "320x240"; the string editor
	 * accepts any text, so this page does not check the format.
	 */
	public static final String VIDEO_SIZE = "textdouga.video_size";

	public TextDougaPage() {
		super(GRID);
		setPreferenceStore(Akj_betasPlugin.getDefault().getPreferenceStore());
		setDescription(Messages.getString("textdouga.page_description"));
		initializeDefaults();

	}

	private void initializeDefaults() {
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.preference.FieldEditorPreferencePage#createFieldEditors()
	 */
	protected void createFieldEditors() {

		addField(new StringFieldEditor(VIDEO_SIZE, Messages.getString("textdouga.video_size"), getFieldEditorParent()));
		addField(new StringFieldEditor(VIDEO_FPS, Messages.getString("textdouga.video_fps"), getFieldEditorParent()));
		
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench) {
	}
}
