/*
 * Builds a grid-layout preference page that edits the youtube-dl executable path, the Python path,
 * the script path, the download format and a best-quality flag. The constructor sets the workbench
 * preference store and the description. Later, createFieldEditors adds the editors, and each one
 * loads and saves its own key in that store. initializeDefaults and init do nothing.
 */
package jp.quadevex.akjrcp.youtubedl;

import jp.quadevex.akjrcp.akj_betas.Messages;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class YoutubeDLSettingPage extends FieldEditorPreferencePage
implements IWorkbenchPreferencePage{
	public static final String USER = "youtubedl.user";
	public static final String PASSWORD = "youtubedl.password";
	
	
	/**
	 * コンストラクタ
	 */
	public YoutubeDLSettingPage() {
		super(GRID);
		// Every field editor added below reads and writes its key in this store, so it must be set
		// before the page's contents are created.
		setPreferenceStore(PlatformUI.getPreferenceStore());
		setDescription(Messages.getString("youtubedl.description"));
		
		initializeDefaults();
	}
	
	private void initializeDefaults(){
	}
	
	@Override
	protected void createFieldEditors(){
		FileFieldEditor filefield ;
		
		// The variable is reused for each path field because addField keeps its own reference to
		// every editor.
		filefield = new FileFieldEditor("youtubedl.path_youtubedl.exe",Messages.getString("youtubedl.path_youtubedl.exe"),this.getFieldEditorParent());
		// The filter offers only files named youtube-dl*.
		filefield.setFileExtensions(new String[]{"youtube-dl*"});
		addField(filefield);
		
		// The Python interpreter path is stored under its own key and is filtered to python*
		// names.
		filefield = new FileFieldEditor("youtubedl.path_python",Messages.getString("youtubedl.path_python"),this.getFieldEditorParent());
		filefield.setFileExtensions(new String[]{"python*"});
		addField(filefield);
				
		// The script path uses the same youtube-dl* filter as the executable field but is saved
		// under a separate key.
		filefield = new FileFieldEditor("youtubedl.path_youtubedl.py",Messages.getString("youtubedl.path_youtubedl.py"),this.getFieldEditorParent());
		filefield.setFileExtensions(new String[]{"youtube-dl*"});
		addField(filefield);
		
		// Shows the fmts labels in a combo 60 wide, and parseFormat can turn any of these labels
		// into its format number.
		addField(new YoutubeDLFmtFieldEditor("youtubedl.download_format",Messages.getString("youtubedl.download_format"),60,getFieldEditorParent()));
		
		// The key is spelled best_quarity, so any reader of this flag must use exactly that
		// string.
		addField(new BooleanFieldEditor("youtubedl.best_quarity",Messages.getString("youtubedl.best_quarity"),getFieldEditorParent()));
		
	}


	/** （非 Javadoc）
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench) {
	}

}
