/*
 * Preference page showing three PSP conversion options on the plugin's shared store: a
 * high-quality setting editor, a default video filter string and a thumbnail flag. The constructor
 * binds the store and description before createFieldEditors builds the editors, and each editor
 * then loads and saves its own key through that store.
 */
package jp.quadevex.akjrcp.psp;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.Messages;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * PSP向け設定ページ。
 */
public class PSPSettingPage extends FieldEditorPreferencePage implements
        IWorkbenchPreferencePage {

    public static final String EXPORT_MOVIE_SETTINGS = "pspconvert2.settings_data";
    public static final String EXPORT_MOVIE_SETTINGS_INDEX = "pspsetting2.settings_selection_index";
    public static final String HQ_SETTINGS = "pspsetting.hqsetting";
    public static final String DROP_FILTER_VIDEO = "pspsetting.drop_filter_video";
    public static final String MAKE_THUMBNAIL = "pspsetting.makethumbnail";

    public PSPSettingPage() {
        // FLAT lets each field editor lay out its controls on its own instead of sharing one grid.
        super(FLAT);
        setPreferenceStore(Akj_betasPlugin.getDefault().getPreferenceStore());
        setDescription(Messages.getString("pspsetting.description"));
        initializeDefaults();
    }

    /**
     * Left empty, so this page sets no defaults for its keys.
     */
    private void initializeDefaults() {
    }

    /**
     * Each addField ties one editor to one key constant, and the page loads and stores them
     * together.
     */
    protected void createFieldEditors() {
        // The PSP2 converter (dropsomething2.psp) whose settings EXPORT_MOVIE_SETTINGS held is not in
        // the program, so its parameters editor is left out.
        adjustGridLayout();

        //PSP用のコンバートオプションを追加;
        addField(new PSPHQFieldEditor(HQ_SETTINGS, Messages
				.getString("pspsetting.hq_settings"), 60, getFieldEditorParent()));
        //ビデオフィルター既定値設定
        addField(new StringFieldEditor(DROP_FILTER_VIDEO, Messages
						.getString("pspsetting.drop_filter_video"), getFieldEditorParent()));
        //サムネイル作成フラグ
        addField(new BooleanFieldEditor(MAKE_THUMBNAIL,Messages.getString("pspsetting.makethumbnail"),
						getFieldEditorParent()));
    }

    /**
     * No workbench setup is needed here, because the constructor has already bound the store.
     */
    public void init(IWorkbench workbench) {

    }
}
