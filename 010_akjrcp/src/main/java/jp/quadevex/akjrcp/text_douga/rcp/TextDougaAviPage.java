/*
 * Preference page for the AVI encoding settings: video codec and bitrate, audio codec, sample
 * rate, channel count and bitrate, plus a free-form ffmpeg option string. Its public key and rate
 * constants are shared with PreferenceInitializer, which sets the defaults, and the field editors
 * read and write those keys in the Akj_betasPlugin store when the page is shown and applied.
 */
package jp.quadevex.akjrcp.text_douga.rcp;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class TextDougaAviPage extends FieldEditorPreferencePage implements
	IWorkbenchPreferencePage {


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
	 * Stored as the decimal text of one RATE_ constant, for example "48000"; the sample rate radio
	 * group offers exactly the nine RATE_ values.
	 */
	public static final String AUDIO_RATE = "textdouga.audio_samplerate";

	public static final String AUDIO_CHANNEL = "textdouga.audio_channel";

	/**
	 * Unlike the other keys of this page, it gets no default in PreferenceInitializer.
	 */
	public static final String FFMPEG_OPTION = "textdouga.ffmpeg_option";

	public static final String AUDIO_BITRATE = "textdouga.audio_bitrate";

	public static final String VIDEO_BITRATE = "textdouga.video_bitrate";

	public static final String AVI_VIDEO_CODEC = "textdouga.avisetting.video";

	public static final String AVI_AUDIO_CODEC = "textdouga.avisetting.audio";

	public TextDougaAviPage() {
		super(GRID);
		// Uses the plug-in store rather than the workbench store, so values land where
		// PreferenceInitializer registered the defaults.
		setPreferenceStore(Akj_betasPlugin.getDefault().getPreferenceStore());
		setDescription(Messages.getString("textdouga.avi_description"));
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
		
		// Two columns of choices; each pair is a translated label and the codec name stored as the
		// value, and the default "copy" is the last choice.
		addField(new RadioGroupFieldEditor(AVI_VIDEO_CODEC, Messages.getString("wmvsetting.video"), 2, new String [][]{
				{Messages.getString("avisetting.msjpg"), "mjpeg"},
				{Messages.getString("avisetting.xvid"), "xvid"},
				{Messages.getString("wmvsetting.msmpeg4v1"), "msmpeg4v1"},
				{Messages.getString("wmvsetting.msmpeg4v2"), "msmpeg4v2"},
				{Messages.getString("avisetting.h264"), "h264"},
				{Messages.getString("avisetting.huffyuv"), "huffyuv"},
				{Messages.getString("avisetting.copy"), "copy"},
			}, getFieldEditorParent()));
		// The integer editor rejects non-numeric input before storing; the default here is 2500.
		addField(new IntegerFieldEditor(VIDEO_BITRATE, Messages.getString("textdouga.video_bitrate"), getFieldEditorParent()));
		addField(new RadioGroupFieldEditor(AVI_AUDIO_CODEC, Messages.getString("wmvsetting.audio"), 2, new String [][]{
				{Messages.getString("wmvsetting.wmav1"), "wmav1"},
				{Messages.getString("wmvsetting.wmav2"), "wmav2"},
				{Messages.getString("avisetting.mp3"), "mp3"},
				{Messages.getString("avisetting.wav"), "pcm_s16le"},
			}, getFieldEditorParent()));
		// Four columns lay the nine rates out as rows of four, four and one; each stored value is
		// the constant converted to decimal text.
		addField(new RadioGroupFieldEditor(AUDIO_RATE, Messages.getString("textdouga.sample_rate"), 4, new String [][]{
				{"8000 khz", "" + RATE_8000},
				{"11025 khz", "" + RATE_11025},
				{"12000 hz", "" + RATE_12000},
				{"16000 hz", "" + RATE_16000},
				{"22050 hz", "" + RATE_22050},
				{"24000 hz", "" + RATE_24000},
				{"32000 hz", "" + RATE_32000},
				{"44100 hz", "" + RATE_44100},
				{"48000 hz", "" + RATE_48000},
			}, getFieldEditorParent()));
		// Stores "2" for stereo and "1" for mono, matching the default of 2 set in
		// PreferenceInitializer.
		addField(new RadioGroupFieldEditor(AUDIO_CHANNEL, Messages.getString("textdouga.channel"), 2, new String [][]{
				{Messages.getString("stereo"), "2"},
				{Messages.getString("monoral"), "1"},
			}, getFieldEditorParent()));

		// Same integer check as the video bitrate; the default is 192.
		addField(new IntegerFieldEditor(AUDIO_BITRATE, Messages.getString("textdouga.audio_bitrate"), getFieldEditorParent()));
		addField(new StringFieldEditor(FFMPEG_OPTION, Messages.getString("textdouga.ffmpeg_option"), getFieldEditorParent()));
		
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench) {
	}
}
