/*
 * Lists the files of a conversion in a dialog, highlights the one in progress, and lets the user
 * cancel the work. Before open, the caller sets the files, a starting index and optionally a
 * MonitorCancelable, and createDialogArea builds the SimpleFileList from them. While the dialog is
 * open, updateSelect moves the highlight from any thread by running the change on the display
 * thread. The in-area cancel button calls the cancelable if one is set and then closes the dialog.
 * The OK button only closes it.
 */
package jp.quadevex.akjrcp.flvtools.explorer;

import java.io.File;

import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.ui.SimpleFileList;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.PlatformUI;

public class ConvertingMonitorDialog extends Dialog {

	private SimpleFileList fileList;

	private File[] files = new File[0];

	/**
	 * Read only in createDialogArea, so selectFile must be called before open. After that, use
	 * updateSelect.
	 */
	private int index = -1;

	private IWorkbenchSite site;

	private MonitorCancelable cancelable;

	protected ConvertingMonitorDialog(IWorkbenchSite site) {
		super(site.getShell());
		this.site = site;
	}

	public boolean isOpened() {
		// The shell is null before open and disposed after close, and both cases count as not
		// opened.
		return ((this.getShell() != null) && !this.getShell().isDisposed());
	}

	@Override
	protected Point getInitialSize() {
		return new Point(300, 350);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.getString("explorer.convertdialog"));
	}

	public void closeWindow() {
		this.close();
	}

	/**
	 * The list is filled once, from this array, when the dialog area is created.
	 */
	public void setFileList(File[] files) {
		this.files = files;
	}

	public void updateSelect(int index) {
		// syncExec blocks the calling thread until the display thread has moved the selection.
		// UpdateSelect is used only as a Runnable and is never started as a thread.
		PlatformUI.getWorkbench().getDisplay().syncExec(new UpdateSelect(index));
	}

	public class UpdateSelect extends Thread {

		private int index;

		public UpdateSelect(int index) {
			this.index = index;
		}

		@Override
		public void run() {
			// Needs fileList, which is only assigned in createDialogArea or through the setter.
			fileList.selectFile(this.index);
		}
	}

	public void selectFile(int index) {
		this.index = index;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		composite.setLayout(new GridLayout());
		fileList = new SimpleFileList(composite);
		fileList.getTable()
				.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL));
		for (int i = 0; i < files.length; i++) {
			fileList.addFile(files[i]);
		}
		fileList.setInput(site);
		fileList.selectFile(index);

		Button cancel = new Button(composite, SWT.NONE);
		cancel.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				// Without a cancelable, the button still closes the dialog.
				if (cancelable != null) {
					ExplorerView.log.info("cancel called");
					cancelable.cancel();
				}
				closeWindow();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		cancel.setText(Messages.getString("explorer.cancel"));
		return composite;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Replaces the default OK and Cancel pair with OK alone, because cancelling is handled by
		// the button inside the dialog area.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}

	public SimpleFileList getFileList() {
		return fileList;
	}

	/**
	 * Replaces the list that updateSelect and getFileList use. This overload takes a widget, while
	 * the other takes the file array.
	 */
	public void setFileList(SimpleFileList fileList) {
		this.fileList = fileList;
	}

	public MonitorCancelable getCancelable() {
		return cancelable;
	}

	public void setCancelable(MonitorCancelable cancelable) {
		this.cancelable = cancelable;
	}
}
