/*
 * Turns ffmpeg error output into a guide for the user. toGuideText returns the given text followed
 * by localized explanation and hint lines for the first known error phrase it finds. For the
 * earlier, more serious phrases it also queues a failure notice for the workbench status bar.
 * Nothing is kept between calls.
 */
package jp.quadevex.akjrcp.ffmpeg;

import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.util.StatusBarUtils;

import org.eclipse.ui.PlatformUI;

public class FFMpegErrorGuide {
	/**
	 * The checks form an else-if chain, so only the first matching phrase adds text. Specific
	 * phrases must stay above their general forms: "unrecognized option '-me_method'" above
	 * "ffmpeg: unrecognized option" above plain "unrecognized option", and "Unsupported video
	 * codec" above "Unsupported codec". With no match, the input comes back unchanged. A null
	 * string is appended as "null", and the first indexOf then throws NullPointerException.
	 */
	public static String toGuideText(String string){
		StringBuffer log=new StringBuffer();
		log.append(string);

		if(string.indexOf("unrecognized option '-me_method'")!=-1){
			// Display.asyncExec only queues the status-bar update to run on the UI thread, so the
			// caller is not blocked and need not be on that thread.
			PlatformUI.getWorkbench().getDisplay().asyncExec(new StatusBarUtils.ShowStatusBar(Messages.getString("ffmpeg_info.faild")));
			log.append(Messages.getString("ffmpeg_error.unrecognized_me_method")+"\n");
			log.append(Messages.getString("ffmpeg_hint.tooold_ffmpeg")+"\n");
			log.append("\n");
			PlatformUI.getWorkbench().getDisplay().asyncExec(new StatusBarUtils.ShowStatusBar(Messages.getString("ffmpeg_info.faild")));
		}else if(string.indexOf("ffmpeg: unrecognized option")!=-1){
			PlatformUI.getWorkbench().getDisplay().asyncExec(new StatusBarUtils.ShowStatusBar(Messages.getString("ffmpeg_info.faild")));
			log.append(Messages.getString("ffmpeg_error.unrecognized_option")+"\n");
			log.append(Messages.getString("ffmpeg_hint.update_ffmpeg")+"\n");
			log.append("\n");
			PlatformUI.getWorkbench().getDisplay().asyncExec(new StatusBarUtils.ShowStatusBar(Messages.getString("ffmpeg_info.faild")));
		}else if(string.indexOf("Unsupported video codec")!=-1){
			log.append(Messages.getString("ffmpeg_error.unsupported")+"\n");
			log.append(Messages.getString("ffmpeg_hint.update_ffmpeg")+"\n");
			log.append(Messages.getString("ffmpeg_hint.install_avisynth")+"\n");
			log.append("\n");
			PlatformUI.getWorkbench().getDisplay().asyncExec(new StatusBarUtils.ShowStatusBar(Messages.getString("ffmpeg_info.faild")));
		}else if(string.indexOf("Unsupported codec")!=-1){
			log.append(Messages.getString("ffmpeg_error.unsupported_something")+"\n");
			log.append(Messages.getString("ffmpeg_hint.update_ffmpeg")+"\n");
			log.append("\n");
			PlatformUI.getWorkbench().getDisplay().asyncExec(new StatusBarUtils.ShowStatusBar(Messages.getString("ffmpeg_info.faild")));
		}else if(string.indexOf("Could not open")!=-1){
			log.append(Messages.getString("ffmpeg_error.could_not_open")+"\n");
			log.append(Messages.getString("ffmpeg_hint.could_not_open")+"\n");
			log.append("\n");
			PlatformUI.getWorkbench().getDisplay().asyncExec(new StatusBarUtils.ShowStatusBar(Messages.getString("ffmpeg_info.faild")));
		}else if(string.indexOf("av_interleaved_write_frame():")!=-1){
			log.append(Messages.getString("ffmpeg_error.unsupported_copy_audio")+"\n");
			log.append(Messages.getString("ffmpeg_hint.unsupported_copy_audio")+"\n");
			log.append("\n");
			PlatformUI.getWorkbench().getDisplay().asyncExec(new StatusBarUtils.ShowStatusBar(Messages.getString("ffmpeg_info.faild")));
		}else if(string.indexOf("no such file or directory")!=-1&& string.indexOf("?")!=-1){
			log.append(Messages.getString("ffmpeg_error.not_supported_file_name")+"\n");
			log.append(Messages.getString("ffmpeg_hint.not_supported_file_name")+"\n");
			PlatformUI.getWorkbench().getDisplay().asyncExec(new StatusBarUtils.ShowStatusBar(Messages.getString("ffmpeg_info.faild")));
			log.append("\n");
		}else if(string.indexOf("Cannot allocate temp picture, check pix fmt")!=-1&& string.indexOf("?")!=-1){
			log.append(Messages.getString("ffmpeg_error.maybe_lack_of_memory")+"\n");
			PlatformUI.getWorkbench().getDisplay().asyncExec(new StatusBarUtils.ShowStatusBar(Messages.getString("ffmpeg_info.faild")));
			log.append("\n");
		}else if(string.indexOf("PSP mode need one video and one audio stream")!=-1){
			log.append(Messages.getString("ffmpeg_error.psp_neeed_audio_track")+"\n");
			PlatformUI.getWorkbench().getDisplay().asyncExec(new StatusBarUtils.ShowStatusBar(Messages.getString("ffmpeg_info.faild")));
			log.append("\n");

		}else if(string.indexOf("faac: frame decoding failed: Invalid number of channels")!=-1){
			log.append(Messages.getString("ffmpeg_error.faac_frame_faild")+"\n");
			log.append("\n");

		}else if(string.indexOf("unrecognized option '-brdo'")!=-1){
			log.append(Messages.getString("ffmpeg_error.no_brdo")+"\n");
			log.append("\n");

		}else if(string.indexOf("unrecognized option")!=-1){
			log.append(Messages.getString("ffmpeg_error.unrecognized_option")+"\n");
			log.append("\n");

		}else if(string.indexOf("Invalid value")!=-1){
			log.append(Messages.getString("ffmpeg_error.invalid_value")+"\n");
			log.append("\n");

		}else if(string.indexOf("Incorrect frame size")!=-1){
			log.append(Messages.getString("ffmpeg_error.Incorrect_frame_size")+"\n");
			log.append("\n");

		}

		return log.toString();
	}
}
