/*
 * A workbench preference page in grid layout that stores the AVI video and audio codec choices in
 * the plugin's preference store. Each option is a {label, value} pair, and the value saved is the
 * ffmpeg codec name the converter reads back.
 */
package jp.quadevex.akjrcp.flvtools.basic;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.Messages;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class AVISettingPage extends FieldEditorPreferencePage implements
		IWorkbenchPreferencePage {

	/**
	 * FFMpegExplorerExecuter reads these keys by their literal strings, so renaming them here
	 * breaks that lookup.
	 */
	public static final String AVI_VIDEO_CODEC ="avisetting.video";
	public static final String AVI_AUDIO_CODEC ="avisetting.audio";
	
	public AVISettingPage() {
		super(GRID);
		setPreferenceStore(Akj_betasPlugin.getDefault().getPreferenceStore());
		setDescription(Messages.getString("avisetting.description"));
		initializeDefaults();
	}

	private void initializeDefaults() {
	}
	
	@Override
	protected void createFieldEditors() {
		// The group titles reuse the wmvsetting messages. Two columns are used. "xvid" also makes
		// the converter add -vtag XVID.
		addField(new RadioGroupFieldEditor(AVI_VIDEO_CODEC,Messages.getString("wmvsetting.video"),2
				,new String[][] {
				{Messages.getString("avisetting.msjpg"),"mjpeg"}
					,{Messages.getString("avisetting.xvid"),"xvid"}
				,{Messages.getString("wmvsetting.msmpeg4v1"),"msmpeg4v1"}
				,{Messages.getString("wmvsetting.msmpeg4v2"),"msmpeg4v2"}
				,{Messages.getString("avisetting.h264"),"h264"}
				,{Messages.getString("avisetting.huffyuv"),"huffyuv"}
					,{Messages.getString("avisetting.copy"),"copy"}
		}
				,getFieldEditorParent()));
		addField(new RadioGroupFieldEditor(AVI_AUDIO_CODEC,Messages.getString("wmvsetting.audio"),2
				,new String[][] {
				{Messages.getString("wmvsetting.wmav1"),"wmav1"}
					,{Messages.getString("wmvsetting.wmav2"),"wmav2"}
					,{Messages.getString("avisetting.mp3"),"mp3"}
					,{Messages.getString("avisetting.wav"),"pcm_s16le"}
					,{Messages.getString("avisetting.copy"),"copy"}
		}
				,getFieldEditorParent()));
	}

	@Override
	public void init(IWorkbench workbench) {
	}

}
