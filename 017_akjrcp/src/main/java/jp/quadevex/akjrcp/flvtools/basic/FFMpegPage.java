/*
 * Preference page where the user picks the ffmpeg and pure_ffmpeg executables and sets two on/off
 * options. Every value is kept in the plugin's shared preference store. The public key constants
 * are the names other code reads these values by; for example, the converter reads FFMPEG_PATH to
 * launch ffmpeg. The field editors load from the store when the page is shown and write back to it
 * when the page is applied.
 */
package jp.quadevex.akjrcp.flvtools.basic;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.Messages;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class FFMpegPage extends FieldEditorPreferencePage implements
		IWorkbenchPreferencePage {

	/**
	 * ffmpegへのパス
	 */
	public static final String FFMPEG_PATH = "ffmpeg_path";

	/**
	 * pure_ffmpegへのパス
	 */
	public static final String PURE_FFMPEG_PATH = "pure_ffmpeg_path";

	/**
	 * pure_ffmpegを利用する
	 */
	public static final String USE_PURE_FFMPEG = "use_pure_ffmpeg";

	/**
	 * スレッドを利用する
	 */
	public static final String USE_THREAD = "ffmpeg.use_thread";

	public FFMpegPage() {
		super(GRID);
		// The store must be set before createFieldEditors runs, because the editors load their
		// values from it.
		setPreferenceStore(Akj_betasPlugin.getDefault().getPreferenceStore());
		setDescription(Messages.getString("ffmpeg_description"));

		initializeDefaults();
	}

	private void initializeDefaults() {
	}

	protected void createFieldEditors() {
		FileFieldEditor ffmpegExecuteFile = new FileFieldEditor(
				FFMPEG_PATH,
				Messages.getString("ffmpeg_path"),
				getFieldEditorParent());
		// The browse dialog's filter pattern is the full name ffmpeg.exe, so only a file with
		// exactly that name is listed under it.
		ffmpegExecuteFile.setFileExtensions(new String[]{"ffmpeg.exe"});
		this.addField(ffmpegExecuteFile);


		FileFieldEditor pureExecuteFile = new FileFieldEditor(
				PURE_FFMPEG_PATH,
				Messages.getString("pure_ffmpeg_path"),
				getFieldEditorParent());
		// Same pattern as above, so only a file named exactly pure_ffmpeg.exe is listed.
		pureExecuteFile.setFileExtensions(new String[]{"pure_ffmpeg.exe"});
		this.addField(pureExecuteFile);

		BooleanFieldEditor e = new BooleanFieldEditor(
				USE_PURE_FFMPEG,
				Messages.getString("use_pure_ffmpeg"),
				getFieldEditorParent());
		this.addField(e);

		// Stored under ffmpeg.use_thread, which has a dotted prefix unlike the other keys on this
		// page. The label is looked up with the same string.
		this.addField(new BooleanFieldEditor(USE_THREAD,Messages.getString("ffmpeg.use_thread"),getFieldEditorParent()));
	}


	/* (non Javadoc)
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench) {
		getPreferenceStore();

	}

}
