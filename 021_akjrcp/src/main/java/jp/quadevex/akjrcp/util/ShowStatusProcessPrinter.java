/*
 * Keeps process text as SimpleProcessPrinter does, and also prints each error line to the console
 * and shows it on the workbench status line.
 */
package jp.quadevex.akjrcp.util;

import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;

public class ShowStatusProcessPrinter extends SimpleProcessPrinter implements ProcessPrinter{
	public void printError(String str){
		log.append(str);
		System.out.println(str);
		// printError runs on a monitor thread, so the status line update is queued on the UI
		// display thread and this call does not wait for it.
		PlatformUI.getWorkbench().getDisplay().asyncExec(new ShowStatusBar(str));
	}

	public class ShowStatusBar implements Runnable{
		public ShowStatusBar(String message){
			this.message = message;
		}

		private String message;

		public void run(){
			// Only the first workbench window's status line is updated.
			WorkbenchWindow window = (WorkbenchWindow) PlatformUI.getWorkbench().getWorkbenchWindows()[0];
			IActionBars actionBar = window.getActionBars();
			IStatusLineManager statusLineManager = actionBar.getStatusLineManager();
			statusLineManager.setMessage(message);
		}
	}

}
