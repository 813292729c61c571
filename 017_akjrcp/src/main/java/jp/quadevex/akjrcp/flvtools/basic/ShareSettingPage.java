/*
 * Preference page for the shared export settings used in conversion: video bitrate and frame rate,
 * wave sample rate and channel count, audio bitrate, extra ffmpeg options, and the time of the
 * frame taken for image export. Each editor saves to the plugin's shared preference store under
 * the public key constants. The converter reads these keys and turns them into ffmpeg arguments;
 * for example, VIDEO_BITRATE 300 becomes -b 300k.
 */
package jp.quadevex.akjrcp.flvtools.basic;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.Messages;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * 設定画面
 */
public class ShareSettingPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
	
	/**
	 * Sample rates in hertz offered by the sample-rate radio group. Each is saved as its decimal
	 * string, for example 44100 as "44100".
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
	 * サンプリングレート
	 */
	public static final String EXPORT_WAVE_SAMPLERATE = "export.wave.samplerate";

	/**
	 * チャンネル数
	 */
	public static final String EXPORT_WAVE_CHANNEL = "export.wave.channel";
	
	/**
	 * ffmpegオプション
	 */
	public static final String FFMPEG_OPTION = "ffmpeg_option";
	
	/**
	 * 単位kbps
	 */
	public static final String AUDIO_BITRATE = "audio_bitrate";
	
	/**
	 * 単位kbps
	 */
	public static final String VIDEO_BITRATE = "video_bitrate";

	/**
	 * frame per secound
	 */
	public static final String VIDEO_FPS = "video_fps";
	
	/**
	 * 画像出力時時間
	 */
	public static final String IMAGE_TIME = "image_time";
	
	public ShareSettingPage() {
		super(GRID);
		//IPreferenceStore。レイアウトはgrid
		this.setPreferenceStore(Akj_betasPlugin.getDefault().getPreferenceStore());
		this.setDescription(Messages.getString("explorer.share_description"));		
		initializeDefaults();
	}

	private void initializeDefaults() {
	}

	protected void createFieldEditors() {
		// Bitrates are whole numbers in kbps, and the converter appends k. The frame rate is a
		// free string, so a value such as 29.97 can be entered and is passed to -r as typed.
		this.addField(new IntegerFieldEditor(VIDEO_BITRATE,Messages.getString(VIDEO_BITRATE),getFieldEditorParent()));
		this.addField(new StringFieldEditor(VIDEO_FPS,Messages.getString(VIDEO_FPS),getFieldEditorParent()));
		// Nine choices in four columns lay out as three rows of four, four and one. The saved
		// value is the rate string, which the converter's store.getInt parses back to a number.
		RadioGroupFieldEditor sampleRate = new RadioGroupFieldEditor(
				EXPORT_WAVE_SAMPLERATE,
				Messages.getString("sample_rate"),
				4,
				 new String[][]{
					{"8000 khz",	Integer.toString(RATE_8000)},
					{"11025 khz",	Integer.toString(RATE_11025)},
					{"12000 hz",	Integer.toString(RATE_12000)},
					{"16000 hz",	Integer.toString(RATE_16000)},
					{"22050 hz",	Integer.toString(RATE_22050)},
					{"24000 hz",	Integer.toString(RATE_24000)},
					{"32000 hz",	Integer.toString(RATE_32000)},
					{"44100 hz",	Integer.toString(RATE_44100)},
					{"48000 hz",	Integer.toString(RATE_48000)},
				}, this.getFieldEditorParent());
		this.addField(sampleRate);
		// Stereo saves 2 and mono saves 1; these are the channel counts the converter passes to
		// ffmpeg as -ac.
		RadioGroupFieldEditor channel = new RadioGroupFieldEditor(
				EXPORT_WAVE_CHANNEL,
				Messages.getString("channel"),
				2,
				 new String[][]{
					{Messages.getString("stereo"),	"2"},
					{Messages.getString("monoral"),	"1"},
				}, 
				this.getFieldEditorParent());
		this.addField(channel);
		this.addField(new IntegerFieldEditor(AUDIO_BITRATE, Messages.getString(AUDIO_BITRATE), getFieldEditorParent()));
		
		// The extra options are a single line. The converter splits it on single spaces, so one
		// argument that itself contains a space cannot be given here.
		this.addField(new StringFieldEditor(FFMPEG_OPTION,Messages.getString(FFMPEG_OPTION),getFieldEditorParent()));	
		// The converter passes this value to -ss for image export, so it picks the moment of the
		// single frame taken.
		this.addField(new StringFieldEditor(IMAGE_TIME,Messages.getString("image_time_text"),getFieldEditorParent()));
	}
	
	public void init(IWorkbench workbench) {
	}

}
