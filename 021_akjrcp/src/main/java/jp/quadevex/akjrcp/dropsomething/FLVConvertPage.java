/*
 * Preference page for FLV conversion, backed by the plugin's preference store. It shows grid-laid
 * field editors for video size, bitrate and frame rate, for audio rate, bitrate and channel, and
 * four on/off options. The key constants are public so that conversion code can read the same
 * settings from the store. Loading, validating and saving the values is left to
 * FieldEditorPreferencePage.
 */
package jp.quadevex.akjrcp.dropsomething;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.akj_betas.PreferenceUtils;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class FLVConvertPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage{

	//ビデオ
	public static final String FLVCONVERT_VIDEO_SIZE 	= "flvconvert.video_size";
	/**
	 * Each preference key is separate from the message key for its label; this one is labelled
	 * with the frame-rate message.
	 */
	public static final String FLVCONVERT_VIDEO_RATE 	= "flvconvert.video_rate";
	public static final String FLVCONVERT_VIDEO_BITRATE = "flvconvert.video_bitrate";
	//オーディオ
	public static final String FLVCONVERT_AUDIO_RATE 	= "flvconvert.audio_rate";
	public static final String FLVCONVERT_AUDIO_BITRATE = "flvconvert.audio_bitrate";
	public static final String FLVCONVERT_AUDIO_CHANNEL 	= "flvconvert.audio_channel";
	//その他
	public static final String FLVCONVERT_USE_AVISYNTH 	= "flvconvert.use_avisynth";
	public static final String FLVCONVERT_USE_FLVTOOL2	 	= "flvconvert.use_flvtool2";
	
	public static final String FLVCONVERT_FLOWPLAYER_HTML = "flvconvert.flowplayer_html";
	public static final String FLVCONVERT_FLOWPLAYER_SWF = "flvconvert.flowplayer_swf";

	public FLVConvertPage() {
		// GRID puts each editor's label and control in aligned columns.
		super(FieldEditorPreferencePage.GRID);
		// Set before the field editors exist so they load from and save to the plugin's store.
		this.setPreferenceStore(Akj_betasPlugin.getDefault().getPreferenceStore());
		this.setDescription(Messages.getString("flvconvert_setting"));
		initializeDefaults();
	}
	private void initializeDefaults() {

	}
	/* (非 Javadoc)
	 * @see org.eclipse.jface.preference.FieldEditorPreferencePage#createFieldEditors()
	 */
	protected void createFieldEditors() {
		
		// StringFieldEditor accepts any text, so the video size and frame rate are not checked on
		// this page.
		this.addField(new StringFieldEditor(FLVCONVERT_VIDEO_SIZE,Messages.getString("flvconvert.video_size"),getFieldEditorParent()));
		// IntegerFieldEditor marks the page invalid while its text is not a whole number, which
		// stops the values being applied.
		this.addField(new IntegerFieldEditor(FLVCONVERT_VIDEO_BITRATE,Messages.getString("flvconvert.video_bitrate"),getFieldEditorParent()));
		this.addField(new StringFieldEditor(FLVCONVERT_VIDEO_RATE,Messages.getString("flvconvert.frame_rate"),getFieldEditorParent()));
		// The audio rate and channel editors come from PreferenceUtils, whose choices are defined
		// there.
		this.addField(PreferenceUtils.createFLVAudioRateFieldEditor(FLVCONVERT_AUDIO_RATE,Messages.getString("flvconvert.audio_rate"), getFieldEditorParent()));
		this.addField(new IntegerFieldEditor(FLVCONVERT_AUDIO_BITRATE,Messages.getString("flvconvert.audio_bitrate"),getFieldEditorParent()));
		this.addField(PreferenceUtils.createAudioChannelFieldEditor(FLVCONVERT_AUDIO_CHANNEL,Messages.getString("flvconvert.audio_channel"), getFieldEditorParent()));

		// Each boolean key is shown as a checkbox and stored as true or false.
		this.addField(new BooleanFieldEditor(FLVCONVERT_FLOWPLAYER_HTML,Messages.getString("flvconvert.copy_html"),getFieldEditorParent()));
		this.addField(new BooleanFieldEditor(FLVCONVERT_FLOWPLAYER_SWF,Messages.getString("flvconvert.copy_swf"),getFieldEditorParent()));
		this.addField(new BooleanFieldEditor(FLVCONVERT_USE_AVISYNTH,Messages.getString("flvconvert.use_avisynth"),getFieldEditorParent()));
		this.addField(new BooleanFieldEditor(FLVCONVERT_USE_FLVTOOL2,Messages.getString("flvconvert.use_flvtool2"),getFieldEditorParent()));
		
		
	}
	/* (非 Javadoc)
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench) {
	}
}
