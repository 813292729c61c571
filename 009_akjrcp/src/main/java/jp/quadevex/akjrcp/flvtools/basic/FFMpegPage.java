/*
 * Eclipse preference page for the ffmpeg executable path, video bitrate and fps, WAV export sample
 * rate and channels, audio bitrate, extra ffmpeg options and still-image duration. All values are
 * saved in the plugin's preference store under the key constants declared here. The radio groups
 * store the value half of each pair as text, so a rate is stored as a string such as "44100" and a
 * channel count as "2" or "1", and readers must parse it back. Defaults are not set by this page.
 */
package jp.quadevex.akjrcp.flvtools.basic;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.Messages;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * ffmpeg実行設定画面
 */
public class FFMpegPage extends FieldEditorPreferencePage implements
        IWorkbenchPreferencePage {

    /**
     * Rates offered by the export sample-rate group; each becomes its stored value by
     * concatenation with an empty string, so 44100 is stored as "44100".
     */
    public static final int RATE_8000 = 8000;
    public static final int RATE_11025 = 11025;
    public static final int RATE_12000 = 12000;
    public static final int RATE_16000 = 16000;
    public static final int RATE_22050 = 22050;
    public static final int RATE_24000 = 24000;
    public static final int RATE_32000 = 32000;
    public static final int RATE_44100 = 44100;
    public static final int RATE_48000 = 48000;

    /**
     * Keys whose values are the strings picked in the two radio groups below.
     */
    public static final String EXPORT_WAVE_SAMPLERATE = "export.wave.samplerate";
    public static final String EXPORT_WAVE_CHANNEL = "export.wave.channel";

    /** FFMPEG.exeのパス */
    public static final String FFMPEG_PATH = "ffmpeg_path";
    /** FFMPEG実行時のオプション。 */
    public static final String FFMPEG_OPTION = "ffmpeg_option";
    /** オーディオストリームのビットレート */
    public static final String AUDIO_BITRATE = "audio_bitrate";
    /** ビデオストリームのビットレート */
    public static final String VIDEO_BITRATE = "video_bitrate";
    /**
     * ビデオストリームのFpsを設定する。
     */
    public static final String VIDEO_FPS = "video_fps";
    /**
     * 画像生成時に何秒の静止画とするか指定
     */
    public static final String IMAGE_TIME = "image_time";

    /**
     * コンストラクタ
     */
    public FFMpegPage() {
        // The store is set before the field editors are created, so they read and write the
        // plugin's store.
        super(GRID);
        setPreferenceStore(Akj_betasPlugin.getDefault().getPreferenceStore());
        setDescription(Messages.getString("ffmpeg_description"));
        initializeDefaults();
    }

    /**
     * Empty, so no defaults are registered here.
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
        FileFieldEditor fileField = new FileFieldEditor(FFMPEG_PATH, Messages
                .getString("ffmpeg_path"), getFieldEditorParent());
        // Limits the file dialog's filter to the ffmpeg.exe name pattern; the path can still be
        // typed freely.
        fileField.setFileExtensions(new String[] { "ffmpeg.exe" });
        addField(fileField);
        // The integer editor rejects non-numeric text, while the fps, option and image time fields
        // below are plain strings with no numeric check.
        addField(new IntegerFieldEditor(VIDEO_BITRATE, Messages
                .getString("video_bitrate"), getFieldEditorParent()));
        addField(new StringFieldEditor(VIDEO_FPS, Messages
                .getString("video_fps"), getFieldEditorParent()));
        // Nine rates shown in four columns.
        addField(new RadioGroupFieldEditor(EXPORT_WAVE_SAMPLERATE, Messages
                .getString("sample_rate"), 4, new String[][] {
                { "8000 khz", "" + RATE_8000 },
                { "11025 khz", "" + RATE_11025 },
                { "12000 hz", "" + RATE_12000 },
                { "16000 hz", "" + RATE_16000 },
                { "22050 hz", "" + RATE_22050 },
                { "24000 hz", "" + RATE_24000 },
                { "32000 hz", "" + RATE_32000 },
                { "44100 hz", "" + RATE_44100 },
                { "48000 hz", "" + RATE_48000 }, }, getFieldEditorParent()));
        // Stereo stores "2" and monaural stores "1".
        addField(new RadioGroupFieldEditor(EXPORT_WAVE_CHANNEL, Messages
                .getString("channel"), 2, new String[][] {
                { Messages.getString("stereo"), "2" },
                { Messages.getString("monoral"), "1" } }, getFieldEditorParent()));
        addField(new IntegerFieldEditor(AUDIO_BITRATE, Messages
                .getString("audio_bitrate"), getFieldEditorParent()));
        addField(new StringFieldEditor(FFMPEG_OPTION, Messages
                .getString("ffmpeg_option"), getFieldEditorParent()));
        addField(new StringFieldEditor(IMAGE_TIME, Messages
                .getString("image_time_text"), getFieldEditorParent()));
    }

    /*
     * ワークベンチの初期設定時に呼び出される。
     */
    public void init(IWorkbench workbench) {
        getPreferenceStore();
    }

}
