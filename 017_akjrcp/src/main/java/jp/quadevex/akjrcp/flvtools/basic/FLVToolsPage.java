/*
 * General preference page for the file explorer and playback. It covers the folders opened at
 * startup, where converted files go, the external player and flvtool2 executables, and how a
 * missing .flv extension is handled. Every editor reads and writes the plugin's shared preference
 * store under the public key constants, and other code reads the same values through them. The
 * three FLV_EXTENSION_ADD_* strings are the values the radio group saves under FLV_EXTENSION_ADD.
 */
package jp.quadevex.akjrcp.flvtools.basic;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.Messages;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.preference.PathEditor;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * 設定画面
 *
 */
public class FLVToolsPage
	extends FieldEditorPreferencePage
	implements IWorkbenchPreferencePage{

	/**
	 * プレイヤーへの経路
	 */
	public static final String PLAYER_PATH = "basic.player_path";
	/**
	 * flvtool2へのパス
	 */
	public static final String FLVTOOL2_PATH = "flvtool2_path";
	/**
	 * 再生時にflowplayerを優先的に利用する
	 */
	public static final String PRIMARY_FLOWPLAYER = "primary_flowplayer";
	/**
	 * flv拡張子の追加
	 * 追加モードの種類を決める
	 * @see #FLV_EXTENSION_ADD_AUTO
	 * @see #FLV_EXTENSION_ADD_DIALOG
	 * @see #FLV_EXTENSION_ADD_NEVER
	 */
	public static final String FLV_EXTENSION_ADD = "explorer.addextension";
	/**
	 * 自動的にflvの拡張子を付加します
	 */
	public static final String FLV_EXTENSION_ADD_AUTO = "add_auto";
	/**
	 * flvの拡張子を付加するときにはダイアログで確認します
	 */
	public static final String FLV_EXTENSION_ADD_DIALOG = "add_dialog";
	/**
	 * flvの拡張子を付加しない
	 */
	public static final String FLV_EXTENSION_ADD_NEVER = "add_never";
	/**
	 * 起動時にフォルダとして開くディレクトリ
	 */
	public static final String EXPLORER_PATHS = "explorer.paths";
	/**
	 * 出力ディレクトリ
	 * 同じバスに出力する
	 */
	public static final String EXPORT_SAME_DIRECTORY = "explorer.export_same_directory";
	/**
	 * 出力ディレクトリ
	 * 個別指定する
	 */
	public static final String EXPORT_DIRECTORY = "explorer.export_directory";


	public FLVToolsPage() {
		super(GRID);
		// The store is set in the constructor so that it exists before createFieldEditors builds
		// editors bound to it.
		setPreferenceStore(Akj_betasPlugin.getDefault().getPreferenceStore());
		setDescription(Messages.getString("general_setting"));

		initializeDefaults();
	}

	private void initializeDefaults() {
	}

	protected void createFieldEditors() {
		System.out.println(getPreferenceStore().getString(EXPLORER_PATHS));
		// PathEditor saves its whole list of folders as one string under EXPLORER_PATHS. Its label
		// and chooser text come from the key with _label and _choose appended.
		this.addField(new PathEditor(EXPLORER_PATHS,
				Messages.getString(EXPLORER_PATHS + "_label"),
				Messages.getString(EXPLORER_PATHS + "_choose"),
				getFieldEditorParent()));

		//出力先の傾向
		this.addField(new BooleanFieldEditor(EXPORT_SAME_DIRECTORY,
				Messages.getString(EXPORT_SAME_DIRECTORY),getFieldEditorParent()));
		// The two output settings are stored independently. This page does not disable the
		// directory editor when EXPORT_SAME_DIRECTORY is checked, so both values can be set at
		// once.
		this.addField(new DirectoryFieldEditor(EXPORT_DIRECTORY,
				Messages.getString(EXPORT_DIRECTORY),getFieldEditorParent()));


		// When checked, flowplayer is preferred for playback; the value is saved as a boolean
		// under PRIMARY_FLOWPLAYER.
		this.addField(new BooleanFieldEditor(
				PRIMARY_FLOWPLAYER,
				Messages.getString("primary_flowplayer"),
				getFieldEditorParent()));
		FileFieldEditor exeEditor = new FileFieldEditor(
				PLAYER_PATH,
				Messages.getString("player_path"),
				getFieldEditorParent());
		// Any file: players on Linux have no ".exe".
		exeEditor.setFileExtensions(new String[]{"*"});
		this.addField(exeEditor);
		FileFieldEditor flvtool2Path = new FileFieldEditor(
				FLVTOOL2_PATH,
				Messages.getString("fvltool2_path"),
				getFieldEditorParent());
		// The dialog filter flvtool2* lists any file whose name starts with flvtool2, for example
		// flvtool2.exe or plain flvtool2.
		flvtool2Path.setFileExtensions(new String[]{"flvtool2*"});
		this.addField(flvtool2Path);
		// Four columns with three choices puts every option on one row. The saved value is the
		// second string of each pair, for example add_dialog, not the localized label shown to the
		// user.
		RadioGroupFieldEditor flvExtensionAdd = new RadioGroupFieldEditor(
				FLV_EXTENSION_ADD,
				Messages.getString("flv_extension_add"),
				4,
				new String[][]{
						{Messages.getString("flv_extension_add_auto"), FLV_EXTENSION_ADD_AUTO},
						{Messages.getString("flv_extension_add_dialog"), FLV_EXTENSION_ADD_DIALOG},
						{Messages.getString("flv_extension_add_never"), FLV_EXTENSION_ADD_NEVER}
				},
				getFieldEditorParent());
		this.addField(flvExtensionAdd);

	}

	public void init(IWorkbench workbench) {
	}

}
