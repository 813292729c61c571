/*
 * Shows the process printer's log in a modal dialog, opened from a workbench window action. run
 * builds a LogDialog on the active window's shell and passes it the current log text. The dialog
 * hands MessageDialog an empty message, so the log appears only in its own read-only, scrollable
 * text field. Buttons above the field clear both the shared log and the field, copy the field's
 * text to the clipboard, or reload the field from the process printer.
 */
package jp.quadevex.akjrcp.flvtools.basic.actions;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.Messages;
import com.galtazo.lib.swt.util.ClipboardUtil;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

public class ShowLogAction implements IWorkbenchWindowActionDelegate {

	private IWorkbenchWindow window;
	
	public void run(IAction action) {
		// The log is read only once, here, so later output shows only after the update button is
		// pressed. The single "OK" label sits at index 0, which the last argument makes the
		// default button.
		LogDialog dialog = new LogDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell()
				, Messages.getString("log.title") , null, Akj_betasPlugin.getDefault().getProcessPrinter().getLog(),
				MessageDialog.NONE, new String[] { "OK" }, 0);
		dialog.open();
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

	public void dispose() {
	}

	public void init(IWorkbenchWindow window) {
		
		this.window = window;
	}
	
public class LogDialog extends MessageDialog {

	private Text text;
	private String message;
	
	public LogDialog(Shell parentShell, String dialogTitle, Image dialogTitleImage,
			String dialogMessage, int dialogImageType, String[] dialogButtonLabels,
			int defaultIndex) {
		// The empty message keeps MessageDialog from drawing the log as its header label. The real
		// text is kept in message for createCustomArea.
		super(parentShell, dialogTitle, dialogTitleImage, "",
				dialogImageType, dialogButtonLabels, defaultIndex);
		message = dialogMessage;
	}

	protected Control createCustomArea(Composite parent) {
		
		// This data is given to the text panel, not to root, so the text area asks for 640 by 400
		// pixels and then grows with the dialog.
		GridData data = new GridData();
		data.heightHint = 400;
		data.grabExcessVerticalSpace = true;
		data.widthHint = 640;
		data.grabExcessHorizontalSpace = true;
		
		Composite root = new Composite(parent, SWT.NONE);
		root.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL));
		root.setLayout(new GridLayout(1,false));

		Composite controls = new Composite(root,SWT.NONE);
		controls.setLayout(new RowLayout());
		
		Button clearButton = new Button(controls, SWT.NONE);
		clearButton.setText(Messages.getString("log.clear"));
		clearButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				// Clearing the process printer as well as the field means that a later update, or
				// a newly opened dialog, also starts empty.
				Akj_betasPlugin.getDefault().getProcessPrinter().clear();
				text.setText("");
			}
		});
		Button reportButton = new Button(controls, SWT.NONE);
		reportButton.setText(Messages.getString("log.report"));
		reportButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			public void widgetSelected(SelectionEvent e) {
				// copies the log with the local user name masked out
				String log = text.getText();
				// String.replace swaps every literal occurrence of the name, even inside longer
				// words. For example, user "ann" turns "planning" into "pl*****ing".
				String username = System.getProperty("user.name");
				log = log.replace(username, "*****");
				ClipboardUtil.setClipboard(getShell().getDisplay() , log);
			}
		});
		Button updateButton = new Button(controls, SWT.NONE);
		updateButton.setText(Messages.getString("log.update"));
		updateButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			public void widgetSelected(SelectionEvent e) {
				// Replaces the whole field with the log as it stands now. Nothing typed in the
				// field can be lost, because the field is read-only.
				text.setText(Akj_betasPlugin.getDefault().getProcessPrinter().getLog());
			}
		});
		
		Composite panel = new Composite(root,SWT.NONE);
		panel.setLayout(new FillLayout());
		text = new Text(panel,SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL);
		panel.setLayoutData(data);
		text.setText(message);
		return panel;
	}

	
}
}
