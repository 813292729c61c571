/*
 * Filters ffmpeg text. Lines that are not progress go to the inherited log; progress on the error
 * channel goes to ShowStatusBar through asyncExec; progress passed to printOutput is dropped.
 */
package jp.quadevex.akjrcp.util;

import jp.quadevex.akjrcp.ffmpeg.FFMpegUtils;

import org.eclipse.ui.PlatformUI;

public class FFMpegShowStatusProcessPrinter extends ShowStatusProcessPrinter {

	@Override
	public void printOutput(String output)
	{
		if(!FFMpegUtils.isProgressString(output)){
			log.append(output);
		}
	}
	
	@Override
	public void printError(String error)
	{
		if(!FFMpegUtils.isProgressString(error)){
			log.append(error);
		}
		else{
			PlatformUI.getWorkbench().getDisplay().asyncExec(new ShowStatusBar(error));
		}
	}
}
