/*
 * Routes ffmpeg console lines. Progress lines on the error stream go to the workbench status bar,
 * progress lines on standard output are dropped, and every other line goes to print, which appends
 * it to the log field inherited from the superclass. print also recognizes a few ffmpeg failure
 * messages, appends localized explanations and hints after the line, and posts a failure notice to
 * the status bar.
 */
package jp.quadevex.akjrcp.util;

import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.ffmpeg.FFMpegUtils;

import org.eclipse.ui.PlatformUI;

/**
 * <p>
 * TITLE:FFMpegShowStatusProcessPrinter<br>
 * </p>
 * 
 * <p>
 * TITLE:ステータス表示付プロセスプリンタ。<br>
 * ffmpegの進捗出力はステータスバーに表示し、それ以外はログに残す。<br>
 * </p>
 */
public class FFMpegShowStatusProcessPrinter extends ShowStatusProcessPrinter {

	public void printOutput(String output) {

		
		if(FFMpegUtils.isProgressString(output)){
			return;
		}else{
			print(output);
		}

	}

	public void print(String string) {

		log.append(string);
		// The checks form an if-else chain on substrings, so at most one failure message is
		// handled per line.
		if (string.indexOf("ffmpeg: unrecognized option") != -1) {

			// asyncExec queues the status update on the display thread without blocking the
			// stream-reading thread that calls print.
			PlatformUI.getWorkbench().getDisplay().asyncExec(
					new ShowStatusBar(
							Messages.getString("ffmpeg_info.faild")));
			
			log
					.append(
							Messages.getString("ffmpeg_error.unrecognized_option")
					+ "\n");
			log.append(
							Messages.getString("ffmpeg_hint.update_ffmpeg")
					+ "\n");
			log.append("\n");
			PlatformUI.getWorkbench().getDisplay().asyncExec(
					new ShowStatusBar(
							Messages.getString("ffmpeg_info.faild")));

		} else if (string.indexOf("Unsupported video codec") != -1) {

			log.append(
							Messages.getString("ffmpeg_error.unsupported")
					+ "\n");
			log.append(
							Messages.getString("ffmpeg_hint.update_ffmpeg")
					+ "\n");
			log.append(
							Messages.getString("ffmpeg_hint.install_avisynth")
					+ "\n");
			log.append("\n");
			PlatformUI.getWorkbench().getDisplay().asyncExec(
					new ShowStatusBar(
							Messages.getString("ffmpeg_info.faild")));

		} else if (string.indexOf("Unsupported codec") != -1) {

			log.append(
					Messages.getString("ffmpeg_error.unsupported_something")
					+ "\n");
			log.append(
					Messages.getString("ffmpeg_hint.update_ffmpeg")
					+ "\n");
			log.append("\n");
			PlatformUI.getWorkbench().getDisplay().asyncExec(
					new ShowStatusBar(
							Messages.getString("ffmpeg_info.faild")));

		}

	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see jp.quadevex.akjrcp.util.ProcessPrinter#printError(java.lang.String)
	 */
	public void printError(String error) {

		
		if(FFMpegUtils.isProgressString(error)){
			PlatformUI.getWorkbench().getDisplay().asyncExec(new ShowStatusBar(error));
		}else{
			print(error);
		}
		
	}


}
