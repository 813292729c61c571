/*
 * Defines a preference page over the plugin's own preference store for conversion settings: video
 * bitrate, size and frame rate, wave sample rate and channels, audio bitrate, extra ffmpeg
 * options, image time, and per-format delete-after-convert flags. The public key constants are the
 * preference names shared with the code that reads these settings. Radio groups store plain string
 * values under those keys. getVideoSize and getVideoFps combine a radio choice with its free-text
 * companion field into one value, or null when nothing is set.
 */
package jp.quadevex.akjrcp.flvtools.basic;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.Messages;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class ShareSettingPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage{	
	/**
	 * These rates match the digit strings stored by the sample-rate radio group, so a stored value
	 * parsed as an int compares equal to one of them.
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
	
	public static final String EXPORT_WAVE_SAMPLERATE = "export.wave.samplerate";
	public static final String EXPORT_WAVE_CHANNEL = "export.wave.channel";
	public static final String FFMPEG_OPTION = "ffmpeg_option";
	
	public static final String AUDIO_BITRATE = "audio_bitrate";
	public static final String VIDEO_BITRATE = "video_bitrate";
	public static final String VIDEO_FPS = "video_fps";
	public static final String IMAGE_TIME = "image_time";
	
	public static final String IS_DELETE_AVI = "explorer.delte_after_conver_avi";
	public static final String IS_DELETE_WMV = "explorer.delte_after_conver_wmv";
	public static final String IS_DELETE_MPG = "explorer.delte_after_conver_mpg";
	public static final String IS_DELETE_MP4 = "explorer.delte_after_conver_mp4";
	
	public static final String VIDEO_SIZE = "explorer.video_size";
	
	/**
	 * Both OTHER constants serve two roles: each is the key of a free-text field and also the
	 * value a radio group stores when "other" is picked, which the getters test for.
	 */
	public static final String VIDEO_FPS_OTHER = "explorer.video_fps.other";
	public static final String VIDEO_SIZE_OTHER = "explorer.video_size.other";
	
	public ShareSettingPage() {
		super(GRID);
		setPreferenceStore(Akj_betasPlugin.getDefault().getPreferenceStore());
		setDescription(Messages.getString("explorer.share_description"));
		initializeDefaults();
	}
	
	private void initializeDefaults() {
	}
	
	/**
	 * If the radio holds "29.97", that value is returned as is. If it holds the other marker, the
	 * text typed under that same key is used instead, so typing "25" yields "25". An empty result
	 * becomes null: the radio's empty choice, an unset key (the store returns "" for it) or a
	 * blank other text.
	 */
	public static String getVideoFps(IPreferenceStore store){
		String ret = null;
		ret = store.getString(VIDEO_FPS);
		if (ret.equals(VIDEO_FPS_OTHER)) {
			ret = store.getString(VIDEO_FPS_OTHER);
		}
		if (ret.equals("")) return null;
		return ret;
	}

	/**
	 * Works like getVideoFps. "640x480" is returned unchanged, the other marker with "720x480"
	 * typed returns "720x480", and an empty value returns null.
	 */
	public static String getVideoSize(IPreferenceStore store){
		String ret = null;
		ret = store.getString(VIDEO_SIZE);
		if(ret.equals(VIDEO_SIZE_OTHER)){
			ret = store.getString(VIDEO_SIZE_OTHER);
		}
		if(ret.equals("")) return null;
		return ret;
	}
	
	@Override
	protected void createFieldEditors() {

		addField(new IntegerFieldEditor(
				VIDEO_BITRATE, Messages.getString("video_bitrate"), 
				getFieldEditorParent()));
		
		// Five choices in three columns. The empty value is the one getVideoSize maps to null, and
		// the last value is the marker that redirects it to the text field below.
		addField(new RadioGroupFieldEditor(
				VIDEO_SIZE, Messages.getString("explorer.video_size"), 3,
		        new String[][] { { Messages.getString("explorer.size_640_480"), "640x480" },
		            { Messages.getString("explorer.size_512_384"), "512x384" },
		            { Messages.getString("explorer.size_320_240"), "320x240" },
		            { Messages.getString("explorer.size_same"), "" },
		            { Messages.getString("explorer.size_other"), VIDEO_SIZE_OTHER} }, getFieldEditorParent()));
		// getVideoSize reads this text only while the radio above holds the marker. Otherwise the
		// text stays stored but is ignored.
		addField(new StringFieldEditor(
				VIDEO_SIZE_OTHER, Messages.getString("explorer.size_other_value"),
				getFieldEditorParent()));
		
		// Same pattern as the size group: "" makes getVideoFps return null, and the marker makes
		// it read the text field that follows.
		addField(new RadioGroupFieldEditor(
				VIDEO_FPS, Messages.getString("video_fps"), 3,
		        new String[][] { { Messages.getString("explorer.fps_30"), "30" },
		            { Messages.getString("explorer.fps_2997"), "29.97" },
		            { Messages.getString("explorer.fps_15"), "15" },
		            { Messages.getString("explorer.fps_same"), "" },
		            { Messages.getString("explorer.fps_other"), VIDEO_FPS_OTHER} }, getFieldEditorParent()));
		addField(new StringFieldEditor(
				VIDEO_FPS_OTHER, Messages.getString("explorer.fps_value"),
				getFieldEditorParent()));
		
		// Nine rates in four columns. The labels are display text only; the stored value is the
		// bare number as a string.
		addField(new RadioGroupFieldEditor(
				EXPORT_WAVE_SAMPLERATE, Messages.getString("sample_rate"), 4, new String[][] {
						{ "8000 khz", "8000" }, { "11025 khz", "11025" }, { "12000 hz", "12000" },
						{ "16000 hz", "16000" }, { "22050 hz", "22050" },{ "24000 hz", "24000" },
						{ "32000 hz", "32000" }, { "44100 hz", "44100" },{ "48000 hz", "48000" },
		}, getFieldEditorParent()));
		// The channel count is stored as the string "2" or "1".
		addField(new RadioGroupFieldEditor(
				EXPORT_WAVE_CHANNEL, Messages.getString("channel"), 2, new String[][]{
						{Messages.getString("stereo"), "2"},
						{Messages.getString("monoral"), "1"},
		}, getFieldEditorParent()));
		addField(new IntegerFieldEditor(
				AUDIO_BITRATE, Messages.getString("audio_bitrate"), getFieldEditorParent()));
		
		addField(new StringFieldEditor(
				FFMPEG_OPTION, Messages.getString("ffmpeg_option"), getFieldEditorParent()));
		
		addField(new StringFieldEditor(
				IMAGE_TIME, Messages.getString("image_time_text"), getFieldEditorParent()));
		
		// デフォルトで変換後に削除するかどうかを選択
		new Label(getFieldEditorParent(), SWT.NONE).setText(Messages.getString("explorer.delte_after_conver"));
		// The label and this composite each take one cell of the page grid. The composite's own
		// four-column layout puts the four delete checkboxes side by side in that cell.
		Composite deleteFiles = new Composite(getFieldEditorParent(),SWT.NONE);
		deleteFiles.setLayout(new GridLayout(4, false));
		// A field editor sets up the layout of the composite it is created in, so each checkbox
		// gets its own child composite. This leaves the four-column layout of the row untouched.
		addField(new BooleanFieldEditor(
				IS_DELETE_AVI, Messages.getString("explorer.delte_after_conver_avi"),
				new Composite(deleteFiles, SWT.NONE)));
		addField(new BooleanFieldEditor(
				IS_DELETE_MPG, Messages.getString("explorer.delte_after_conver_mpg"),
				new Composite(deleteFiles, SWT.NONE)));
		addField(new BooleanFieldEditor(
				IS_DELETE_WMV, Messages.getString("explorer.delte_after_conver_wmv"),
				new Composite(deleteFiles, SWT.NONE)));
		addField(new BooleanFieldEditor(
				IS_DELETE_MP4, Messages.getString("explorer.delte_after_conver_mp4"),
				new Composite(deleteFiles, SWT.NONE)));
	}

	public void init(IWorkbench workbench) {
		
	}
}
