/*
 * Sets the message of the workbench status line by running the change on the display thread. The
 * one-argument form posts it asynchronously and returns at once. With sync=true the caller waits
 * until the message is set.
 */
package jp.quadevex.akjrcp.util;

import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;

public class StatusBarUtils {
	public static void showStatusBar(String messages){
		showStatusBar(messages,false);
	}
	
	public static void showStatusBar(String messages,boolean sync){

		if(sync){
			PlatformUI.getWorkbench().getDisplay().syncExec(new ShowStatusBar(messages));
		}else{
			PlatformUI.getWorkbench().getDisplay().asyncExec(new ShowStatusBar(messages));
		}
	}

	public static class ShowStatusBar implements Runnable {
		private String message;

		public ShowStatusBar(String message){
			this.message = message;
		}

		/**
		 * Uses the first entry of getWorkbenchWindows, not the active window, so it also works
		 * when no window is active; it throws if no window is open.
		 */
		public void run() {
			WorkbenchWindow workbenchWindow = (WorkbenchWindow) PlatformUI
					.getWorkbench().getWorkbenchWindows()[0];
			IActionBars actionBars = workbenchWindow.getActionBars();
			IStatusLineManager manager = actionBars.getStatusLineManager();
			manager.setMessage(message);
		}
	}
}
