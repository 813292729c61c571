/*
 * Eclipse preference page with two radio groups that choose the AVI video and audio codecs and
 * save them in the plugin's preference store under the two keys below. Each group stores the
 * second element of the chosen pair, so picking the entry paired with "xvid" stores the string
 * "xvid".
 */
package jp.quadevex.akjrcp.flvtools.basic;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.Messages;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * AVI設定項目
 */
public class AVISettingPage extends FieldEditorPreferencePage implements
        IWorkbenchPreferencePage {

    /** 映像コーデック名 */
    public static final String AVI_VIDEO_CODEC = "avisetting.video";
    /** 音声コーデック名 */
    public static final String AVI_AUDIO_CODEC = "avisetting.audio";

    /**
     * コンストラクタ
     */
    public AVISettingPage() {
        // The store is set here, before createFieldEditors runs, so the field editors load from
        // and save to the plugin's store.
        super(GRID);
        setPreferenceStore(Akj_betasPlugin.getDefault().getPreferenceStore());
        setDescription(Messages.getString("avisetting.description"));
        initializeDefaults();
    }

    /**
     * Empty, so this page sets no defaults of its own.
     */
    private void initializeDefaults() {
    }

    /*
     * (非 Javadoc)
     * 
     * @see org.eclipse.jface.preference.FieldEditorPreferencePage#createFieldEditors()
     */
    @Override
    protected void createFieldEditors() {
        // Laid out in two columns; the group labels reuse the wmvsetting message keys.
        addField(new RadioGroupFieldEditor(AVI_VIDEO_CODEC, Messages
                .getString("wmvsetting.video"), 2, new String[][] {
                { Messages.getString("avisetting.msjpg"), "mjpeg" },
                { Messages.getString("avisetting.xvid"), "xvid" },
                { Messages.getString("wmvsetting.msmpeg4v1"), "msmpeg4v1" },
                { Messages.getString("wmvsetting.msmpeg4v2"), "msmpeg4v2" },
                { Messages.getString("avisetting.h264"), "h264" } },
                getFieldEditorParent()));
        addField(new RadioGroupFieldEditor(AVI_AUDIO_CODEC, Messages
                .getString("wmvsetting.audio"), 2, new String[][] {
                {
                        Messages.getString("wmvsetting.wmav1"), "wmav1"},
                {
                        Messages.getString("wmvsetting.wmav2"), "wmav2"},
                { Messages.getString("avisetting.mp3"), "mp3" } },
                getFieldEditorParent()));

    }

    /*
     * ワークベンチの初期設定時に呼び出される。何もしない。
     */
    public void init(IWorkbench workbench) {
    }

}
