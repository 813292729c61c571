/*
 * Keeps the inherited text log and also posts each error text, without blocking, to the status
 * line of the first workbench window.
 */
package jp.quadevex.akjrcp.util;

import org.eclipse.ui.PlatformUI;

public class ShowStatusProcessPrinter extends SimpleProcessPrinter implements
		ProcessPrinter {

	@Override
	public void printError(String error) {
		log.append(error);
		PlatformUI.getWorkbench().getDisplay().asyncExec(
				new StatusBarUtils.ShowStatusBar(error));
	}

	

}
