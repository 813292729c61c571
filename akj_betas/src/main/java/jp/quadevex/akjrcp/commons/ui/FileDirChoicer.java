/*
 * A row holding a label, a path text field, a browse button and optionally a clear button, built
 * on AbstractFileDirChoicer's path and listeners. The path changes when the user commits the text
 * with Enter or by leaving the field, picks a path in a dialog, presses clear, or drops files on
 * the text. Each route ends in setFilePath or removePath, which update the text through showPath
 * and notify the listeners.
 */
package jp.quadevex.akjrcp.commons.ui;

import java.io.File;

import jp.quadevex.akjrcp.ui.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * Label + path text + browse button (+ clear button); files and folders can be dropped on the text.
 * mode 0=open file, 1=directory, 2=save file.
 */
public class FileDirChoicer extends AbstractFileDirChoicer {
	protected Label label;
	protected Text text;
	protected Button browseButton;
	protected Button clearButton;

	public FileDirChoicer(Composite parent, int style, int mode, String labelText) {
		this(parent, style, mode, labelText, false);
	}

	public FileDirChoicer(Composite parent, int style, int mode, String labelText, boolean clear) {
		super(parent, style, mode);
		// The column count follows the buttons, 3 without the clear button and 4 with it, so that
		// every widget stays on one row.
		GridLayout layout = new GridLayout(clear ? 4 : 3, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);
		label = new Label(this, SWT.NONE);
		label.setText(labelText);
		text = new Text(this, SWT.BORDER);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Listener commit = new Listener() {
			public void handleEvent(Event event) {
				// Unchanged text is ignored, so leaving the field does not notify the listeners
				// again; committing empty text clears the path.
				if (!text.getText().equals(filePath)) {
					setFilePath(text.getText());
				}
			}
		};
		text.addListener(SWT.DefaultSelection, commit);
		text.addListener(SWT.FocusOut, commit);
		browseButton = new Button(this, SWT.PUSH);
		browseButton.setText(Messages.getString("filedirchoicer.browse"));
		browseButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				String path = openDialog();
				if (path != null) {
					setFilePath(path);
				}
			}
		});
		if (clear) {
			clearButton = new Button(this, SWT.PUSH);
			clearButton.setText(Messages.getString("filedirchoicer.clear"));
			clearButton.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					removePath();
				}
			});
		}
		// Only the file transfer is registered, so event.data in drop is the String array of
		// dropped paths.
		DropTarget target = new DropTarget(text, DND.DROP_COPY | DND.DROP_MOVE);
		target.setTransfer(new Transfer[] { FileTransfer.getInstance() });
		target.addDropListener(createDropListener());
	}

	/** the listener of drops on the text */
	protected DropTargetListener createDropListener() {
		return new DropTargetAdapter() {
			public void drop(DropTargetEvent event) {
				String[] files = (String[]) event.data;
				if (files == null || files.length == 0) {
					return;
				}
				// Only the first dropped entry is used. A directory goes to addDirectory and
				// anything else to addFile, and each of these ignores the entry when the mode
				// wants the other kind.
				if (new File(files[0]).isDirectory()) {
					addDirectory(files[0]);
				} else {
					addFile(files[0]);
				}
			}
		};
	}

	/**
	 * Returns the chosen path, or null when the dialog is cancelled, which leaves the path as it
	 * was. A file dialog starts in the current file's folder with its name preset.
	 */
	protected String openDialog() {
		File current = getFile();
		if (mode == MODE_DIR) {
			DirectoryDialog dialog = new DirectoryDialog(getShell());
			if (current != null) {
				dialog.setFilterPath(current.getAbsolutePath());
			}
			return dialog.open();
		}
		FileDialog dialog = new FileDialog(getShell(), mode == MODE_SAVE ? SWT.SAVE : SWT.OPEN);
		if (filterExtensions != null) {
			dialog.setFilterExtensions(filterExtensions);
		}
		if (current != null) {
			dialog.setFilterPath(current.getParent());
			dialog.setFileName(current.getName());
		}
		return dialog.open();
	}

	protected void showPath(String path) {
		// Guarded because the base class calls this on every set or clear, which may come after
		// the text has been disposed.
		if (text != null && !text.isDisposed()) {
			text.setText(path);
		}
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		label.setEnabled(enabled);
		text.setEnabled(enabled);
		browseButton.setEnabled(enabled);
		if (clearButton != null) {
			clearButton.setEnabled(enabled);
		}
	}
}
