package jp.quadevex.akjrcp.flvtools.basic.actions;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

public class ShowLogAction implements IWorkbenchWindowActionDelegate {
	private IWorkbenchWindow window;
	/**
	 * The constructor.
	 */
	public ShowLogAction() {
	}

	/**
	 * The action has been activated. The argument of the
	 * method represents the 'real' action sitting
	 * in the workbench UI.
	 * @see IWorkbenchWindowActionDelegate#run
	 */
	public void run(IAction action) {
		// Shows the collected process output in a scrollable dialog, since a plain message label
		// cannot scroll.
		LogDialog dialog = new LogDialog(
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
			"log",
			null,
			Akj_betasPlugin.getDefault().getProcessPrinter().getLog(),
			MessageDialog.NONE,
			new String[]{"OK"},
			0
		);
		
		dialog.open();
	}

	/**
	 * Selection in teh workbench has been changed. We 
	 * can change the state of the 'real' action here
	 * if we want, but this can only happen after 
	 * the delegate has been created.
	 * @see IWorkbenchWindowActionDelegate#selectionChanged
	 */
	public void selectionChanged(IAction action, ISelection selection) {
	}

	/**
	 * We can use this method to dispose of any system
	 * resources we previously allocated.
	 * @see IWorkbenchWindowActionDelegate#dispose
	 */
	public void dispose() {
	}

	/**
	 * We will cache window object.
	 * @see IWorkbenchWindowActionDelegate#init
	 */
	public void init(IWorkbenchWindow window) {
		this.window = window;
	}
	
	
	public class LogDialog extends MessageDialog {
		
		private Text text;
		private String message;
		
		public LogDialog(
			Shell parentShell,
			String dialogTitle,
			Image dialogTitleImage,
			String dialogMessage,
			int dialogImageType,
			String[] dialogButtonLabels,
			int defaultIndex
		) {
			// An empty message goes to the superclass; the real text is shown in the custom text
			// area instead.
			super(parentShell, dialogTitle, dialogTitleImage, "", dialogImageType, dialogButtonLabels, defaultIndex);
			message = dialogMessage;
		}
		
	    /**
	     * The size hints make the log area 640x400 by default while still letting it grow with the
	     * dialog.
	     */
	    protected Control createCustomArea(Composite parent) {
	    	final GridData data = new GridData();
	    	data.heightHint = 400;
	    	data.grabExcessVerticalSpace = true;
	    	data.widthHint = 640;
	    	data.grabExcessHorizontalSpace = true;
			Composite panel = new Composite(parent, SWT.NONE);
			panel.setLayout(new FillLayout());
			text = new Text(
				panel,
				SWT.MULTI|SWT.H_SCROLL|SWT.V_SCROLL
			);
			panel.setLayoutData(data);
			text.setText(message);
			return panel;
		}
	}
}
