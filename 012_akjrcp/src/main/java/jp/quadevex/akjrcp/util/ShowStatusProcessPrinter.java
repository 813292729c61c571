/*
 * Reports process error text by appending it to the inherited log, echoing it to standard output
 * and showing it in the status line of the first workbench window.
 */
package jp.quadevex.akjrcp.util;

import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;

public class ShowStatusProcessPrinter extends SimpleProcessPrinter implements ProcessPrinter {
	public void printError(String error) {
		log.append(error);
		System.out.println(error);
		// asyncExec queues the update on the UI thread without blocking the caller.
		PlatformUI.getWorkbench().getDisplay().asyncExec(
				new ShowStatusBar(error));
	}
	public static class ShowStatusBar implements Runnable{
		private String message;
		public ShowStatusBar(String message) {
			super();
			this.message = message;
		}

		public void run() {
			WorkbenchWindow workbenchWindow = (WorkbenchWindow)PlatformUI.getWorkbench().getWorkbenchWindows()[0];
			IActionBars actionBars = workbenchWindow.getActionBars();
			IStatusLineManager manager = actionBars.getStatusLineManager();
			manager.setMessage(message);

		}

	}

}
